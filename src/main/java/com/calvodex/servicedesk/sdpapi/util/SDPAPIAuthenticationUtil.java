/*
 * Authenticates SDP API requests, either by a username and password login or by an existing
 * session user or technician key. invokeApiAuthentication passes control to
 * authenticateAPIRequest, which branches into the credential flow (plugin or local PAM login, then
 * role population) or the key flow (key lookup, then role-code check for mobile clients). Every
 * failure records a response key on the SDPAPIForm and returns false through
 * setErrorMessageInResponse, which writes to the HTTP response only for API version 1; later
 * versions turn the keys into operation statuses and throw. authenticateAPICall is a separate
 * static path for v3 calls that throws coded exceptions instead of writing responses.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.authentication.PAM;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.sdpapi.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.io.FileUtils;

public class SDPAPIAuthenticationUtil {
    private static Logger logger = Logger.getLogger(SDPAPIAuthenticationUtil.class.getName());
    /**
     * Single shared instance, created lazily by getInstance and never reset.
     */
    private static SDPAPIAuthenticationUtil authenticationUtil = null;
    private static ArrayList<String> reqMethods = new ArrayList<String>(Arrays.asList("put", "delete", "post"));
    /**
     * Filled only by loadAllowedUrls; stays null when the license is not MSP or loading fails.
     */
    public static org.json.JSONArray urlsJsons;
    static
    {
        // Runs once at class load, so the allowed URL list is read at most once per class loader.
        if(ServiceDeskUtil.isMSPLicense()){
            loadAllowedUrls();
        }
    }

    /**
     * Synchronized so concurrent first calls create one instance. It prefers the implementation
     * registered under "SDPAPIAuthentication_Util" and falls back to a plain instance when that
     * lookup throws or yields null; the exception is logged without its stack trace.
     */
    public static synchronized SDPAPIAuthenticationUtil getInstance() {
        if (authenticationUtil == null) {
            try {
            	ServiceDeskUtil.getInstance();
            	authenticationUtil = (SDPAPIAuthenticationUtil) ServiceDeskUtil.getUtilClassInstance("SDPAPIAuthentication_Util", null);
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Error getting utilclassinstance");
            }
            if (authenticationUtil == null) {
                authenticationUtil = new SDPAPIAuthenticationUtil();
            }
        }
        return authenticationUtil;
    }


    /**
     * Reads conf/allowedV3Urls.json under the server home and keeps its "urls" array. A missing
     * file, malformed JSON or missing key is only logged, leaving urlsJsons as it was.
     */
    private static void loadAllowedUrls(){
        try
        {
            String filePath = ServiceDeskUtil.getInstance().getServerHomeDir() + File.separator + "conf" + File.separator + "allowedV3Urls.json";
            File file = new File(filePath);
            String  fileContent = FileUtils.readFileToString(file, "UTF-8");
            org.json.JSONObject fileJson = new org.json.JSONObject(fileContent);
            urlsJsons = fileJson.getJSONArray("urls");
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Error While loading allowed Entities",e);
        }
    }


    /**
     * The operation name comes from the form, or else from the OPERATION_NAME parameter. For
     * version 1 the boolean is the whole result, since error text has already been written; for
     * higher versions a failure never returns false but throws.
     */
    public boolean invokeApiAuthentication(HttpServletRequest request, HttpServletResponse response,
                                           SDPAPIForm apiForm, String format) throws Exception {
        if (apiForm.getOperationName() == null) {
            apiForm.setOperationName(request.getParameter("OPERATION_NAME"));
        }
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        // A user id of -1 counts as no session user; only a real session user gets json as the
        // default format.
        if (userId != null && userId != -1 && format == null) {
            format = "json";
        }
        boolean result = authenticateAPIRequest(request, response, apiForm, format);
        // Example: a version 2 request with a bad key collects
        // "sdp.api.authentication.techkey.failed", converts it to an error status and throws; the
        // same request at version 1 returns false.
        if (!result && apiForm.getApiVersion() > 1) {
            loadAuthenticationMessages(apiForm);
            throw new ServiceDeskException("Authentication failed for the API Request.");
        }
        return result;
    }

    private boolean authenticateAPIRequest(HttpServletRequest request, HttpServletResponse response,
                                           SDPAPIForm apiForm, String format) throws Exception {
        // Checked first, so a disabled API rejects even requests that already have a session user.
        if (!SDPAPIUtil.getInstance().isSDPAPIEnabled()) {
            apiForm.setAuthenticationResponseKey("sdp.api.authentication.notenabled");
            return setErrorMessageInResponse("Failed", "SDP API is disabled. Operation not performed.", response, apiForm, format);
        }
        // Any path info containing the substring "auth" anywhere takes the credential login
        // branch.
        if (request.getPathInfo() != null && request.getPathInfo().indexOf("auth") != -1) {//Authentication APIs
            if (!invokeAuthenticationFunctions(request, response, apiForm, format)) {
                return false;
            }
        } else {//If authentication had already happened.
            Long userId = ServiceDeskUtil.getInstance().getUserId();
            // An existing session user ends the check here; no technician key is read.
            if (userId != null && userId != -1) {
                apiForm.setTechnicianID(userId);
                return true;
            } else //Not authenticated yet. So validate the technician key
                if (!validateTechnicianKey(request, response, apiForm, format)) {
                    return false;
                }
        }
        return true;
    }

    /**
     * Needs a non-empty username or password; after a successful login it goes on to
     * authenticateTechRoles so roles are populated for the user.
     */
    private boolean invokeAuthenticationFunctions(HttpServletRequest request, HttpServletResponse response,
                                                  SDPAPIForm apiForm, String format) throws Exception {
        String userName = request.getParameter("username");
        String password = request.getParameter("password");
        if (userName != null && !userName.equals("") || password != null && !password.equals("")) {
            try {
                if (ServiceDeskUtil.isIT360 && userName.indexOf("\\") > 0) {
                    String[] loggedinName = userName.split("\\\\");
                    userName = loggedinName[1];
                }

                apiForm.setUserName(userName);
                apiForm.setPassword(password);
                if (!authenticatePluginModules(request, response, apiForm, format)) {
                    return false;
                }
            } catch (Exception ee) {
                apiForm.setAuthenticationResponseKey("sdp.api.authentication.wronguserpass");
                return setErrorMessageInResponse("Failed", "Username and/or password provided is wrong", "", response, apiForm, format);
            }
            if (!authenticateTechRoles(request, response, apiForm, format)) {
                return false;
            }
        } else {
            apiForm.setAuthenticationResponseKey("sdp.api.authentication.wronguserpass");
            setErrorMessageInResponse("Failed", "Username and/or password provided is wrong", "", response, apiForm, format);
            return false;
        }
        return true;
    }

    private boolean authenticatePluginModules(HttpServletRequest req, HttpServletResponse response,
                                              SDPAPIForm apiForm, String format) throws Exception {
        boolean isADEnabled = isADEnabled(req);
        boolean isLDAPEnabled = isLDAPEnabled(req);
        String userName = apiForm.getUserName();
        if (ServiceDeskUtil.isIT360 && userName.indexOf("\\") > 0) {
            isADEnabled = true;
        }
        // With neither AD nor LDAP the local PAM login is used; it reports failure only by
        // throwing.
        if (!isADEnabled && !isLDAPEnabled) {
            authenticateUserCredentials(req, apiForm);
        } else if (isADEnabled || isLDAPEnabled) {
            if (!authenticateIT360Plugin(req, response, apiForm, format)) {
                return false;
            }
        }
        return true;
    }

    /**
     * AD applies only on a Windows host, when enabled in settings, and when the request carries a
     * domain parameter.
     */
    protected boolean isADEnabled(HttpServletRequest request) throws Exception {
        String osName = System.getProperty("os.name").toLowerCase();
        boolean isADEnabled = false;
        if (osName != null && osName.indexOf("windows") != -1) {
            isADEnabled = SDPAPIUtil.getInstance().isADAuthenticationEnabled();
        }
        // The &= means a missing domain parameter turns AD off even when it is configured.
        isADEnabled &= request.getParameter("domain") != null;
        return isADEnabled;
    }

    protected boolean isLDAPEnabled(HttpServletRequest request) throws Exception {
        return SDPAPIUtil.getInstance().isLDAPAuthenticationEnabled();
    }

    /**
     * Logs the user in through PAM; any exception from PAM.login propagates to the caller, which
     * treats it as bad credentials.
     */
    protected void authenticateUserCredentials(HttpServletRequest req, SDPAPIForm apiForm) throws Exception {
        String userName = apiForm.getUserName();
        String password = apiForm.getPassword();
        HttpSession session = req.getSession();
        try {
            String requestFrom = req.getHeader("requestFrom");
            // String.valueOf turns a missing User-Agent header into the text "null" instead of a
            // null reference, so the contains checks below cannot throw.
            String userAgent = String.valueOf(req.getHeader("User-Agent"));
            // Desktop and AssetExplorer agents, and MSP native mobile clients, get the two-factor
            // skip flag for this login only.
            if(userAgent.contains("SDP/") || userAgent.contains("AE/") || userAgent.contains("AssetExplorer/") ||
                    ServiceDeskUtil.isMSPLicense() && requestFrom!= null && requestFrom.equalsIgnoreCase("sdpmobilenative")){
                session.setAttribute("SKIP_TWO_FACTOR_AUTHENTICATION", Boolean.TRUE);
            }
            String userDomain = req.getParameter("domain");
            // Without a domain parameter the domain is looked up by user name; the value "Not in
            // Domain" means none was found.
            if (userDomain == null) {
                userDomain = SDPAPIUtil.getInstance().searchDomain(userName, true);
                if ("Not in Domain".equals(userDomain)) {
                    userDomain = null;
                }
            }
            // With a domain, the request is wrapped with extra String[] parameters naming the
            // domain and the auth rule; under MSP with LDAP enabled, the rule becomes
            // LDAPLoginModule and domain is set to "LDAP".
            if (userDomain != null && !userDomain.equals("")) {
                req.setAttribute("localAuthDomainName", userDomain);
                Map domainMap = new TreeMap();
                domainMap.put("DOMAIN_NAME", new String[]{userDomain});
                domainMap.put("AUTHRULE_NAME", new String[]{"RememberMeLoginModule"});
                ServiceDeskUtil.getInstance();
                if (ServiceDeskUtil.isMSPLicense() && isLDAPEnabled(req)) {
                    domainMap.put("domain", new String[]{"LDAP"});
                    domainMap.put("AUTHRULE_NAME", new String[]{"LDAPLoginModule"});
                }
                SDPAPIServletRequestWrapper wrappedRequest = new SDPAPIServletRequestWrapper(req, domainMap);
                PAM.login(userName, password, "AdventNetServiceDesk", wrappedRequest);
            } else {
                PAM.login(userName, password, "AdventNetServiceDesk", req);
            }
        } finally {
            session.removeAttribute("SKIP_TWO_FACTOR_AUTHENTICATION");
        }
        // Under MSP the session just created by the login is logged out again at once, using the
        // current user credential's session id.
        if(ServiceDeskUtil.isMSPLicense()) { //session invalidation
            Long sessionid = com.adventnet.authentication.util.AuthUtil.getUserCredential().getSessionId();
            PAM.logout(sessionid);
        }
    }

    /**
     * Under IT360 the credentials are posted to the console servlet on this server's own web URL,
     * and the login counts only if the trimmed body is exactly "true"; otherwise
     * SDPAPIUtil.authenticate checks them with the domain parameter.
     */
    private boolean authenticateIT360Plugin(HttpServletRequest req, HttpServletResponse response,
                                            SDPAPIForm apiForm, String format) throws Exception {
        String userName = apiForm.getUserName();
        String domName = null;
        if (ServiceDeskUtil.isIT360 && userName.indexOf("\\") > 0) {
            String[] loggedinName = userName.split("\\\\");
            domName = loggedinName[0];
        }
        String password = apiForm.getPassword();
        boolean authenticate = false;
        if (ServiceDeskUtil.isIT360) {
            ServiceDeskUtil sdutil = ServiceDeskUtil.getInstance();
            String protocol = sdutil.getScheme();
            String urlStr = protocol + "://" + sdutil.getSDWebUrl();
            if (domName == null) {
                domName = "";
            }
            // User name and domain are URL-encoded into the query string, while the password
            // travels as a POST form parameter.
            String servlet = "/servlet/ITMSRequestHandlerServlet?requestType=autheticateInConsole" + "&userName=" + URLEncoder.encode(userName, "UTF8") + "&domainName=" + URLEncoder.encode(domName, "UTF8");
            PostMethod post = null;
            try {
                post = new PostMethod(urlStr + servlet);
                post.addParameter("password", password);
                HttpClient httpclient = new HttpClient();
                httpclient.executeMethod(post);
                String respStr = post.getResponseBodyAsString();
                if ("true".equals(respStr.trim())) {
                    authenticate = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                // The connection is released in finally whether the call succeeded or threw.
                if (post != null) {
                    post.releaseConnection();
                }
            }
        } else {
            authenticate = SDPAPIUtil.getInstance().authenticate(userName, password, req.getParameter("domain"));
        }
        // If the external check fails while LDAP and local authentication are both enabled, it
        // falls back to a local PAM login. That login throws on failure, so authenticate becomes
        // true only after it succeeds.
        if (!authenticate) {
            if (SDPAPIUtil.getInstance().isLDAPAuthenticationEnabled()) {
                if (ServiceDeskUtil.getInstance().isLocalAuthenticationEnabled()) {
                    logger.log(Level.FINE, "Local Authentication after LDAP fails.");
                    authenticateUserCredentials(req, apiForm);
                    authenticate = true;
                }
            }
        }
        if (!authenticate) {
            apiForm.setAuthenticationResponseKey("sdp.api.authentication.failed");
            return setErrorMessageInResponse("Failed", "User authentication failed. Try again.", "", response, apiForm, format);
        }
        return true;
    }

    /**
     * The domain is trimmed, and a blank value or "local authentication" in any case becomes "-".
     * Example: " Local Authentication " trims, matches ignoring case, and becomes "-".
     */
    private boolean authenticateTechRoles(HttpServletRequest req, HttpServletResponse response,
                                          SDPAPIForm apiForm, String format) throws Exception {
        String requestFrom = req.getHeader("requestFrom");
        String domainName = req.getParameter("domain");
        if(domainName != null)  {
            domainName = domainName.trim();
        }
        if (domainName == null || "".equals(domainName) || "local authentication".equalsIgnoreCase(domainName)) {
            domainName = "-";	//No I18N
       	}
        String responseString = SDPAPIUtil.getInstance().authenticateUserAndPopulateRoles(apiForm.getUserName(), format, requestFrom, domainName);
        
        // The reply is scanned for "Login Failed" before "Requesters are not allowed"; any other
        // reply, null included, counts as success.
        if (responseString != null && responseString.indexOf("Login Failed") != -1) {//No I18N
            apiForm.setAuthenticationResponseKey("sdp.api.authentication.login.failed.techkey.notgenerated");
            return setErrorMessageInResponse("Failed", responseString, responseString, response, apiForm, format);
        } else if(responseString != null && responseString.indexOf("Requesters are not allowed") != -1){
            apiForm.setAuthenticationResponseKey("sdp.admin.ssp.mobile.apps.requesters.notallowedmsg");
            return setErrorMessageInResponse("Failed", responseString, responseString, response, apiForm, format);
        } else {
            // On success the reply is written as-is for version 1; the null format and requestFrom
            // become "xml" and "".
            setErrorMessageInResponse(responseString, response, null, null, apiForm);
        }
        return true;
    }

    /**
     * Needs an operation name; an empty value or the text "null" in any case counts as missing.
     * The key is read from the TECHNICIAN_KEY header, then that parameter, then the AUTHTOKEN
     * header, then that parameter.
     */
    private boolean validateTechnicianKey(HttpServletRequest req, HttpServletResponse response, SDPAPIForm apiForm, String format) throws Exception {
        String requestFrom = req.getHeader("requestFrom");
        String operationName = apiForm.getOperationName();
        if (operationName != null && !"".equals(operationName) && !"null".equalsIgnoreCase(operationName)) { //No I18N
            logger.log(Level.INFO, "SDPAPI ENABLED - operation name " + operationName);
            ArrayList parameterList = Collections.list(req.getParameterNames());
            logger.log(Level.FINE, "List of parameters received in API Request " + parameterList);
            String techKey = req.getHeader("TECHNICIAN_KEY") != null ? req.getHeader("TECHNICIAN_KEY") : req.getParameter("TECHNICIAN_KEY");
            if (techKey == null) {
                // Under MSP a request without requestFrom is tagged "oldmspapi", but only when the
                // key comes from AUTHTOKEN.
                if (ServiceDeskUtil.isMSPLicense() && requestFrom == null) {
                    requestFrom = "oldmspapi";
                }
                techKey = req.getHeader("AUTHTOKEN") != null ? req.getHeader("AUTHTOKEN") : req.getParameter("AUTHTOKEN");
            }
            try {
                DataObject keyDO = SDPAPIUtil.getInstance().authenticateTech(techKey, requestFrom, operationName, apiForm);
                logger.log(Level.INFO,"The KEY DO for technician  - is empty "+(keyDO == null || keyDO.isEmpty()));
                // A null or empty DataObject means no match for the key; a matched key then goes
                // through the technician and role checks.
                if (keyDO == null || keyDO.isEmpty()) {
                    apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.failed");
                    return setErrorMessageInResponse("Failed", "Authentication failed for input key. Operation not performed.", response, apiForm, format);
                } else {
                    if (!validateTechnicianDO(keyDO, req, response, apiForm, format)) {
                        return false;
                    }
                }
            } catch(SDPAPIException sdpapiex) {
                apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.error");
                return setErrorMessageInResponse("Failed", sdpapiex, response, apiForm, format);
            } catch (Exception e) {
                apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.error");
                return setErrorMessageInResponse("Failed", e, response, apiForm, format);
            }
            // A VALIDATE_KEY operation stops here after its key passed: a "Success" status is
            // written for version 1, and false is returned so no operation runs.
            if ("VALIDATE_KEY".equals(operationName)) {//No I18N
                apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.invalid");
                return setErrorMessageInResponse("Success", "Technician key in the request is invalid.", response, apiForm, format);
            }
            return true;
        }
        // Reached only when no usable operation name was given; the operation is passed as an
        // empty string.
        return  setErrorMessageInResponse("Failed", "No operation name specified in request. Invalid request.", "", response, apiForm, format);
    }

    /**
     * Credentials are loaded and the technician id is set on the form before the role check, so
     * the id stays set even when that check fails.
     */
    private boolean validateTechnicianDO(DataObject keyDO, HttpServletRequest request, HttpServletResponse response, SDPAPIForm apiForm, String format) throws Exception {
        String requestFrom = request.getHeader("requestFrom");
        /* Populate Request related details */
        SDPAPIUtil.getInstance().loadTechCredentials(keyDO);
        Long technicianID = SDPAPIUtil.getInstance().getTechnicianID(keyDO);
        apiForm.setTechnicianID(technicianID);
        // Only native mobile clients must send a roleCode header matching the technician's current
        // roles.
        if (requestFrom != null && requestFrom.equalsIgnoreCase("sdpmobilenative")) {
            String roleCode = request.getHeader("roleCode");
            if (roleCode == null) {
                apiForm.setAuthenticationResponseKey("sdp.api.authentication.techkey.noroles");
                return setErrorMessageInResponse("Roles_Changed", "No role code received. So could not authenticate.", "", response, apiForm, format);
            }
            try {
                if (SDPAPIUtil.getInstance().checkForRoleCode(Integer.parseInt(roleCode), technicianID)) {
                    return true;
                } else {
                    apiForm.setAuthenticationResponseKey("sdp.api.authentication.roles.changed");
                    return setErrorMessageInResponse("Roles_Changed", "Roles for the current user had changed. Login again.", "", response, apiForm, format);
                }
            } catch (Exception ee) {
                apiForm.setAuthenticationResponseKey("sdp.api.authentication.roles.changed");
                return setErrorMessageInResponse("Roles_Changed", "Roles for the current user had changed. Login again.", "", response, apiForm, format);
            }
        }
        return true;
    }

    /**
     * Writes the raw output for version 1 only, defaulting to "xml" and an empty requestFrom; it
     * is the success path's writer and returns nothing.
     */
    public void setErrorMessageInResponse(String output, HttpServletResponse response, String format, String requestFrom, SDPAPIForm apiForm) throws Exception {
        if (apiForm.getApiVersion() == 1) {
            SDPAPIUtil.getInstance().writeOutputResponse(output, response, ((format != null) ? (format) : "xml"), (requestFrom != null) ? (requestFrom) : ""); //No I18N
        }
    }

    /**
     * Same as the six-argument form, using the form's own operation name.
     */
    public boolean setErrorMessageInResponse(String apiConstant, String errorMsg, HttpServletResponse response, SDPAPIForm apiForm, String format) throws Exception {
        return setErrorMessageInResponse(apiConstant, errorMsg, apiForm.getOperationName(), response, apiForm, format);
    }

    /**
     * Always returns false so callers can write return setErrorMessageInResponse(...). For version
     * 2 and up nothing is written, and the response key already on the form carries the error.
     */
    public boolean setErrorMessageInResponse(String apiConstant, String errorMsg, String operation, HttpServletResponse response, SDPAPIForm apiForm, String format) throws Exception {
        if (apiForm.getApiVersion() == 1) {
            SDPAPIUtil.getInstance().sendErrorResponse(apiConstant, errorMsg, operation, response, format);
        }
        return false;
    }

    public boolean setErrorMessageInResponse(String apiConstant, Exception ex, HttpServletResponse response, SDPAPIForm apiForm, String format) throws Exception {
        if (apiForm.getApiVersion() == 1) {
            SDPAPIUtil.getInstance().sendErrorResponse(apiConstant, ex, apiForm.getOperationName(), response, format);
        }
        return false;
    }

    private void loadAuthenticationMessages(SDPAPIForm apiForm) throws Exception {
        // Versions below 2 have no operation statuses to fill, so the method does nothing for
        // them.
        if (apiForm.getApiVersion() < 2) {
            return;
        }
        // Each collected key becomes an error status with code "0", in the order the keys were
        // added.
        if (apiForm.getAuthenticationResponseKeys().size() > 0) {
            List responseKeys = apiForm.getAuthenticationResponseKeys();
            for (int i = 0; i < responseKeys.size(); i++) {
                apiForm.addOperationStatus("0", MessageUtil.getInstance().constructMSGForm("error", (String) responseKeys.get(i))); //No I18N
            }
        }
    }

    //TO BE USED BY V3API,VALIDATE KEY
    public static void authenticateAPICall(HttpServletRequest req)throws com.calvodex.sdpod.v3api.SDPAPIException, Exception{
        // The v3 path reports failures by throwing: code 4030 when the API is disabled, 401 for
        // any key failure and 403 for role problems.
        if (!SDPAPIUtil.getInstance().isSDPAPIEnabled()) {
            throw new com.calvodex.sdpod.v3api.SDPAPIException("sdp.api.authentication.notenabled", 4030);
        }
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        String requestFrom = req.getHeader("requestFrom");
        // Native mobile clients ignore any session user, so their technician key is always
        // checked.
        if("sdpmobilenative".equals(requestFrom)) { //Session based auth not allowed for Mobile
            userId = null;
        }
        if (userId != null && userId != -1) {//If authentication had already happened.
            // A session user passes without a key; the attribute records that session-based mode
            // was used.
            req.setAttribute("SDPMSP_V3_AUTH_MODE","JSESSIONIDSSO");
        } else{ //Not authenticated yet. So validate the technician key
            String techKey = req.getHeader("TECHNICIAN_KEY") != null ? req.getHeader("TECHNICIAN_KEY") : req.getParameter("TECHNICIAN_KEY");
            if (techKey == null) {
                techKey = req.getHeader("AUTHTOKEN") != null ? req.getHeader("AUTHTOKEN") : req.getParameter("AUTHTOKEN");
            }
            DataObject keyDO = null;
            try{
                // Both calls are inside one try, so a failure in either is reported as a 401.
                keyDO = SDPAPIUtil.getInstance().authenticateTech(techKey, requestFrom, null);
                SDPAPIUtil.getInstance().loadTechCredentials(keyDO);
            }
            catch(Exception ex){
                String expMsg = ex.getMessage();
                String i18nkey ="sdp.api.authentication.techkey.invalid";
                int  errorCode = 401;
                // The exception message is compared exactly to pick the expired or inactive key;
                // any other message maps to the invalid-key key.
                if("Key received in the request is expired. Cannot use the key for further API requests.".equals(expMsg)){
                    i18nkey ="sdp.api.authentication.techkey.expired";
                }
                else if("Key received in the request is not active. Cannot perform operation.".equals(expMsg)){
                    i18nkey ="sdp.api.authentication.techkey.inactive";
                }
                throw new com.calvodex.sdpod.v3api.SDPAPIException(i18nkey,errorCode);
            }

            if ("sdpmobilenative".equals(requestFrom)) {
                String roleCode = req.getHeader("roleCode");
                if (roleCode == null) {
                    throw new com.calvodex.sdpod.v3api.SDPAPIException( "sdp.api.authentication.techkey.noroles",403);
                }
                // The try also wraps the roles.changed throw, so the catch just raises the same
                // key again; a non-integer roleCode ends up as roles.changed with 403 too.
                try {
                    Long techID = SDPAPIUtil.getInstance().getTechnicianID(keyDO);
                    if (!SDPAPIUtil.getInstance().checkForRoleCode(Integer.parseInt(roleCode), techID)) {
                        throw new com.calvodex.sdpod.v3api.SDPAPIException("sdp.api.authentication.roles.changed",403);
                    }
                } catch (Exception ee) {
                    throw new com.calvodex.sdpod.v3api.SDPAPIException("sdp.api.authentication.roles.changed",403);
                }
            }
        }
    }

}
