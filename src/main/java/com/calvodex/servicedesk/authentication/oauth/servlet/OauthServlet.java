/*
 * Runs a popup-window OAuth authorization-code flow for two modules, mail and aainteg. A GET
 * naming a module builds an OauthState from module-specific values, keeps it in the HTTP session,
 * and redirects the browser to an authorization URI from OauthMailUtil or OauthAAUtil. On the
 * callback, the returned state selects the handler: doPost serves mail, and doGet serves aainteg
 * when a code is present. Each handler checks the response against the session state, exchanges
 * the code for tokens, and saves them. It then writes a short script that updates the opener
 * window and closes the popup. The session attribute set by the first GET must still exist when
 * the callback arrives.
 */
package com.calvodex.servicedesk.authentication.oauth.servlet;

import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.authentication.oauth.util.OauthAAUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthState;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.sync.SyncOperations;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.Scope;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class OauthServlet extends HttpServlet {

    private Logger logger = Logger.getLogger(OauthServlet.class.getName());

    /**
     * Branch order matters. An explicit module parameter starts a flow. Otherwise a code parameter
     * is treated as a callback, and only a state naming aainteg gets a response. A request with
     * state but no code just re-enables the opener's inputs and closes the popup.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String module = request.getParameter("module");
        if ("mail".equals(module)) {            // No I18N
            doGetForMail(request, response);
        } else if ("aainteg".equals(module)) {       // No I18N
            doGetForAA(request, response);
        } else if (request.getParameter("code") != null) {          // No I18N
            try {
                // Any exception from parsing the state or from the callback handling lands in the
                // catch below and redirects to the error page.
                if ("aainteg".equals(OauthState.parse(request.getParameter("state")).getParams().get("module"))) {          // No I18N
                    doPostForAA(request, response);
                }
            } catch (Exception e) {
                logger.log(Level.INFO, "Error occurred while fetching oauth details{0}", e.getMessage());          // No I18N
                response.sendRedirect("/jsp/AuthError.jsp");            // No I18N
            }
        } else if (request.getParameter("state") != null) {         // No I18N
            response.setContentType("text/html");                                       // No I18N
            response.getWriter().write("<script>window.opener.enableInputs();window.close();</script>");        // No I18N
        } else {
            response.sendRedirect("/jsp/AuthError.jsp");            // No I18N
        }
    }

    /**
     * Starts the mail flow. isIncoming and mailType choose the stored credential id. The state
     * goes under IncOauthState or OutOauthState, so an incoming and an outgoing flow in one
     * session keep separate states. doPostForMail picks the same key from the isIncoming value in
     * the returned state.
     */
    void doGetForMail(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            boolean isIncoming = request.getParameter("isIncoming").equals("true");
            String mailType = request.getParameter("mailType");
            Object oauthCredId = OauthMailUtil.getInstance().getOauthCredId(isIncoming, mailType);

            HashMap<String, String> oauthStateProps = new HashMap<>();
            oauthStateProps.put("module", "mail");           // No I18N
            oauthStateProps.put("mailType", mailType);
            oauthStateProps.put("isIncoming", String.valueOf(isIncoming));
            // The credential id travels in the state so the callback can reload the client JSON
            // through getOauthClientJson.
            oauthStateProps.put("credId", oauthCredId.toString());          // No I18N
            OauthState state = new OauthState(oauthStateProps);

            request.getSession().setAttribute(isIncoming ? "IncOauthState" : "OutOauthState", state);

            Properties customProperties = new Properties();
            // These extra request parameters are passed through getAuthUri unchanged. The "Refresh
            // Token Not Found" branch in doPostForMail reports the case where the token response
            // still lacks a refresh token.
            customProperties.setProperty("access_type", "offline");             // No I18N
            customProperties.setProperty("prompt", "select_account");           // No I18N

            URI authUri = OauthMailUtil.getInstance().getAuthUri(state, customProperties);

            response.sendRedirect(authUri.toString());
        } catch (Exception e) {
            e.printStackTrace();
            response.sendRedirect("/AuthError.jsp?ErrorMsg=sdp.vulnerability.error.unknownexception.msg");          // No I18N
        }
    }

    /**
     * Starts the aainteg flow. The full client JSON from the OauthJSON parameter and the mode are
     * embedded in the state. The callback therefore rebuilds the client settings from this session
     * copy. There is a single oauthState key, so a second aainteg flow in the same session
     * replaces the first one's state.
     */
    void doGetForAA(HttpServletRequest request, HttpServletResponse response) throws IOException {
        try {
            logger.log(Level.INFO, "Inside OauthServlet Get Method");         // No I18N

            HashMap<String, String> oauthStateProps = new HashMap<>();
            oauthStateProps.put("module", "aainteg");           // No I18N
            oauthStateProps.put("mode", request.getParameter("mode"));       // No I18N

            // Parsing the JSON before storing anything means malformed JSON, or a missing scope,
            // throws into the catch before the session is touched.
            JSONObject oauthJSON = new JSONObject(request.getParameter("OauthJSON"));       // No I18N
            oauthStateProps.put("OAuthJSON", oauthJSON.toString());       // No I18N

            OauthState state = new OauthState(oauthStateProps);

            request.getSession().setAttribute("oauthState", state);               // No I18N

            Properties customProperties = new Properties();
            customProperties.setProperty("access_type", "offline");             // No I18N
            // Unlike the mail flow's select_account, this asks for the consent prompt.
            customProperties.setProperty("prompt", "consent");           // No I18N

            URI authUri = OauthAAUtil.getInstance().getAuthUri(oauthJSON, Scope.parse(oauthJSON.getString("scope")), state, customProperties);

            response.sendRedirect(authUri.toString());
            logger.log(Level.INFO, "Redirected to Oauth Auth URI ...");             // No I18N
        } catch (Exception e) {
            logger.log(Level.INFO, "Error occurred while generating auth uri ", e);           // No I18N
            response.sendRedirect("/AuthError.jsp?ErrorMsg=sdp.vulnerability.error.unknownexception.msg");      // No I18N
        }
    }

    /**
     * Only the state parameter is required. The module is read from the parsed state, and only
     * mail is handled, so other modules get an empty response. The parse sits outside the try, so
     * its exceptions reach the container rather than the error page.
     */
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String state = request.getParameter("state");
        if (state == null) {
            response.sendRedirect("/jsp/AuthError.jsp");         // No I18N
            return;
        }

        Map<String, String> stateParams = OauthState.parse(state).getParams();
        String module = stateParams.get("module");
        try {
            if ("mail".equals(module)) {     // No I18N
                doPostForMail(request, response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Validates the mail callback and saves tokens before any connectivity check. An incoming
     * setup is then tested at once through checkIncomingConnectivity, using its type and message.
     * An outgoing setup is reported as a success without a test. Every outcome ends as an alert
     * script for the opener.
     */
    void doPostForMail(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");               // No I18N
        SDResourceBundle bnd = new SDResourceBundle(request);
        String html = "<script>";                           // No I18N
        String type, message;

        try {
            OauthMailUtil oauthMailUtil = OauthMailUtil.getInstance();

            Map<String, String> requestStateParams = OauthState.parse(request.getParameter("state")).getParams();

            // A missing isIncoming gives false, so OutOauthState is used.
            boolean isIncoming = "true".equals(requestStateParams.get("isIncoming"));

            OauthState oauthSessionState = (OauthState) request.getSession().getAttribute(isIncoming ? "IncOauthState" : "OutOauthState");
            // The parameter map is checked against the state saved at the start. A mismatch
            // surfaces as the "Unexpected state value" message handled in the catch.
            AuthorizationCode authorizationCode = oauthMailUtil.parseCodeResponse(request.getParameterMap(), oauthSessionState);

            // mailType and credId come from the session copy of the state, not from the request.
            // Only isIncoming is taken from what the browser sent back.
            Map<String, String> stateParams = oauthSessionState.getParams();
            String mailType = stateParams.get("mailType");
            String credId = stateParams.get("credId");
            JSONObject oauthJson = OauthMailUtil.getInstance().getOauthClientJson(credId);

            OauthTokens tokens = oauthMailUtil.obtainTokensFromCode(oauthJson, authorizationCode);
            oauthMailUtil.storeTokens(oauthJson, tokens);

            if (isIncoming) {
                JSONObject jsonObject = MailUtilities.getInstance().checkIncomingConnectivity(request, mailType);
                type = jsonObject.getString("type");            // No I18N
                message = jsonObject.getString("message");      // No I18N
            } else {
                type = "success";                               // No I18N
                message = bnd.getString("sdp.admin.email.addmailsettings.success");
            }
        } catch (Exception e) {
            e.printStackTrace();
            String error = e.getMessage() != null ? e.getMessage() : bnd.getString("sdp.vulnerability.error.unknownexception.msg");
            if (e instanceof NullPointerException && error.contains("Refresh Token Not Found")) {
                type = "failure";                               // No I18N
                message = bnd.getString("auth.oauth.error.refreshtoken.absent")+"<br>"+bnd.getString("auth.oauth.error.refreshtoken.absent.info");            // No I18N
            } else if (error.contains("Unexpected state value")) {                         // No I18N
                type = "failure";
                message = bnd.getString("auth.oauth.error.state.invalid");                          // No I18N
            } else if(Pattern.compile("scope .* doesn't exist").matcher(error).find()) {  // No I18N
                e.printStackTrace();
                type = "failure";
                message = bnd.getString("auth.oauth.error.scope.invalid") + "<br>" + bnd.getString("auth.oauth.error.scope.invalid.info");
            } else {
                type = "failure";       // No I18N
                message = error;
            }
        }
        // Newlines become <br> before JS encoding, because the message is placed inside a
        // single-quoted JavaScript string. Failure alerts stay until dismissed; others hide after
        // timeout=5.
        message = XSSEncoder.getInstance().encodeJS(message.replace("\n", "<br>"));
        html += "window.opener.showalert('" + type + "', '" + message + "', '" + ("failure".equals(type) ? "isAutoHide=false" : "timeout=5") + "');";   // No I18N
        html += "window.close();";    // No I18N
        html += "</script>";          // No I18N
        response.getWriter().write(html);
    }

    /**
     * Completes the aainteg callback. The client JSON and mode come only from the session state.
     * On success the tokens are cached under that mode. On any failure the sync status is set to
     * Failed with a localized credentials message. Either way the opener moves to the setup
     * wizard's zrconfig page, which shows the result, and the popup closes.
     */
    void doPostForAA(HttpServletRequest request, HttpServletResponse response) throws Exception {
        response.setContentType("text/html");  // No I18N
        SDResourceBundle bnd = new SDResourceBundle(request);
        String html = "<script>"; // No I18N
        try {
            logger.log(Level.INFO, "Inside OauthServlet Post Method");         // No I18N

            OauthAAUtil oauthUtil = OauthAAUtil.getInstance();

            OauthState oauthSessionState = (OauthState) request.getSession().getAttribute("oauthState");       // No I18N
            AuthorizationCode authorizationCode = oauthUtil.parseCodeResponse(request.getParameterMap(), oauthSessionState);
            Map<String, String> stateParams = oauthSessionState.getParams();

            JSONObject oauthJson = new JSONObject(stateParams.get("OAuthJSON"));                 // No I18N
            OauthTokens tokens = oauthUtil.obtainTokensFromCode(oauthJson, authorizationCode);

            logger.log(Level.INFO, "Inside OauthServlet Refresh Token Generated successfully. "); // No I18N
            String mode = stateParams.get("mode");
            ConfigurationInterface.getInstance().saveConfigDetailsCache(mode, tokens);
        } catch (Exception e) {
            logger.log(Level.INFO, "Exception while Generating oauth Tokens: ", e);               // No I18N
            // The three placeholder values fill the resource string's arguments in order.
            String message = bnd.getString("sdp.admin.zreports.invalid.credentials", new Object[] {"Zoho Analytics", "Zoho Email Id", "ClientID, ClientSecret"});  // No I18N
            SyncOperations.getInstance().updateAASyncStatus("Failed", message);   // No I18N
        }
        // The script is written in both outcomes, so the popup never stays open after the
        // callback.
        html += "window.opener.location = '/SetUpWizard.do?forwardTo=zrconfig';"; // NO I18N
        html += "window.close();"; // NO I18N
        html += "</script>"; // NO I18N
        response.getWriter().write(html);
    }
}
