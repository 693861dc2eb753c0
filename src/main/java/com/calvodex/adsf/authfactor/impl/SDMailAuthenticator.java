/*
 * Adapts mail-based two-factor authentication so that a one-time code goes through the service
 * desk mail notification service. Both entry points resolve the user in one of two ways: from the
 * logged-in ADS session, which is self enrollment, or from TFA_LOGIN_NAME and TFA_DOMAIN_NAME
 * during login. Both then call sentCodeToMail and store the returned code with putKey under
 * TFA_MAIL_AUTHENTICATOR. Errors are logged at INFO rather than rethrown, so callers always get a
 * JSONObject, possibly partial.
 */
package com.calvodex.adsf.authfactor.impl;

import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.authentication.twofactor.impl.ADSMailAuthenticator;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Properties;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class SDMailAuthenticator extends ADSMailAuthenticator {

	private static Logger logger = Logger.getLogger(SDMailAuthenticator.class.getName());	

	/**
	 * Builds the JSON for the enrollment page. For a user already enrolled at login, the stored
	 * mail address from ATTRIBUTE_VALUE is reported as AUTH_SECRET_KEY and a code is mailed to it
	 * at once. Otherwise only an empty AUTH_SECRET_KEY and the IS_SELF_ENROLLMENT flag are
	 * returned.
	 */
	@Override
	public JSONObject getEnrollmentDetails(HttpServletRequest request) throws Exception {
		
		JSONObject details = new JSONObject();
		try {
			HttpSession session = request.getSession();
			boolean isSelfEnrollment = false;
			String loginName = null,domainName = null;
			String mailId ="";
			if (session.getAttribute("ADS_SESSION_LOGIN_ID")!=null) {
				// Here the login ID comes from ServiceDeskUtil rather than from the session
				// attribute tested above. sendSecretCode reads the session attribute directly
				// instead.
				Long loginId = ServiceDeskUtil.getInstance().getLoginId();
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true;
			}
			else {
			loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
			domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
			}
			JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName, "TFA_MAIL_AUTHENTICATOR");
			String key = new String();
			if (!isSelfEnrollment && userDetails.has("IS_ENROLLED") && userDetails.getBoolean("IS_ENROLLED")) {
				key = userDetails.getString("ATTRIBUTE_VALUE");
				details.put("AUTH_SECRET_KEY", key);
				
				// At this point key holds the enrolled mail address, so it is passed as the mailId
				// argument of sentCodeToMail.
				JSONObject mailJson = this.sentCodeToMail(request, loginName, domainName, "TFA_MAIL_AUTHENTICATOR", key);
		    	
		    	// key is reused to hold the generated code. putKey therefore stores the code, or
		    	// an empty string if sending failed, not the mail address.
		    	key = mailJson.getString("CONFIRM_CODE");
		    	details.put("IS_SUCCESS", mailJson.get("IS_SUCCESS"));
		    	details.put("MESSAGE", mailJson.get("MESSAGE"));
		    	details.put("MAIL_ID", mailJson.get("MAIL_ID"));
		    	putKey(loginName, domainName, key, new String(),"TFA_MAIL_AUTHENTICATOR");
			}
			else {
				details.put("AUTH_SECRET_KEY", mailId);
				details.put("IS_SELF_ENROLLMENT", isSelfEnrollment);
			}
		}catch (Exception e) {
			logger.log(Level.INFO,"",e);
		}
		return details;
	}
	
	/**
	 * Mails a fresh code and records it with putKey. The caller's mailId is used only during self
	 * enrollment or for a user who is not enrolled. A user enrolled with a different authenticator
	 * gets IS_SUCCESS false, and nothing is sent.
	 */
	@Override
	public JSONObject sendSecretCode(HttpServletRequest request, HttpServletResponse response, String mailId) {

		JSONObject details = new JSONObject();
		try {
			HttpSession session = request.getSession();
			String loginName = null, domainName = null ;
			boolean isSelfEnrollment = false;
			if (session.getAttribute("ADS_SESSION_LOGIN_ID") != null) {
				Long loginId = (Long) session.getAttribute("ADS_SESSION_LOGIN_ID");
				Properties prop = CommonUtil.getUserDetails(loginId);
				loginName = prop.getProperty("NAME");
				domainName = prop.getProperty("DOMAINNAME");
				isSelfEnrollment = true;
			}
			else {
				loginName = (String) session.getAttribute("TFA_LOGIN_NAME");
				domainName = (String) session.getAttribute("TFA_DOMAIN_NAME");
			}
			JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(loginName, domainName);
			// an enrolled user always receives the code at the enrolled mail address
			if (!isSelfEnrollment && userDetails.has("PAMMODULE_NAME") && userDetails.optBoolean("IS_ENROLLED")) {
				// equalsIgnoreCase tolerates differences in letter case of the stored module name.
				if (!userDetails.getString("PAMMODULE_NAME").equalsIgnoreCase("TFA_MAIL_AUTHENTICATOR")) {
					details.put("IS_SUCCESS", false);
					return details;
				} else {
					mailId = userDetails.getString("ATTRIBUTE_VALUE");
				}
			}
			JSONObject mailJson = this.sentCodeToMail(request, loginName, domainName, "TFA_MAIL_AUTHENTICATOR", mailId);
			
			String key = mailJson.getString("CONFIRM_CODE");
			details.put("IS_SUCCESS", mailJson.get("IS_SUCCESS"));
			details.put("MESSAGE", mailJson.get("MESSAGE"));
			details.put("MAIL_ID", mailJson.get("MAIL_ID"));
			this.putKey(loginName, domainName, key, new String(), "TFA_MAIL_AUTHENTICATOR");
			

		} catch (Exception e) {
			logger.log(Level.INFO, "", e);
		}
		return details;
	
	}
	
	/**
	 * Generates a code, fills the mail template from the TFA_MAIL_AUTHENTICATOR properties and
	 * sends it as text/html. The method returns MESSAGE, IS_SUCCESS, MAIL_ID and CONFIRM_CODE on
	 * success and on failure alike, so callers can read every key without checking.
	 */
	public static JSONObject sentCodeToMail(HttpServletRequest request,String loginName,String domainName, String modeName, String mailId) throws Exception {

		JSONObject json = new JSONObject();
		// The resource bundle is fetched outside the try block, so a failure here propagates as an
		// exception instead of producing the failure JSON.
		ResourceBundle rb = ResourcesUtil.getInstance().getResourceBundle(request);
		try {
			String ranNumber = generateVerificationCode();
			JSONObject tfaProperties = ADSTwoFactorHandler.getTwoFactorAuthProperties("TFA_MAIL_AUTHENTICATOR");
			String mailSub = tfaProperties.getString("SUBJECT");
			String mailMessage = tfaProperties.getString("MESSAGE");
			// Matcher.quoteReplacement stops a $ or \ in the login or domain name from being read
			// as a group reference by replaceAll. A null name throws here and falls into the
			// failure branch.
			mailMessage = mailMessage.replaceAll("\\$userName", Matcher.quoteReplacement(loginName));
			mailMessage = mailMessage.replaceAll("\\$secretCode", ranNumber);
			mailMessage = mailMessage.replaceAll("\\$domainName", Matcher.quoteReplacement(domainName));
			NotificationFactory.getInstance().sendMailNotification(mailId, mailSub, mailMessage, null, "text/html");			

			json.put("MESSAGE", rb.getString("ads.login.twofactor.email_code_sent_successfully"));
			json.put("IS_SUCCESS", Boolean.TRUE);
			json.put("MAIL_ID", mailId);
			json.put("CONFIRM_CODE", ranNumber);
		} catch (Exception e) {
			json.put("MESSAGE", rb.getString("ads.login.twofactor.alert_unable_to_send_secret_code"));
			json.put("IS_SUCCESS", Boolean.FALSE);
			json.put("MAIL_ID", mailId);
			// An empty CONFIRM_CODE keeps getString in the callers from throwing for a missing
			// key.
			json.put("CONFIRM_CODE", "");
			logger.log(Level.INFO, "", e);
		}
		return json;
	}

}
