/*
 * Carries one API call's state between the servlet, the utilities and the module executor: the URL
 * parts, the caller's identity, the input, the output and the outcome. Each stage writes what it
 * learned and later stages read it. SDPAPIV2Util fills the input and sets the entity id, the
 * executor writes outputJson, SDPAPIValidations and executors add operation statuses, and
 * SDPAPIResponseConstructor reads these to set responseOutput. The object is mutable and not
 * synchronized, so one form belongs to one request.
 */
package com.calvodex.servicedesk.sdpapi.v2.form;

import com.calvodex.servicedesk.framework.util.SDHttpRequestWrapper;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One v2 API call: what the URL names (entity, ids, parents, operation), who calls, the input, the
 * module executor's output and the statuses of the operation.
 */
public class SDPAPIForm {
	/**
	 * Fixed at construction, while the operation name can still change later.
	 */
	private final int apiVersion;
	private String operationName;
	private HttpServletRequest httpRequest;
	private SDHttpRequestWrapper httpWrapper;
	private boolean isV2Api = false;
	/**
	 * Never null: setEntityIDs replaces it with a fresh list.
	 */
	private List<Long> entityIDs = new ArrayList<Long>();
	/**
	 * Boxed so that null means the URL named no id; the setter takes a primitive, so once set it
	 * cannot be cleared.
	 */
	private Long entityID;
	private String entity;
	/**
	 * When set, it takes the place of the operation name as the executor's submit action.
	 */
	private String sophisticatedOperation;
	private Long parentEntityID;
	private String parentEntity;
	private Long grandParentId;
	private String grandParent;
	private Boolean mobileClient = Boolean.FALSE;
	/**
	 * Set by SDPAPIV2Util to true when the entity came from the non-login executors file.
	 */
	private boolean nonLoginEntity = false;
	private SDPAPIV2ModuleExecutor moduleExecutor;
	private Long clientVersion;
	private Long technicianID;
	private String userName;
	private String password;
	/**
	 * Collects, in order, the i18n keys of failed key checks; each failed check appends one.
	 */
	private final List<String> authenticationResponseKeys = new ArrayList<String>();
	/**
	 * Each entry is {status, message}; on failure the response constructor reads element 1 as a
	 * JSONObject.
	 */
	private final List<Object[]> operationStatus = new ArrayList<Object[]>();
	/**
	 * Starts empty, so validations can read its length on a call that had no input.
	 */
	private JSONArray inputData = new JSONArray();
	/**
	 * Set by loadEntityInputAsJsonArray when the body lacks the entity's key;
	 * convertV2ToV3InputFormat moves it into inputData and clears it.
	 */
	private JSONObject v2Input;
	/**
	 * Final, so executors add to this same object rather than replace it.
	 */
	private final JSONObject outputJson = new JSONObject();
	private final boolean isMultipartResponse = false;
	/**
	 * Set by SDPAPIResponseConstructor to the complete response JSON.
	 */
	private Object responseOutput;
	private final List<File> attachments = new ArrayList<File>();

	public SDPAPIForm(String operationName, int apiVersion) {
		this.operationName = operationName;
		this.apiVersion = apiVersion;
	}

