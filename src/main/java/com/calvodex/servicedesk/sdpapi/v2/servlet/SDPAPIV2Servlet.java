package com.calvodex.servicedesk.sdpapi.v2.servlet;

import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.reports.action.ReportRequestHandler;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.etag.ETagStore;
import com.calvodex.sdpod.v3api.handler.APIHandler;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDHttpRequestWrapper;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIListUtil;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIResponseConstructor;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIV2ModuleExecutor;
import com.calvodex.servicedesk.sdpapi.v2.framework.SDPAPIValidations;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2CompatibilityUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This is the servlet class for Service Desk Plus REST API version 2.
 */
public class SDPAPIV2Servlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(SDPAPIV2Servlet.class.getName());
	private static HashMap<String, EntityOperation> operationMap = null;

	static {
		// Keys are the operation strings the do methods pass to doOperation: "GET" in upper case,
		// the others in lower case.
		operationMap = new HashMap<String, EntityOperation>();
		operationMap.put("GET", EntityOperation.GET);
		operationMap.put("add", EntityOperation.ADD);
		operationMap.put("update", EntityOperation.UPDATE);
		operationMap.put("delete", EntityOperation.DELETE);
	}

	/**
	 * This method invokes the doOperation method with the GET Operation.
	 * 
	 * @param request  - HtttpServletRequest object request.
	 * @param response - HttpServletResponse object response.
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// Exceptions escaping doOperation are discarded here, as in the other do methods.
		try {
			doOperation(request, response, "GET");
		} catch (Exception e) {
		}
	}

	/**
	 * This method invokes the doOperation method with the Update Operation.
	 * 
	 * @param request  - HtttpServletRequest object request.
	 * @param response - HttpServletResponse object response.
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doPut(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			doOperation(request, response, "update");
		} catch (Exception e) {
		}
	}

	/**
	 * This method invokes the doOperation method with the Add Operation.
	 * 
	 * @param request  - HtttpServletRequest object request.
	 * @param response - HttpServletResponse object response.
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		try {
			doOperation(request, response, "add");
		} catch (Exception e) {
		}
	}

	/**
	 * This method invokes the doOperation method with the Delete Operation.
	 * 
	 * @param request  - HtttpServletRequest object request.
	 * @param response - HttpServletResponse object response.
	 * @throws ServletException
	 * @throws IOException
	 */
	public void doDelete(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {

		try {
			doOperation(request, response, "delete");
		} catch (Exception e) {
		}
	}

	/**
	 * This method is the entry point for the request processing. In this method a
	 * form is constructed, authentication is initiated, the input data is set to
	 * the form, and the corresponding Module Executor based on the entity is
	 * invoked. Finally the response output data is written in response stream.
	 * If the URL cannot be loaded into the form, the request is handled as a v3
	 * call instead.
	 * 
	 * @param request   - HtttpServletRequest object request.
	 * @param response  - HttpServletResponse object response.
	 * @param operation - Operation to be performed.
	 * @throws Exception
	 */
	private void doOperation(HttpServletRequest request, HttpServletResponse response, String operation)
			throws Exception {
		SDPAPIForm apiForm = new SDPAPIForm(operation, 2);
		apiForm.setHttpRequest(request);
		try {
			if (ServiceDeskUtil.isMSPLicense()) {
				Object authmode = request.getAttribute("SDPMSP_V3_AUTH_MODE");

				// Requests authenticated through the JSESSIONIDSSO mode skip the restricted-API
				// check.
				if (!"JSESSIONIDSSO".equals(authmode)) {
					// A false result means a 401 has already been written, so nothing else is
					// written to the response.
					if (!handleAPIRequestForMSP(request, response)) {
						return;
					}
				}
			}
			loadURLInputsToForm(request, apiForm);
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any exception from the MSP gate or from URL parsing sends the request down the v3
			// path instead of returning an error. The lookup uses this method's own operation
			// argument, not the form's operation name. A GET that the form renamed to GET_ALL
			// therefore still maps to EntityOperation.GET.
			handleCall(request, response, operationMap.get(operation));
			return;
		}
		// Authentication runs first, so a failure there stops the version check and input parsing.
		// Any exception in this block is turned into error output on the form, and that output is
		// still written below.
		try {
			invokeUserAuthentication(request, response, apiForm);
			checkMCVersionCompatibility(request, response, apiForm);
			loadInputDataFromRequest(request, response, apiForm);
			if(apiForm.isV2Api()) {
				SDPAPIV2CompatibilityUtil.getInstance().convertV2ToV3InputFormat(apiForm);
			}
			invokeModuleExecutor(request, response, apiForm);
		} catch (Exception apiException) {
			logger.log(Level.INFO, "Exception while processing api request. Message ---> ", apiException);
			MessageUtil.getInstance().handleServiceDeskException(apiForm, apiException);
		}
		// Reached both on success and after any exception caught in the block above.
		writeOutputInResponse(request, response, apiForm);
	}

	private boolean handleAPIRequestForMSP(HttpServletRequest request, HttpServletResponse response) {
		try {
			String method = request.getMethod();
			// Users with the SDAdmin role are let through for GET only; their other methods still
			// go through the restriction check.
			if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && "GET".equals(method)) {
				return true;
			}
			String restrictAPIs = GlobalConfigUtil.getInstance().getGlobalConfigValue("RestrictUnsecureAPI", "APIV3");
			// The restriction applies only when the config value is exactly "true". It never
			// applies to requests whose remote address equals the server's local address.
			if (!"true".equals(restrictAPIs) || isRequestFromLocalhost(request)) {
				return true;
			}
			String requestFrom = request.getHeader("requestFrom");
			String path = request.getServletPath();
			path = path + request.getPathInfo();
			if (isAllowedV3API(path, method, requestFrom)) {
				return true;
			}
			String errorMsg = "V3API restricted for Path:" + path + " Method:" + method;
			logger.info(errorMsg);
			SDPAPIUtil.writeFailureResponse(response, HttpServletResponse.SC_UNAUTHORIZED, errorMsg, null);
			return false;
		} catch (Exception e) {
			SDPAPIUtil.writeFailureResponse(response, HttpServletResponse.SC_UNAUTHORIZED,
					"Exception while trying to validate whether the API request is allowed", null);
			return false;
		}
	}
	
	private boolean isAllowedV3API(String urlPath, String urlMethod, String requestFrom) {
		
		int urlsLength = SDPAPIAuthenticationUtil.urlsJsons.length();
		
		if(urlPath == null || urlMethod == null) {
			return false;
		}
		
		for (int i=0; i<urlsLength; i++) {
			
			JSONObject urlObj = SDPAPIAuthenticationUtil.urlsJsons.getJSONObject(i);
			String path = urlObj.getString("path");
			String method = urlObj.getString("method");
			
			boolean forMobileAppOnly = false;
			if(urlObj.has("for_mobile_app_only")) {
				forMobileAppOnly = Boolean.parseBoolean(urlObj.getString("for_mobile_app_only"));
			}
			
			// The configured path is a regular expression and must match the whole URL path; the
			// method is compared case-insensitively. Entries marked for_mobile_app_only admit only
			// the two native mobile requestFrom values. A skipped entry does not end the loop, so
			// a later entry can still match.
			if (urlMethod.equalsIgnoreCase(method) && urlPath.matches(path)) {
				if("sdpmobilenative".equalsIgnoreCase(requestFrom) || "sdpmobilenative_new".equalsIgnoreCase(requestFrom)) { // No I18N
					return true;
				}
				if(!forMobileAppOnly) {
					return true;
				}
			}
		}    
		return false;  
	}
	
	private boolean isRequestFromLocalhost(HttpServletRequest request) throws Exception {
		String localIP = request.getLocalAddr();
		String requestFromIP = request.getRemoteAddr();
		if (localIP.equals(requestFromIP)) {
			return true;
		}
		return false;
	}

	/**
	 * This method is the entry point for v3 request processing. In this method an
	 * API request object is constructed and handed to its API handler. Finally the
	 * result is written in response stream.
	 * 
	 * @param request   - HtttpServletRequest object request.
	 * @param response  - HttpServletResponse object response.
	 * @param operation - Operation to be performed.
	 * @throws ServletException
	 * @throws IOException
	 */
	private void handleCall(HttpServletRequest request, HttpServletResponse response, EntityOperation operation)
			throws ServletException, IOException {
		long startTime = System.currentTimeMillis();

		APIContext.storeAcceptsHeaderInfo(request);
		APIResult result = null;
		String entityName = null;
		HashMap<String, Long> time = new HashMap<String, Long>();
		time.put("start", startTime);
		try {
			time.put("init", System.currentTimeMillis() - startTime);

			APIRequest apiRequest = APIRequest.getInstance(request, response, operation);
			
			apiRequest.requestPolicy.fromClient = isRequestFromClient(request);
			SDResourceBundle bnd = new SDResourceBundle(request);
			apiRequest.setTransientValue("SDResourceBundle", bnd);
			if (apiRequest.entity == null) {
				throw new SDPAPIException(4007);
			}

			// A matching If-None-Match is answered with 304 without calling the handler.
			// Convenience operations are checked together with their operation name. Plain
			// requests are checked only for a GET of a single entity.
			boolean validETag = false;
			String incomingETag = request.getHeader("If-None-Match");
			if (apiRequest.convenienceOperationName != null) {
				validETag = ETagStore.isETagValid(apiRequest.entity, apiRequest.entityId,
						apiRequest.convenienceOperationName, incomingETag);
			} else if (apiRequest.operation.equals(EntityOperation.GET) && apiRequest.entityId != null) {
				validETag = ETagStore.isETagValid(apiRequest.entity, apiRequest.entityId, incomingETag);
			}

			if (validETag) {
				writeResponse(response, null, "application/json", HttpServletResponse.SC_NOT_MODIFIED, null);
				return;
			}

			time.put("got entityObj", System.currentTimeMillis() - startTime);

			APIHandler handler = apiRequest.getAPIHandler();
			time.put("getting handler", System.currentTimeMillis() - startTime);
			handler.handleAPICall(apiRequest);

			time.put("getting response obj", System.currentTimeMillis() - startTime);

			// Internal fields are stripped only for plain entity operations, never for convenience
			// operations.
			if (((apiRequest.convenienceOperationName == null || apiRequest.convenienceOperationName.trim().isEmpty()))
					&& apiRequest.result != null) {
				apiRequest.result.removeInternalFields(apiRequest.entity);
			}

			sendResponse(request, response, apiRequest.result, operation);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
			EntityMessages messages = new EntityMessages();
			messages.addFailure(ex);
			// entityName is never assigned, so failure results carry a null entity name.
			result = new APIResult(entityName, messages);
			sendResponse(request, response, result, operation);
		} finally {
			time.put("after writing resonse", System.currentTimeMillis() - startTime);
			// Also runs on the 304 early return, clearing the thread-local state set by
			// storeAcceptsHeaderInfo.
			APIContext.clearThreadLocal();
			logger.info("time taken:" + time);
		}
	}

	private boolean isRequestFromClient(HttpServletRequest req) {
		// A header takes precedence over a request parameter of the same name. The request counts
		// as coming from the client only when neither TECHNICIAN_KEY nor AUTHTOKEN is present as a
		// header or a parameter.
		String techKey = req.getHeader("TECHNICIAN_KEY") != null ? req.getHeader("TECHNICIAN_KEY") : req.getParameter("TECHNICIAN_KEY");
		if (techKey == null) {
			techKey = req.getHeader("AUTHTOKEN") != null ? req.getHeader("AUTHTOKEN")
					: req.getParameter("AUTHTOKEN");
		}
		return techKey == null;
	}

	/**
	 * This method invokes the User Authentication in a non login-authentication as
	 * well as in a normal authentication procedure.
	 * 
	 * @param request  - HtttpServletRequest object request.
	 * @param response - HttpServletResponse object response.
	 * @param apiForm  - API User Form object.
	 * @throws Exception
	 */
	private void invokeUserAuthentication(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm)
			throws Exception {
		if (apiForm.isNonLoginEntity()) {
			// A non-login entity whose executor grants access skips the normal API authentication.
			// Otherwise it falls through to that authentication like any other entity.
			Boolean isAuthenticated = apiForm.getModuleExecutor().hasNonloginAuthorization(apiForm);

			if (isAuthenticated) {
				logger.log(Level.FINE, "Api request passed through the non login-authentication");
				return;
			}
		}
		SDPAPIAuthenticationUtil.getInstance().invokeApiAuthentication(request, response, apiForm, "json");
		logger.log(Level.FINE, "Api request passed through the authentication");
	}

	/**
	 * This method loads all the input parameters from the URL to the form object.
	 * 
	 * @param request - HtttpServletRequest object request.
	 * @param apiForm - API User Form object.
	 * @throws Exception
	 */
	private void loadURLInputsToForm(HttpServletRequest request, SDPAPIForm apiForm) throws Exception {
		// The servlet path carries a leading slash, so "/sdpapiv2" marks a v2 request. Any other
		// servlet path is treated as v3 input.
		if ("sdpapiv2".equalsIgnoreCase(request.getServletPath().substring(1))) {
			apiForm.setIsV2Api(true);
		}
		apiForm.setEntityIDs(request.getParameter("ids"));
		String requestFrom = request.getHeader("requestFrom");
		// Only sdpmobilenative, compared case-insensitively, marks a mobile client here;
		// sdpmobilenative_new does not.
		if ("sdpmobilenative".equalsIgnoreCase(requestFrom)) {
			apiForm.setMobileClient(Boolean.TRUE);
		}
		loadURLTokensToForm(request, apiForm);
		// Runs after the tokens are read because the entity ID is set there. A GET with neither an
		// ID nor ids becomes a list call.
		if ("GET".equals(apiForm.getOperationName()) && apiForm.getEntityID() == null
				&& apiForm.getEntityIDs().size() == 0) {
			apiForm.setOperationName("GET_ALL");
		}
		// Runs last because it needs the module executor chosen from the path tokens.
		if (!apiForm.getModuleExecutor().isValidAPIRequest(request.getPathInfo())) {
			throwInvalidURLException();
		}
	}

	/**
	 * This method loads the module parameters to the form object. The module tokens
	 * from the URL would have dynamic parameters in the URL. Here the method
	 * identifies the unique pattern of the URL by the number of path parameters
	 * inside the URL and loads them to the form. The pattern of the module URL is
	 * [SUPER-PARENT]/superparentId/[PARENT]/parentID/[MODULE]/moduleId/[SUB-MODULE]/subModuleId
	 *
	 * @param request - HtttpServletRequest object request.
	 * @param apiForm - API User Form object.
	 * @throws Exception
	 */
	private void loadURLTokensToForm(HttpServletRequest request, SDPAPIForm apiForm) throws Exception {
		List urlTokenList = SDPAPIV2Util.getInstance().getV2URLTokensAsList(request.getPathInfo(), apiForm);
		// In v2 the first "worklog" token is dropped when worklog_newform is present, so it is not
		// read as a module or parent token.
		if (apiForm.isV2Api() && urlTokenList.contains("worklog_newform")) {
			urlTokenList.remove("worklog");
		}
		int urlLength = urlTokenList.size();
		// An empty path is rejected, and so is any path holding both asset_loans and history.
		if (urlLength == 0 || (urlTokenList.contains("asset_loans") && urlTokenList.contains("history"))) {
			throwInvalidURLException();
		}
		loadEntityOperationTokensToForm(urlTokenList, urlLength, apiForm);
		loadParentTokensToForm(apiForm, urlTokenList);
	}
	private List getURLTokensAsList(HttpServletRequest request, SDPAPIForm apiForm) {
		LinkedList urlTokenList = new LinkedList();
		StringTokenizer token = new StringTokenizer(request.getPathInfo(), "/");
		if (token.hasMoreTokens()) {
			while (token.hasMoreTokens()) {
				urlTokenList.add(token.nextToken());
			}
		}
		// Only the last seven path tokens are kept
		return urlTokenList.subList(urlTokenList.size()-7 < 0 ? 0 : urlTokenList.size()-7, urlTokenList.size());
	}
	
	/**
	 * Entity names in this list are rejected for non-v2 requests by
	 * loadEntityOperationTokensToForm.
	 */
	private List restrictedApisForV3() throws Exception{
		ArrayList<String> restrictedApiList = new ArrayList<String>();
		return restrictedApiList;
	}
	
	/**
	 * This method loads the module parameters to the form object from the main
	 * module parameter. Here the entity ID of the URL is checked with the Module
	 * available for API Operation. If a module is identified for the entity ID then
	 * the moduleExecutor for the module is set in the API form.
	 * 
	 * @param urlTokenList - URL token list.
	 * @param urlLength    - number of tokens in the URL token list.
	 * @param apiForm      - API User Form object.
	 * @throws Exception
	 */
	private void loadEntityOperationTokensToForm(List urlTokenList, int urlLength, SDPAPIForm apiForm)
			throws Exception {
		// Tokens are read from the end of the path backwards. For "request/4" the last token is
		// numeric, giving entity ID 4 and, if "request" has a module executor, entity "request".
		// For "request/4/approve", where approve names no module, approve becomes the
		// sophisticated operation, 4 the entity ID and "request" the entity.
		urlLength--;
		String token = (String) urlTokenList.get(urlLength);
		// On a GET, a non-numeric last token is first tried as a module name for a list call. If
		// it names no module, the operation goes back to GET and the token is read as a
		// sophisticated operation below.
		if ("GET".equals(apiForm.getOperationName()) && !StringUtil.isNumeric(token)) {
			apiForm.setOperationName("GET_ALL");
			if (!hasModuleExecutor(apiForm, token)) {
				apiForm.setOperationName("GET");
			}
		}
		if (hasModuleExecutor(apiForm, token)) {
			if(restrictedApisForV3().contains(token) && !apiForm.isV2Api()){
				throw MessageUtil.getInstance()
				.constructSDException("sdp.api.module.notsupported.version");
			}
			apiForm.setEntity(token);
		} else if (urlLength > 0) {
			if (StringUtil.isNumeric(token)) {
				apiForm.setEntityID(Long.parseLong(token));
				if (urlLength < 1) {
					throwInvalidURLException();
				}
				urlLength--;
				if (hasModuleExecutor(apiForm, (String) urlTokenList.get(urlLength))) {
					apiForm.setEntity((String) urlTokenList.get(urlLength));
				}
			} else {
				apiForm.setSophisticatedOperation(token);
				// At least two tokens must precede a sophisticated operation, even when the ids
				// parameter supplies the IDs.
				if (urlLength < 2 || (apiForm.getEntityIDs().size() > 0 && urlLength < 1)) {
					throwInvalidURLException();
				}
				// Without the ids parameter, the token before the operation must be the numeric
				// entity ID. With ids, the entity name comes directly before the operation.
				if (apiForm.getEntityIDs().size() == 0) {
					urlLength--;
					if (StringUtil.isNumeric((String) urlTokenList.get(urlLength))) {
						apiForm.setEntityID(Long.parseLong((String) urlTokenList.get(urlLength)));
					} else {
						throwInvalidURLException();
					}
				}
				urlLength--;
				if (hasModuleExecutor(apiForm, (String) urlTokenList.get(urlLength))) {
					apiForm.setEntity((String) urlTokenList.get(urlLength));
				}
			}
		}

		// Checked only once a module executor was found; URLs naming no module are left to the
		// later checks in loadURLInputsToForm.
		if ((apiForm.getModuleExecutor() != null) && (!check_If_EntityIdRequired(apiForm))) {
			throw MessageUtil.getInstance()
					.constructSDException("sdp.api.validation.id.required");
		}
	}

	/**
	 * This method loads the parent module parameter in the form object. Here the
	 * main module parameters are removed from the URL and then if the count of
	 * remaining URL parameters are 2 or 4 then the available tokens are
	 * parent-Module and parent-module-id and grand-parent Module and
	 * grand-parent-module-id.
	 * 
	 * @param apiForm      - API User Form object.
	 * @param urlTokenList - URL token list. Eg.
	 *                     request/4/approval/2/approvaldetails. Here approval and 2
	 *                     will be removed in this method.
	 * @throws Exception
	 */
	private void loadParentTokensToForm(SDPAPIForm apiForm, List urlTokenList) throws Exception {
		// Removing the entity name, the last occurrence of the entity ID and the operation should
		// leave only parent name/ID pairs. remove(Object) drops the first token equal to the
		// entity name.
		urlTokenList.remove(apiForm.getEntity());
		if (apiForm.getEntityID() != null) {
			urlTokenList.remove(urlTokenList.lastIndexOf(apiForm.getEntityID().toString()));
		}
		if (apiForm.getSophisticatedOperation() != null) {
			urlTokenList.remove(apiForm.getSophisticatedOperation());
		}
		int urlLength = urlTokenList.size();
		if (urlLength > 0) {
			// The remaining tokens must form one or two name/ID pairs. The pair nearest the entity
			// is the parent and the pair before it is the grandparent: [site, 1, request, 4] gives
			// grandparent site/1 and parent request/4.
			if (urlLength != 2 && urlLength != 4) {
				throwInvalidURLException();
			}
			urlLength--;
			String token = (String) urlTokenList.get(urlLength);
			if (StringUtil.isNumeric(token)) {
				apiForm.setParentEntityID(Long.parseLong(token));
			} else {
				throwInvalidURLException();
			}
			urlLength--;
			apiForm.setParentEntity((String) urlTokenList.get(urlLength));
			if (urlLength > 0) {
				urlLength--;
				token = (String) urlTokenList.get(urlLength);
				if (StringUtil.isNumeric(token)) {
					apiForm.setGrandParentId(Long.parseLong(token));
				} else {
					throwInvalidURLException();
				}
				urlLength--;
				apiForm.setGrandParent((String) urlTokenList.get(urlLength));
			}
		}
	}

	/**
	 * This method checks whether the tokens from the URL has a corresponding Module
	 * Executor. If it has a valid Module Executor then the Module Executor object
	 * is set to the apiForm
	 * 
	 * @param apiForm - API User Form object.
	 * @param token   - Each parameter from the URL.
	 * @return boolean value telling whether the token has a corresponding module
	 *         executor.
	 * @throws Exception
	 */
	private boolean hasModuleExecutor(SDPAPIForm apiForm, String token) throws Exception {
		SDPAPIV2ModuleExecutor v2Executor = SDPAPIV2Util.getInstance().getV2APIModuleExecutor(token, apiForm);
		if (v2Executor != null) {
			apiForm.setModuleExecutor(v2Executor);
			return true;
		}
		return false;
	}

	/**
	 * This method throws an Exception having the corresponding error message for a
	 * invalid URL request.
	 * 
	 * @throws Exception
	 */
	private void throwInvalidURLException() throws Exception {
		throw MessageUtil.getInstance()
				.constructSDException("sdp.api.validation.url.invalid");
	}

	/**
	 * This method checks whether the corresponding module requires an entity
	 * identifier.
	 * 
	 * @param apiForm - API User Form object.
	 * @return boolean value whether the module requires an entity identifier.
	 * @throws Exception
	 */
	private boolean check_If_EntityIdRequired(SDPAPIForm apiForm) throws Exception {
		String submitAction = apiForm.getModuleExecutor().getSubmitAction();
		ArrayList idRequiredSubmitActions = new ArrayList(Arrays.asList(apiForm.getModuleExecutor().getIDRequiredSubmitAction()));
		
		ArrayList idsRequiredSubmitActions = new ArrayList(Arrays.asList(apiForm.getModuleExecutor().getIDsRequiredSubmitAction()));
		
		boolean idRequired = idRequiredSubmitActions.contains(submitAction);	
		boolean idsRequired = idsRequiredSubmitActions.contains(submitAction);
		
		// Returns false only when all of these hold: no ids parameter was given, the submit action
		// needs IDs, and either the action does not also accept a single ID or no entity ID is set.
		// Every other case passes.
		if ((apiForm.getEntityIDs().size() == 0 ) && idsRequired){
			if(apiForm.getEntityID() != null && idRequired){
				return true;
			}
			return false;
		}
		return true;
	}
	
	private void checkMCVersionCompatibility(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm) throws Exception{
		apiForm.setClientVersion(request.getHeader("App_Version"));
		Long clientVersion = apiForm.getClientVersion();
		
		if(clientVersion == null){
			// No App_Version header given
			return;
		}
		
		// Client app versions below 4000 are not supported
		if (clientVersion < 4000L) {
			throw MessageUtil.getInstance()
			.constructSDException("sdp.api.v2.version.notcompatible");
		}
	}

	/**
	 * This method loads the INPUT_DATA parameter from the request.
	 * 
	 * @param request  - HtttpServletRequest object request.
	 * @param response - HttpServletResponse object response.
	 * @param apiForm  - API User Form object.
	 * @throws Exception
	 */
	private void loadInputDataFromRequest(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm)
			throws Exception {
		String inputString = loadInputFromRequest(request, apiForm);
		SDPAPIV2Util.getInstance().loadEntityInputAsJsonArray(apiForm, inputString);
		SDPAPIV2Util.getInstance().populateEntityDetailsInInput(apiForm);
	}

	/**
	 * This method reads the input from the http payload, or else from the
	 * INPUT_DATA (data for the mobile app) or input_data parameter.
	 * 
	 * @param request - HtttpServletRequest object request.
	 * @param apiForm - API User Form object.
	 * @return the input string.
	 * @throws Exception
	 */
	private String loadInputFromRequest(HttpServletRequest request, SDPAPIForm apiForm) throws Exception {
		apiForm.setHttpWrapper(new SDHttpRequestWrapper(request, apiForm));
		String attachmentModuleName = apiForm.getModuleExecutor().getAttachmentModuleName();
		apiForm.getHttpWrapper().initFileUpload(attachmentModuleName);
		String payloadString = apiForm.getHttpWrapper().getPayloadString();
		String requestFrom = request.getHeader("requestFrom");
		String inputString = "";
		String inputDataKey = "INPUT_DATA";
		// Compared case-sensitively here, unlike in loadURLInputsToForm. Input precedence is a
		// non-empty body, then INPUT_DATA (data for the mobile app), then input_data. The result
		// may be null or empty when none of these is given.
		if ("sdpmobilenative".equals(requestFrom)) {
			inputDataKey = "data";
		}
		if (payloadString != null && !"".equals(payloadString)) {
			inputString = payloadString;
		} else {
			inputString = apiForm.getHttpWrapper().getParameter(inputDataKey);
			if (inputString == null || "".equals(inputString)) {
				inputString = apiForm.getHttpWrapper().getParameter("input_data");
			}
		}
		return inputString;
	}

	/**
	 * This method invokes the Module Executor. If the module executor needs any
	 * input validations the validation is performed. If the list dispatch mapping
	 * is set in the module executor then the corresponding list dispatcher class is
	 * called.
	 * 
	 * @param request  - HtttpServletRequest object request.
	 * @param response - HttpServletResponse object response.
	 * @param apiForm  - API User Form object.
	 * @throws Exception
	 */
	private void invokeModuleExecutor(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm)
			throws Exception {
		SDPAPIV2ModuleExecutor moduleExecutor = apiForm.getModuleExecutor();
		Boolean isValidationNeeded = moduleExecutor.isValidationNeeded();
		Boolean validationSuccess = true;
		if (isValidationNeeded) {
			validationSuccess = SDPAPIValidations.getInstance().invokeAPIInputValidation(apiForm);
		}
		// MSP handling runs whether or not validation succeeded; the executor itself runs only on
		// success.
		if (ServiceDeskUtil.isMSPLicense()) {
			SDPAPIV2Util.getInstance().handleRequestForMSP(request, apiForm);
		}
		if (validationSuccess) {
			// A list dispatch mapping takes precedence over invokeOperation.
			if (moduleExecutor.getListDispatchMapping() != null) {
				SDPAPIListUtil.getInstance().listDispatcher(request, response, apiForm);
			} else {
				moduleExecutor.invokeOperation();
			}
		}
	}

	/**
	 * This method writes the Module Executor output into the response stream.
	 * Before writing the response in stream. the method invokes the response
	 * construction based on the moulde executor. This will give the opportunity to
	 * format the JSON response corresponding to the entity to which the operation is
	 * performed.
	 * 
	 * @param request  - HtttpServletRequest object request.
	 * @param response - HttpServletResponse object response.
	 * @param apiForm  - API User Form object.
	 * @throws Exception
	 */
	private void writeOutputInResponse(HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm)
			throws Exception {
		try {
			if (apiForm.getIsMultipartResponse()) {
				// For multipart output, the first element of the entity's array in the output JSON
				// holds the file details. When it has filePath, the file is sent and the method
				// returns before the JSON response is built.
				JSONObject detailsJson = ((JSONArray) apiForm.getOutputJson().get(apiForm.getEntity())).getJSONObject(0);
				if (detailsJson.has("filePath")) {
					String filePath = (String) detailsJson.get("filePath");
					ReportRequestHandler rrHandler = new ReportRequestHandler();
					rrHandler.sendAttachement(filePath, request, response, (String) detailsJson.get("fileName"));
					return;
				}
			}
			SDPAPIResponseConstructor.getInstance().invokeResponseConstruction(apiForm);
			writeOutput(apiForm.getResponseOutput().toString(), response);
		} catch (Exception e) {
			SDPAPIUtil.writeFailureResponse(response, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "Error occured while constructing response", null);
			e.printStackTrace();
		} finally {
			AttachmentUtil.getInstance().cleanupAPIAttachments(apiForm);
		}
	}

	/**
	 * This method actually writes the string output in the response stream. The
	 * response content type is set to application/json and the character encoding
	 * is set to UTF-8.
	 * 
	 * @param output   - output string to be written.
	 * @param response - HttpServletResponse object.
	 * @throws Exception
	 */
	private void writeOutput(String output, HttpServletResponse response) throws Exception {
		response.setHeader("Content-Type", "application/json");
		response.setCharacterEncoding("UTF-8");
		PrintWriter pout = response.getWriter();

		pout.print(output);
	}
	
	private void sendResponse(HttpServletRequest request, HttpServletResponse response, APIResult result, EntityOperation operation) {
		int responseCode = HttpServletResponse.SC_OK;
		// A null result, or a null result JSON, leaves the response unwritten.
		if (result != null) {
			responseCode = result.getFinalHttpStatusCode(operation);
			JSONObject responseJsonObj = result.getResultJSON(operation);
			if (responseJsonObj != null) {
				try {
					String incomingETag = request.getHeader("If-None-Match");
					String responseETag = result.er.getETag();
					// An ETag equal to If-None-Match turns even a freshly built result into a 304,
					// and writeResponse then writes no body.
					if (incomingETag != null && incomingETag.equals(responseETag)) {
						responseCode = HttpServletResponse.SC_NOT_MODIFIED;
					}
					writeResponse(response, responseJsonObj.toString(), "application/json", responseCode,
							result.er.getETag());
				} catch (Exception ex) {
					logger.log(Level.SEVERE, ex.getMessage(), ex);
				}
			}
		}
	}
	
	private void writeResponse(HttpServletResponse response, String result, String contentType, int responseCode, String etag)
			throws Exception {
		response.setContentType(contentType);
		response.setCharacterEncoding("UTF-8");
		response.setStatus(responseCode);
		// A 304 carries only the cache header, with no ETag header and no body.
		if (responseCode == HttpServletResponse.SC_NOT_MODIFIED) {
			response.setHeader("Cache-control", "private,no-cache,max-age=0,must-revalidate");
			return;
		}
		if (etag != null && !etag.isEmpty()) {
			response.setHeader("Cache-control", "private,no-cache,max-age=0,must-revalidate");
			response.setHeader("ETag", etag);
		}
		PrintWriter pout = null;
		try {
			pout = response.getWriter();
			pout.print(result);
		} catch (Exception ex) {
			logger.log(Level.SEVERE, ex.getMessage(), ex);
		} finally {
			if (pout != null) {
				try {
					pout.close();
				} catch (Exception exception) {
					logger.log(Level.SEVERE, exception.getMessage(), exception);
				}
			}
		}
	}
}
