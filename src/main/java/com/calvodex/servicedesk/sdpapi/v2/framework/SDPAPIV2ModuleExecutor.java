/*
 * Base class that each entity's executor extends. The form is set on it before any other call, and
 * invokeOperation then reads the form and writes into its outputJson. Subclasses declare which
 * paths and actions they accept, and may override the defaults to allow access without login,
 * attachments, validation or table listing.
 */
package com.calvodex.servicedesk.sdpapi.v2.framework;

import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

/**
 * The module executor of one entity of the v2 API. SDPAPIV2Util makes one for each call, for the
 * entity named in SDPAPIModuleExecutors.properties (or SDPAPINonLoginModuleExecutors.properties), and
 * gives it the call's form. The defaults: no access without login, no attachments, no input
 * validation, no list dispatch.
 */
public abstract class SDPAPIV2ModuleExecutor {
	/**
	 * Null until setApiForm is called; getSubmitAction and subclasses dereference it.
	 */
	protected SDPAPIForm apiForm;

	public void setApiForm(SDPAPIForm apiForm) {
		this.apiForm = apiForm;
	}

	/** Whether the call may go on without a signed-in user or a key. */
	public Boolean hasNonloginAuthorization(SDPAPIForm apiForm) throws Exception {
		return Boolean.FALSE;
	}

	/** Whether the path (the servlet's path info) is one this executor serves. */
	public abstract boolean isValidAPIRequest(String pathInfo) throws Exception;

	/** The action to perform: the sophisticated operation when the URL names one, else the operation. */
	public String getSubmitAction() {
		// A subclass that compares actions therefore sees the sophisticated operation before the
		// plain operation name.
		return apiForm.getSophisticatedOperation() != null ? apiForm.getSophisticatedOperation() : apiForm.getOperationName();
	}

	/** Actions that need the entity ID. */
	public abstract String[] getIDRequiredSubmitAction();

	/** Actions that need IDs (an entity ID or the ids parameter). */
	public abstract String[] getIDsRequiredSubmitAction();

	/** The module whose attachments the call may upload; null when it takes none. */
	public String getAttachmentModuleName() {
		return null;
	}

	public Boolean isValidationNeeded() {
		return Boolean.FALSE;
	}

	/** The table whose rows SDPAPIListUtil lists for the call; null when invokeOperation lists. */
	public String getListDispatchMapping() {
		return null;
	}

	public abstract void invokeOperation() throws Exception;
}