	public int getApiVersion() {
		return apiVersion;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public HttpServletRequest getHttpRequest() {
		return httpRequest;
	}

	public void setHttpRequest(HttpServletRequest httpRequest) {
		this.httpRequest = httpRequest;
	}

	public SDHttpRequestWrapper getHttpWrapper() {
		return httpWrapper;
	}

	public void setHttpWrapper(SDHttpRequestWrapper httpWrapper) {
		this.httpWrapper = httpWrapper;
	}

	public boolean isV2Api() {
		return isV2Api;
	}

	public void setIsV2Api(boolean isV2Api) {
		this.isV2Api = isV2Api;
	}

	/** The ids parameter: ids separated by commas. */
	public void setEntityIDs(String ids) {
		// A fresh list on each call, so the ids of an earlier call are dropped even when ids is
		// null.
		entityIDs = new ArrayList<Long>();
		if (ids != null) {
			// Empty pieces are skipped: "1,,2, " gives [1, 2]. A piece that is not a number, as in
			// "1,a", throws NumberFormatException and leaves the ids parsed before it in the list.
			for (String id : ids.split(",")) {
				if (!id.trim().isEmpty()) {
					entityIDs.add(Long.valueOf(id.trim()));
				}
			}
		}
	}

	public List<Long> getEntityIDs() {
		return entityIDs;
	}

	public Long getEntityID() {
		return entityID;
	}

	public void setEntityID(long entityID) {
		this.entityID = entityID;
	}

	public String getEntity() {
		return entity;
	}

	public void setEntity(String entity) {
		this.entity = entity;
	}

	public String getSophisticatedOperation() {
		return sophisticatedOperation;
	}

	public void setSophisticatedOperation(String sophisticatedOperation) {
		this.sophisticatedOperation = sophisticatedOperation;
	}

	public Long getParentEntityID() {
		return parentEntityID;
	}

	public void setParentEntityID(long parentEntityID) {
		this.parentEntityID = parentEntityID;
	}

	public String getParentEntity() {
		return parentEntity;
	}

	public void setParentEntity(String parentEntity) {
		this.parentEntity = parentEntity;
	}

	public Long getGrandParentId() {
		return grandParentId;
	}

	public void setGrandParentId(long grandParentId) {
		this.grandParentId = grandParentId;
	}

	public String getGrandParent() {
		return grandParent;
	}

	public void setGrandParent(String grandParent) {
		this.grandParent = grandParent;
	}

	public void setMobileClient(Boolean mobileClient) {
		this.mobileClient = mobileClient;
	}

	public boolean isNonLoginEntity() {
		return nonLoginEntity;
	}

	public void setNonLoginEntity(boolean nonLoginEntity) {
		this.nonLoginEntity = nonLoginEntity;
	}

	public SDPAPIV2ModuleExecutor getModuleExecutor() {
		return moduleExecutor;
	}

	public void setModuleExecutor(SDPAPIV2ModuleExecutor moduleExecutor) {
		this.moduleExecutor = moduleExecutor;
	}

	/** The App_Version header of the mobile app; null when absent or not a number. */
	public void setClientVersion(String clientVersion) {
		// Accepts 1 to 18 digits after trimming, so the value always fits a long; "12a", "-3" or
		// 19 digits give null.
		this.clientVersion = clientVersion != null && clientVersion.trim().matches("[0-9]{1,18}") ? Long.valueOf(clientVersion.trim()) : null; // No I18N
	}

	public Long getClientVersion() {
		return clientVersion;
	}

	public void setTechnicianID(Long technicianID) {
		this.technicianID = technicianID;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setAuthenticationResponseKey(String i18nKey) {
		// Appends, so keys added earlier stay in the list.
		authenticationResponseKeys.add(i18nKey);
	}

	public List<String> getAuthenticationResponseKeys() {
		return authenticationResponseKeys;
	}

	/** Adds a status of the operation: "0" a failure, "1" a success, with its message. */
	public void addOperationStatus(String status, Object message) {
		operationStatus.add(new Object[]{status, message});
	}

	public List<Object[]> getOperationStatus() {
		return operationStatus;
	}

	public boolean hasFailed() {
		// A single "0" entry marks the call failed even when successes are also recorded; an empty
		// list counts as success.
		for (Object[] status : operationStatus) {
			if ("0".equals(status[0])) {
				return true;
			}
		}
		return false;
	}

	/** The input: one JSON object for each entity to add or update. */
	public JSONArray getInputData() {
		return inputData;
	}

	public void setInputData(JSONArray inputData) {
		this.inputData = inputData;
	}

	/** Input in the v2 format, before SDPAPIV2CompatibilityUtil converts it. */
	public JSONObject getV2Input() {
		return v2Input;
	}

	public void setV2Input(JSONObject v2Input) {
		this.v2Input = v2Input;
	}

	/** The executor's output: entity name = JSONArray of entities. */
	public JSONObject getOutputJson() {
		return outputJson;
	}

	/**
	 * Always false, because the field is final and initialised to false.
	 */
	public boolean getIsMultipartResponse() {
		return isMultipartResponse;
	}

	public Object getResponseOutput() {
		return responseOutput;
	}

	public void setResponseOutput(Object responseOutput) {
		this.responseOutput = responseOutput;
	}

	/** Files uploaded with the call, deleted once the response is written. */
	public List<File> getAttachments() {
		return attachments;
	}
}
