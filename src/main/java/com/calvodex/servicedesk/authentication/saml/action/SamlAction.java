/*
 * Serves admin requests for SAML setup: the HTTP verb together with the "method" parameter picks
 * one operation, and each operation is handed to the SDPSamlUtil singleton. The result goes back
 * through writeResponse, usually as a JSON object with "status" and "message" keys. Callers
 * without the SDAdmin role get a 403 before anything is dispatched. POST handles addIDP,
 * generateCertificate, setSamlStatus and setHideLoginForm, and GET handles getCertificate and
 * samlSettings. An unknown method gets a failure JSON, while other HTTP verbs fall through with
 * nothing written.
 */
package com.calvodex.servicedesk.authentication.saml.action;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.authentication.saml.util.SDPSamlUtil;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/**
 * Writes the whole reply itself, so no Struts forward is used.
 */
public class SamlAction extends Action {
	private static Logger logger = Logger.getLogger(SamlAction.class.getName());
	private static final String SAMLENTITY = "saml_auth";

	/**
	 * Returns null on every path, so Struts never forwards, and each branch must have written the
	 * response itself.
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		logger.log(Level.INFO, "SamlAction invoked");
		SDResourceBundle bnd = new SDResourceBundle(request);
		String requestMethod = request.getMethod();

		// Other than Admin should not allow to do modify saml.
		if (!request.isUserInRole("SDAdmin")) {
			// Returns before any dispatch, and the localized auth error text is kept on the
			// request under "ErrorMsg".
			response.sendError(HttpServletResponse.SC_FORBIDDEN, "UNAUTHORISED");
			request.setAttribute("ErrorMsg", bnd.getString("sdp.common.header.autherror"));
			return null;
		}
		
		if ("POST".equalsIgnoreCase(requestMethod)) {
			if ("addIDP".equals(request.getParameter("method"))) {
				logger.log(Level.INFO, "Inside SamlAction - addIdPDetails");
				JSONObject idp = new JSONObject();
				try {
					// addIdP also gets the response; a JSON reply is written here only when it
					// returns non-null, and a null result writes nothing here.
					JSONObject idpProperties = SDPSamlUtil.getInstance().addIdP(request, response);
					if (idpProperties != null) {
						SamlAction.writeResponse(response, idpProperties);
					}
				} catch (Exception ex) {
					// A ServiceDeskException message reaches the client unchanged; any other
					// exception is reported as "<failure text>. <refer logs text>" from the
					// bundle.
					idp.put("status", "failure");
					if(ex instanceof ServiceDeskException) {
						idp.put("message", ex.getMessage());
					} else {
						idp.put("message", bnd.getString("saml.idp.update.failure")+". "+bnd.getString("common.referlogs"));
					}
					ex.printStackTrace();
					logger.log(Level.SEVERE, "Exception in addIDPDetails() method while trying to add/update idp");
					SamlAction.writeResponse(response, idp);
				}
			} else if ("generateCertificate".equals(request.getParameter("method"))) {
				logger.log(Level.INFO, "Inside SAMLAction - generateCertificate");
				JSONObject certi = new JSONObject();
				// The check returns a String parsed as a boolean, so any value other than "true"
				// (ignoring case) counts as "no certificate" and generation goes ahead.
				if (Boolean.parseBoolean(SDPSamlUtil.getInstance().checkForCertificateExists(null))) { // This func will return true if Certificate Already Exists.
					certi.put("status", "failure");
					certi.put("message", bnd.getString("saml.certificate.duplicate"));
				} else { // No Certificate Exists. Generate New Certificate
					try {
						// The id is read before generating so the success reply can include the SP
						// properties for that id under "samlsp".
						Long id = SDPSamlUtil.getInstance().getIdFromRequest(request);
						SDPSamlUtil.getInstance().generateCertificate(null);
						certi.put("status", "success");
						certi.put("message", bnd.getString("saml.certificate.success"));
						certi.put("samlsp", SDPSamlUtil.getInstance().getSPProperties(bnd, id));
					} catch (Exception e) {
						if(e instanceof ServiceDeskException) {
							certi.put("message", e.getMessage());
						} else {
							certi.put("message", bnd.getString("saml.certificate.failure")+". "+bnd.getString("common.referlogs"));
						}
						certi.put("status", "failure");
					}
				}
				SamlAction.writeResponse(response, certi);
			} else if ("setSamlStatus".equals(request.getParameter("method"))) {
				logger.log(Level.INFO, "Inside SamlAction - setSamlStatus");
				String toEnable = request.getParameter("status");
				// Only the exact value "enable" turns SAML on; "Enable", any other value or a
				// missing parameter all take the disable path.
				boolean enableSaml = "enable".equals(toEnable);
				JSONObject status = new JSONObject();
				if (enableSaml) {
					// enableSaml and disableSaml fill the passed-in status object; this branch
					// only adds "infoMessages" when the util reports at least one.
					SDPSamlUtil.getInstance().enableSaml(request, status);
				} else {
					SDPSamlUtil.getInstance().disableSaml(request, status);
				}
				JSONObject infoMessages = SDPSamlUtil.getInstance().getInfoWarningMessages();
				if (infoMessages.length() > 0) {
					status.put("infoMessages", infoMessages);
				}
				SamlAction.writeResponse(response, status);
				logger.log(Level.INFO, "status of setsamlstatus ::" + status);
			} else if ("setHideLoginForm".equals(request.getParameter("method"))) {
				logger.log(Level.INFO, "Inside SamlAction - setHideLoginForm");
				String value = request.getParameter("value");
				// Same rule as setSamlStatus: only the exact string "enable" hides the form.
				boolean hideLoginForm  = "enable".equals(value);
				JSONObject resultJson = new JSONObject();
				try {
					SDPSamlUtil.getInstance().setHideLoginForm(hideLoginForm, request);
					JSONObject infoMessages = SDPSamlUtil.getInstance().getInfoWarningMessages();
					if (infoMessages.length() > 0) {
						resultJson.put("infoMessages", infoMessages);
					}
					resultJson.put("status", "success");
					// The message key follows the flag, e.g. true gives "loginform.collapse.on".
					resultJson.put("message", bnd.getString("loginform.collapse." + (hideLoginForm ? "on" : "off")));
				} catch (Exception e) {
					e.printStackTrace();
					resultJson.put("status", "failure");
					resultJson.put("message", bnd.getString("sdp.api.errormessage.unknownerror")+". "+bnd.getString("common.referlogs"));
				}
				SamlAction.writeResponse(response, resultJson);
				logger.log(Level.INFO, "status of setHideLoginForm ::" + resultJson);
			} else {
				JSONObject status = new JSONObject();
				status.put("status", "failure");
				status.put("message", bnd.getString("sdp.api.errormessage.operation.notsupported"));
				SamlAction.writeResponse(response, status);
			}
		} else if ("GET".equalsIgnoreCase(requestMethod)) {
			if ("getCertificate".equals(request.getParameter("method"))) {
				logger.log(Level.INFO, "Inside SamlAction - getCertificate");
				// Passing "getCertificateContent" makes the util return the certificate text, and
				// an empty string means no certificate exists.
				String getCertificateContent = SDPSamlUtil.getInstance().checkForCertificateExists("getCertificateContent");
				// Returns the content of the certificate
				if (!"".equals(getCertificateContent)) {
					// Sent as a download named sdp_public.cer, written as UTF-8 bytes straight to
					// the output stream.
					response.setHeader("Content-Disposition", "attachment; filename=sdp_public.cer");
					OutputStream os = response.getOutputStream();
					os.write(getCertificateContent.getBytes(StandardCharsets.UTF_8));
					os.close();
				} else { // No Certificate Exists. Message to be Displayed.
					// A String argument makes writeResponse answer as text/plain, not JSON.
					SamlAction.writeResponse(response, bnd.getString("saml.certificate.none"));
				}
			} else if ("samlSettings".equals(request.getParameter("method"))) {
				logger.log(Level.INFO, "Inside SamlAction - samlSettings");
				try {
					Long spId = null;
					if (request.getParameter("spId") != null) {
						// A non-numeric spId throws here; the catch below answers with a failure.
						spId = new Long(request.getParameter("spId"));
					}
					// spId stays null when the parameter is absent, and that null is passed on to
					// getSamlProperties.
					JSONObject samlObj = SDPSamlUtil.getInstance().getSamlProperties(bnd, spId);
					SamlAction.writeResponse(response, samlObj);
				} catch (Exception ex) {
					ex.printStackTrace();
					logger.log(Level.SEVERE, "Exception occured while getting saml settings");
					JSONObject status = new JSONObject();
					status.put("status", "failure");
					status.put("message", bnd.getString("sdp.api.errormessage.unknownerror")+". "+bnd.getString("common.referlogs"));
					SamlAction.writeResponse(response, status);
				}
			} else {
				JSONObject status = new JSONObject();
				status.put("status", "failure");
				status.put("message", bnd.getString("sdp.api.errormessage.operation.notsupported"));
				SamlAction.writeResponse(response, status);
			}
		}
		return null;
	}

	/**
	 * Picks the content type from the runtime type (JSONObject gives application/json, String
	 * gives text/plain, anything else sets none), prints status via its toString and closes the
	 * writer; write failures are only printed, so callers never see them.
	 */
	public static void writeResponse(HttpServletResponse response, Object status) {
		try {
    		if(status instanceof JSONObject){
    			response.setContentType("application/json");
    		} else if(status instanceof String){
    			response.setContentType("text/plain");
    		}
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			out.print(status);
			out.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
}
