/*
 * Servlet filter that runs service-desk checks in front of the inherited SecurityFilter. When
 * security is enabled, it rejects URIs containing a double slash and looks up the URL rule and
 * action rule from the filter's init properties. It then authenticates v3 API calls, forces
 * password changes, sets CSRF protection for MSP write requests and rejects users by type. A
 * configured URL with no matching action rule bypasses the parent filter: it gets a local CSRF
 * cookie check and default response headers, then goes straight down the chain. Every other
 * request goes through the parent filter, after which any security exception it stored on the
 * request becomes a localized ErrorMsg attribute.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.ResponseHeaderRule;
import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.URLRule;
import com.adventnet.servicedesk.ServiceDeskErrorCode;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SdpSecurityFilter extends SecurityFilter {
	
	private static final Logger LOGGER = Logger.getLogger(SdpSecurityFilter.class.getName());
	/**
	 * These map a context path to the name of a security properties instance: an empty path uses
	 * ROOT, /mc uses mc, and emptyStr marks a context that gets no default headers.
	 */
	private String rootContext = "ROOT";
	private String mcContext = "mc";
	private String emptyStr = "";
	private String mcDefaultContext = "/mc";
	/**
	 * Lower-case names of the state-changing methods; they are compared with
	 * request.getMethod().toLowerCase(), so GET and HEAD never enter the CSRF branches.
	 */
	private static ArrayList<String> reqMethods = new ArrayList<>(Arrays.asList("put", "delete", "post"));
	
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain fc)
			throws IOException, ServletException {		
			LOGGER.log(Level.INFO, "SdpSecurityFilter called ");
			ServiceDeskUtil sdUtilObj = null;			
			try {
				sdUtilObj = ServiceDeskUtil.getInstance();
			} catch (Exception e) {				
				e.printStackTrace();
			}
			// When this switch is off, everything below is skipped and the request goes directly
			// to fc.doFilter at the end.
			if (sdUtilObj.isZohoSecurityEnabled()) {
				SecurityFilterProperties securityFilterConfig = super.getInitParameters();
				HttpServletRequest request = (HttpServletRequest)req;
				String uri = SecurityUtil.getRequestURI(request);
				SDResourceBundle sdResourceBundle = null;
				HttpServletResponse response = null;
				LOGGER.log(Level.FINE, "RequestURI:::::::\t\t\t\t"+uri);
				// Any double slash rejects the request. A URI containing api/v3 gets a JSON
				// failure with code 4007; any other URI is redirected to AuthError.jsp with the
				// localized message.
				if(uri.indexOf("//") != -1){
					LOGGER.log(Level.INFO, "SDP Security Exception Error: URL_CONFIGURED_WITH_EXTRASLASH, RequestURI: \"{0}\"",uri);
					
					response = (HttpServletResponse)res;
					sdResourceBundle = sdUtilObj.getResourceBundleObject(request);
					String errorMsg = sdResourceBundle.getString("sdp.api.validation.url.invalid");
					if(uri.contains("api/v3")) {
						SDPAPIUtil.writeFailureResponse(response, 4007, errorMsg, null);
					}else {						
						response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=" + errorMsg);						
					}
					return;
				}
				// A null rule means the URL is not configured; that case only logs its parameter
				// names in the else branch and then goes through the parent filter.
				URLRule urlRule = securityFilterConfig.getURLRule(uri);
				LOGGER.log(Level.FINE, "urlRule:::::::\t\t\t\t"+urlRule);
				if(urlRule != null){
					String actionParamValue = null;
					String actionParamName = urlRule.getActionParamName();
					if(actionParamName != null){
						actionParamValue = request.getParameter(actionParamName);
					}
					LOGGER.log(Level.FINE, "actionParamValue:::::::\t\t\t\t"+actionParamValue);
					// The action rule is chosen by HTTP method together with the value of the
					// rule's action parameter, when the rule names one.
					ActionRule actionRule = urlRule.getActionRule(request.getMethod(), actionParamValue);
					LOGGER.log(Level.FINE, "actionRule:::::::\t\t\t\t"+actionRule);
					// v3 API paths and the v2 import-history path must authenticate before
					// anything else. A failure writes a JSON failure with the SDPAPIException's
					// code, or 401 for any other exception, and stops the request.
					if(uri.contains("api/v3") || "/sdpapiv2/project_import_history".equals(uri)) {
					// Non-login entities under the /sd context skip API authentication
						try {
							Boolean isAuthenticated = false;
							if("/sd".equals(request.getContextPath())) {
								isAuthenticated = checkIsNonLoginEntity(request);
							}
							if(!isAuthenticated) {
								SDPAPIAuthenticationUtil.authenticateAPICall(request);	
							}							
						} catch(Exception e) {
							int errorCode = e instanceof SDPAPIException ? ((SDPAPIException)e).getErrorCode() : HttpServletResponse.SC_UNAUTHORIZED;
							final String errorMsg = e.getMessage();
							response = (HttpServletResponse)res;
							SDPAPIUtil.writeFailureResponse(response, errorCode, errorMsg, null);																					
							return;
						}
					}
					// getSession() creates a session if none exists. Users flagged with an expired
					// password are redirected to the change page on every URL except that page and
					// the AJax servlet, so the change form itself keeps working.
					String isPwdExpired = (String)request.getSession().getAttribute("password_expired");
					if(isPwdExpired != null && "true".equals(isPwdExpired)
							&& !(uri.equals("/changePwd.do") || uri.equals("/servlet/AJaxServlet")) ) 
					{
					    response = (HttpServletResponse)res;
						response.sendRedirect("/changePwd.do");
						return;						
					}
					// For MSP write requests with a matched rule, CSRF protection is turned on for
					// browser calls. It is turned off for API and servlet calls whose session
					// lacks JSESSIONIDSSO and for the listed authentication and error endpoints.
					if(ServiceDeskUtil.isMSPLicense() && null != actionRule && reqMethods.contains(request.getMethod().toLowerCase())) {
						boolean fromUI = true;
						
						if(uri.startsWith("/api") || uri.startsWith("/sdpapi") || uri.startsWith("/servlets/AssetServlet") || uri.startsWith("/discoveryServlet/RemoteDataServlet")) {
							if(request.getSession().getAttribute("JSESSIONIDSSO") == null) {
								fromUI = false;
							}
						}
						if (fromUI 
								&& !uri.startsWith("/servlets/HSKeyAuthenticator") 
								&& !uri.startsWith("/servlet/OauthServlet")
								&& !uri.startsWith("/Error")
								&& !uri.startsWith("/jsp/AuthError.jsp")
								&& !uri.startsWith("/RestAPI/TwoFactorAction")
								&& !uri.startsWith("/discoveryServlet/WsDiscoveryServlet")) 
						{
							actionRule.setCSRFProtected(true);
						}else {
							actionRule.setCSRFProtected(false);
						}
					}
					// A user_type attribute other than "all" rejects the request outright; "all"
					// passes with no further user check. Without the attribute, or without a rule,
					// logged-in non-Technician users are rejected outside /servlet paths unless
					// the MSP license is on and they hold SDAccountManager.
					if(actionRule != null && actionRule.getCustomAttribute("user_type") != null) {						
						if(! "all".equals(actionRule.getCustomAttribute("user_type")) ) {
							sdResourceBundle = sdUtilObj.getResourceBundleObject(request);
							String errorMsg = sdResourceBundle.getString("sdp.common.header.autherror");
							response = (HttpServletResponse)res;
							if(uri.contains("api/v3")) {
								SDPAPIUtil.writeFailureResponse(response, ServiceDeskErrorCode.UNAUTHORIZED, sdResourceBundle.getString("sdp.api.unauthorized"), null);								
							}else {
								response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=" + errorMsg);
							}
							return;
						}
					}else {
						try{
							if (!(uri.startsWith("/servlet")) && sdUtilObj.getUserId() != null && !"Technician".equals(sdUtilObj.getUserType())){
								if(!ServiceDeskUtil.isMSPLicense() || !sdUtilObj.isUserContainsRole("SDAccountManager")) {
									sdResourceBundle = sdUtilObj.getResourceBundleObject(request);
									String errorMsg = sdResourceBundle.getString("sdp.common.header.autherror");
									response = (HttpServletResponse)res;
									if(uri.contains("api/v3")) {
										SDPAPIUtil.writeFailureResponse(response, ServiceDeskErrorCode.UNAUTHORIZED, sdResourceBundle.getString("sdp.api.unauthorized"), null);								
									}else {											
										response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=" + errorMsg );
									}
									return;
								}
							}
						}catch(Exception e){
							// An exception during the user-type check is only printed, and the
							// request continues.
							e.printStackTrace();
						}
					}
					// With no matching action rule, the request never reaches the parent filter;
					// only the local CSRF check and default headers below apply before the chain
					// runs.
					if(actionRule == null){
						LOGGER.log(Level.FINE, "SDP Security Exception Error: ACTION_PARAM_VALUE_NOT_MATCHED, <url path=\"{0}\" mehtod=\"{1}\" operation-param=\"{2}\" operation-value=\"{3}\" />",new Object[]{uri, request.getMethod(), actionParamName, actionParamValue});
						if(ServiceDeskUtil.isMSPLicense() && reqMethods.contains(request.getMethod().toLowerCase())) {
							boolean fromUI = true;
							boolean isAPI = false;
							// API paths count as browser calls only when the session carries
							// JSESSIONIDSSO; without it they skip the CSRF check entirely.
							if(uri.startsWith("/api") || uri.startsWith("/sdpapi")) {
								isAPI = true;
								if(request.getSession().getAttribute("JSESSIONIDSSO") == null) {
									fromUI = false;
								}
							}
							// Double-submit check: the sdpcsrfcookie cookie must equal the token
							// sent. A header of key=abc yields abc. A header with no '=' or with
							// more than one splits into a length other than 2 and falls back to
							// the sdpcsrfparam parameter.
							if(fromUI) {//validate CSRF token against cookie
								String expectedCSRFParamValue = SecurityUtil.getCookie(request, "sdpcsrfcookie");
								String actualCSRFParamValue = null;
								String csrfParamString = request.getHeader("X-ZCSRF-TOKEN");
								if(csrfParamString != null) {
									String[] csrfKeyPair = csrfParamString.split("=");
									if(csrfKeyPair.length == 2) {
										actualCSRFParamValue = csrfKeyPair[1]; 
									}
								}
								if(actualCSRFParamValue == null) {
									actualCSRFParamValue = request.getParameter("sdpcsrfparam");
								}
								// A missing cookie rejects the request even when a token was sent.
								if(expectedCSRFParamValue == null || !(expectedCSRFParamValue.equals(actualCSRFParamValue))){
									sdResourceBundle = sdUtilObj.getResourceBundleObject(request);
									String errormsg = sdResourceBundle.getString("sdp.common.header.autherror");
									// API callers get a JSON 401 with a fixed message; browser
									// callers are redirected to AuthError.jsp.
									if(isAPI) {
										errormsg = "API Endpoint called without TECHNICIAN_KEY. Since CSRF token is not present, rejecting";
									}									
									LOGGER.warning(errormsg);
									if(!isAPI) {
										response = (HttpServletResponse)res;
										response.sendRedirect("/jsp/AuthError.jsp?ErrorMsg=" + errormsg );
									}else {
										SDPAPIUtil.writeFailureResponse((HttpServletResponse)res, HttpServletResponse.SC_UNAUTHORIZED, errormsg, null);
									}
									
									return;
								}				
							}
						}
					    try {
					    	String contextPath =((HttpServletRequest)req).getContextPath();
					    	// Example: context path "" maps to ROOT and "/mc" maps to mc; any
					    	// other path maps to emptyStr, so no default headers are added.
					    	String contextName = emptyStr.equals(contextPath) ? rootContext : (mcDefaultContext.equals(contextPath)? mcContext : emptyStr);
					    	
					    	if(!emptyStr.equals(contextName)){
					    		// Each default header rule of that context is added to the
					    		// response; any failure is printed and the chain still runs.
					    		SecurityFilterProperties filterProps = SecurityFilterProperties.getInstance(contextName);
					    		List<ResponseHeaderRule> headerRules = filterProps.getDefaultResponseHeaderRules();
					    		for (ResponseHeaderRule headerRule : headerRules)
					    		{
					    			((HttpServletResponse)res).addHeader(headerRule.getHeaderName() , headerRule.getHeaderValue()) ;
					    		}
					    	}					    	
						} catch (Exception e) {
							e.printStackTrace();
						}	
						fc.doFilter(req, res);						
						return;
					}

				}else{
					ArrayList<String> parameterNames = new ArrayList<String>(request.getParameterMap().keySet());
					LOGGER.log(Level.FINE, "SDP Security Exception Error: URL_NOT_CONFIGURED, <url path=\"{0}\" method=\"{1}\"/> ,Parameters:::: {2}",new Object[]{uri, request.getMethod(), parameterNames});
				}
				// The parent filter does the configured validation. Afterwards the response is not
				// written here; the mapped message is only stored as the ErrorMsg request
				// attribute.
				super.doFilter(req, res, fc);
				//Map a security exception stored on the request to a localized error message
				if(request.getAttribute(IAMSecurityException.class.getName())!=null){
					response = (HttpServletResponse)res;
					IAMSecurityException ex = (IAMSecurityException) request.getAttribute(IAMSecurityException.class.getName());
					String errorCode = ex.getErrorCode();
					sdResourceBundle = sdUtilObj.getResourceBundleObject(request);
					String errorMessage = sdResourceBundle.getString("sdp.vulnerability.error.unknownexception.msg");
					if (errorCode.equals("PATTERN_NOT_MATCHED")){
						// A parameter whose allowed regex is named filename gets the file-name
						// message instead of the generic pattern message with the parameter name.
						if ("filename".equals(ex.getParameterRule().getAllowedValueRegex())) {
							errorMessage = sdResourceBundle.getString("sdp.security.filname.notmatched");
						} else {
							errorMessage = sdResourceBundle.getString("sdp.security.pattern.notmatched", new String[]{ex.getParameterName()});
						}
					}
					else if(errorCode.equals("EXTRA_PARAM_FOUND") || errorCode.equals("EXTRA_PARAM_LIMIT_EXCEEDED")){
						errorMessage = sdResourceBundle.getString("sdp.security.extraparam.limit.exceeded");
					}
					else if(errorCode.equals("FILE_SIZE_MORE_THAN_ALLOWED_SIZE")){
						errorMessage = sdResourceBundle.getString("sdp.security.filesize.morethan.allowedsize");
					}
					else if (errorCode.equals("MORE_THAN_MAX_OCCURANCE")){
						errorMessage = sdResourceBundle.getString("sdp.security.morethan.max.occurance");
					}
					else if (errorCode.equals("UNAUTHORISED") || (errorCode.equals("INVALID_CSRF_TOKEN"))){
						errorMessage = sdResourceBundle.getString("sdp.common.header.autherror");
					}
					else if (errorCode.equals("UNABLE_TO_PARSE_DATA_TYPE") || errorCode.equals("DATATYPE_NOT_MATCHED")){
						// The message is filled with the parameter name and the data type expected
						// by its rule.
						errorMessage = sdResourceBundle.getString("sdp.security.datatype.notmatched", new String[]{ex.getParameterName(), ex.getParameterRule().getDataType()});
					}
					else if (errorCode.equals("EMPTY_VALUE_NOT_ALLOWED")){
						errorMessage = sdResourceBundle.getString("sdp.security.empty.value.notallowed", new String[]{ex.getParameterName()});						
					}
					else if (errorCode.equals("INVALID_FILE_EXTENSION")){
						errorMessage = sdResourceBundle.getString("sdp.security.invalid.extension");
					}
					else if (errorCode.equals("UNMATCHED_FILE_CONTENT_TYPE")){
						errorMessage = sdResourceBundle.getString("sdp.security.invalid.contenttype");
					}
					else if (errorCode.equals("EMPTY_FILE_NOT_ALLOWED")){
						errorMessage = sdResourceBundle.getString("sdp.common.minattach.message");	
					}
					else if (errorCode.equals("REMOTE_IP_LOCKED")){
						errorMessage = sdResourceBundle.getString("sdp.security.toomany.attempt.blocked");		
					}
					request.setAttribute("ErrorMsg", errorMessage);
				}
				// Returning here keeps the request from reaching fc.doFilter below, which runs
				// only when the security switch is off.
				return;
			}
			fc.doFilter(req, res);
	}

	/**
	 * Takes the last token of the request's path info as the entity name and reports whether the
	 * non-login executors properties file lists it; for example, a path ending in /foo checks for
	 * foo. An empty token list makes get(-1) throw, which the caller turns into a 401 failure.
	 */
	private Boolean checkIsNonLoginEntity(HttpServletRequest request) throws Exception {
		List urlTokenList = SDPAPIV2Util.getInstance().getV2URLTokensAsList(request.getPathInfo(), null);
		int urlLength = urlTokenList.size();
		--urlLength;
		String entity = (String) urlTokenList.get(urlLength);
		Map nonLoginExecutors = com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().getModuleClassNamesMap(entity, "SDPAPINonLoginModuleExecutors.properties");
		return nonLoginExecutors.containsKey(entity);
	}

	
}
