/*
 * Handles a user changing their own login password, and also saving a file-protection password, as
 * a Struts action. execute first turns a pwdReset=true request into a home-page redirect. If the
 * form carries a file-protection password, it stores that through a reflectively loaded utility
 * and stops. Otherwise it resolves a display login name from the accountID parameter and refuses
 * the change when the bridge says the form must not be shown. It then validates and applies the
 * new password, ends the user's sessions, and picks a redirect or the form based on pwdExpired and
 * whether errorMsg was filled.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.helpdesk.form.ChangePasswordForm;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;

import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ChangePasswordAction extends Action
{
    private static Logger logger = Logger.getLogger(ChangePasswordAction.class.getName());
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        // The tab label and language list are set before any branching, so every forwarded page,
        // including the early failure forwards, has them.
        request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
        ServiceDeskUtil.getAsArrayList(ResourcesUtil.getInstance().setLanguages(request), request, "languageArrayList");
        String resetPwd = request.getParameter("pwdReset");
        // A pwdReset=true request is the follow-up to a successful expired-password change (see
        // the /changePwd.do?pwdReset=true redirect below). It skips all form handling and goes to
        // the home page of whichever build is running.
        if ("true".equals(resetPwd))
        {
			String homePage = "/HomePage.do?pwdReset=true";
			if(!ServiceDeskUtil.getInstance().isServiceDeskBuild())
			{
				homePage = "/AssetHomePage.do?pwdReset=true";
			}
            response.sendRedirect(homePage);
            return null;
        }        

        ChangePasswordForm pwdForm = (ChangePasswordForm)form;

        // The credential is the logged-in user's. Its login name, not anything from the request,
        // is what changePasswordForUser below is given, and its user id is what the
        // file-protection password is stored under.
        Credential cred = AuthUtil.getUserCredential();
        // errorMsg stays empty unless a PasswordException is caught, and the non-empty check near
        // the end uses it to choose the Language.do redirect.
        String errorMsg ="";
        // A non-null file-protection password marks a submit from that form; this branch always
        // returns or throws before any login-password handling.
        if(pwdForm.getFileProtectPwd()!=null)
        {
            logger.log(Level.INFO, "Saving file protection password");
            String password = pwdForm.getFileProtectPwd();
            long userId = cred.getUserId();
            logger.log(Level.INFO, "userID is"+userId);
            // Whitespace-only input counts as empty. For example, "   " trims to "" and the
            // request ends in an exception instead of a forward.
            if(password.trim().equals("")){
                logger.log(Level.INFO, "File protection password for userId " + userId + "not saved as password is empty");
                throw new Exception("File protection password not saved as password is empty");
            }
            else {
                try {
                    // UserAdminUtil is looked up by name and called reflectively: getInstance()
                    // first, then addFileProtectPassword(Long, String) on the instance. The long
                    // userId is autoboxed to Long to match that signature.
                    Class UserAdminUtil = Class.forName("com.adventnet.servicedesk.setup.util.UserAdminUtil");
                    Method getInstance = UserAdminUtil.getMethod("getInstance");
                    Object userObj = getInstance.invoke(UserAdminUtil);
                    Method m = userObj.getClass().getMethod("addFileProtectPassword", Long.class, String.class);
                    Object[] param = {userId, password};
                    m.invoke(userObj, param);
                    request.setAttribute("filePwdResult", "true");
                }
                catch (Exception e) {
                    // Any failure, whether in the reflective lookup or thrown by
                    // addFileProtectPassword itself, sets filePwdResult=false and is rethrown as a
                    // generic exception. So the showPersonalize forward is reached only on
                    // success.
                    request.setAttribute("filePwdResult", "false");
                    throw new Exception("Error! Password not reset");
                }
                return mapping.findForward("showPersonalize");
            }
        }
		
        String loginName         = cred.getLoginName();
        String oldPwd            = pwdForm.getOldPwd();
        String newPwd            = pwdForm.getNewPwd();
        String confirmPwd        = pwdForm.getconfirmNewPwd();
        String changePwdButton   = pwdForm.getChangePwdButton();
        logger.log(Level.FINEST, "changePwdButton : {0}",changePwdButton);
        String strDomainName=null;
        String loginID=null;
        Long id=0L;
        String accountID = request.getParameter("accountID");
        logger.log(Level.FINEST, "The accountID passed for password change is {0}",accountID);
		// The accountID parameter is mapped to its AaaAccount LOGIN_ID. A missing or unknown
		// account yields null, which leaves loginID null and skips the login-name lookup below.
		id = (Long)DBUtilities.getInstance().getResultObject("AaaAccount", new Criteria(Column.getColumn("AaaAccount","ACCOUNT_ID"),accountID,QueryConstants.EQUAL),"LOGIN_ID");
        if(id!=null)
        {
			loginID=id.toString();
        }		
        //Code for preventing changing password for user logged in through ADLdap Authentication
        if(ServiceDeskUtil.getInstance().isServiceDeskBuild())
		{
			// The bridge is created by class name only in the service desk build. If its
			// showChangePW says no, the form is returned with the default error before any
			// validation.
			AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
        	if(!sdpBridge.showChangePW(request))
        	{
        		logger.log(Level.INFO, "Cannot change Password as the user has logged in through ADAuthentication or LDAP Authentication");
            	ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.personalize.changepwd.failure.defaulterror"), true);
				request.setAttribute("showForm", "changepass");
            	return mapping.findForward("showChangePwdForm");
        	}
		}
        //End of preventing changing password for user logged in through ADLdap Authentication
        String isExpiredPWD = request.getParameter("pwdExpired");
        if(loginID!=null)
        {
            // The NAME read here only fills the form's loginName for display; the password change
            // itself always uses the credential's login name.
            Criteria loginCrit=new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), new Long(loginID),QueryConstants.EQUAL);
            String name = null;
            try
            {
                name = (String)DBUtilities.getInstance().getResultObject("AaaLogin", loginCrit,"NAME");
            }
            catch (Exception e)
            {
                // A failed lookup adds a failure message but does not stop the request, so the
                // form gets a null login name.
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.personalize.changepwd.failure.nologinname"), true);
                logger.log(Level.SEVERE, "Exception while fetching the login name :",e);
            }
            pwdForm.setLoginName(name);		
        }

        // Only a submit with the change button does any work; a plain page load falls through to
        // the redirect or forward checks at the end.
        if (changePwdButton != null)
        {
            try
            {
		                // Non-POST submits never reach the password change and go to AuthError
		                // instead.
		                if (!"POST".equalsIgnoreCase(request.getMethod()))
                {
                    return mapping.findForward("AuthError");
                }

                // These checks throw PasswordException with fixed texts, and the catch below
                // compares those texts (ignoring case) to pick a localized message. Changing a
                // text here needs the matching branch changed too. Order decides which error
                // shows: with both old and new empty, only "Old password not specified" is
                // reported.
                if (oldPwd == null || oldPwd.equals(""))
                {
                    throw new PasswordException("Old password not specified");
                }
                if (newPwd == null || newPwd.equals("")) 
                {
                    throw new PasswordException("New password not specified");
                }
                if (confirmPwd == null || confirmPwd.equals("")) 
                {
                    throw new PasswordException("Confirm password not specified");
                }
                if (!confirmPwd.equals(newPwd))
                {
                    throw new PasswordException("Confirm password does not match");
                }
                else if (confirmPwd.equals(newPwd)) 
                {
                    // validateForPasswordRule returns "success" or a message; any other string is
                    // raised as an SDPAPIException carrying that message and code 4001.
                    String pwdRuleCheck = ServiceDeskUtil.getInstance().validateForPasswordRule(loginName, confirmPwd);
                    if (!("success".equals(pwdRuleCheck)))
                    {
                        throw new SDPAPIException(pwdRuleCheck, 4001);
                    }
                }
				// longUserId stays 0 if getUserId fails, and the domain lookup and session removal
				// below then run with 0.
				Long longUserId = 0L;
                try
                {
                    longUserId = ServiceDeskUtil.getInstance().getUserId();
                }
                catch (Exception e)
                {
                    logger.log(Level.SEVERE, "Exception while fetching the user name :",e);
                }

                try
                {
                    strDomainName = ServiceDeskUtil.getInstance().getDomainNameForUserId(longUserId);
                }
                catch(Exception e)
                {
                    logger.log(Level.SEVERE, "Exception while fetching the domain name :",e);
                }
                // The old password is passed along with the new one. A PasswordException thrown
                // here goes to the catch below, which maps the "Old password specified does not
                // match" text to a localized message.
                AuthUtil.changePasswordForUser(loginName, "AdventNetServiceDesk", oldPwd, newPwd, strDomainName);

                ServiceDeskUtil.addSuccessMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.personalize.changepwd.success"));
                request.setAttribute("closeWindow", "true");
                // Runs only after a successful change: the user's active sessions are removed by
                // longUserId.
                RememberMeUtil remMe = new RememberMeUtil();
                remMe.removeAllActiveSessions(request,longUserId);
                // For an expired password, the password_expired session flag is cleared and the
                // browser is sent back with pwdReset=true, which the start of execute turns into a
                // home-page redirect.
                if("true".equals(isExpiredPWD))
                {
                    request.getSession().removeAttribute("password_expired");
                    request.setAttribute("reset", "true");
                    response.sendRedirect("/changePwd.do?pwdReset=true");
                    return null;
                }
            }
            catch (PasswordException pe)
            {
                logger.log(Level.SEVERE, "Exception changing the password :",pe);
                errorMsg=pe.getMessage();
                // Known texts are replaced by localized messages and, except for the old-password
                // mismatch, the form's loginName is refilled; unknown texts are added verbatim as
                // failure messages. In every branch errorMsg ends up non-empty and stored in the
                // session, which triggers the Language.do redirect below unless pwdExpired is
                // true.
                if (errorMsg.equalsIgnoreCase("Old password specified does not match")) 
                {
                    errorMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.personalize.changepwd.failure.incorrectoldpwd");
                }

                else if (errorMsg.equalsIgnoreCase("Old password not specified")) 
                {
                    errorMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.personalize.changepwd.failure.oldpwdnull");
                    pwdForm.setLoginName(loginName);
                }
				else if (errorMsg.equalsIgnoreCase("New password not specified")) 
                {
                    errorMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.personalize.changepwd.failure.newpwdnull");
                    pwdForm.setLoginName(loginName);
                }
				else if (errorMsg.equalsIgnoreCase("Confirm password does not match")) 
                {
                    errorMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.personalize.changepwd.failure.newpwdnotequal");
                    pwdForm.setLoginName(loginName);
                }
				else if (errorMsg.equalsIgnoreCase("Confirm password not specified")) 
                {
                    errorMsg = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.personalize.changepwd.failure.cnfpwdnull");
                    pwdForm.setLoginName(loginName);
                }
				else
                {
					ServiceDeskUtil.addFailureMessage(request, errorMsg, true);
				}
				request.getSession().setAttribute("errorMsg",errorMsg);
            }
            catch (Exception e)
            {
                // Any other exception only adds the default failure message; errorMsg stays empty,
                // so the change form is shown again.
                logger.log(Level.SEVERE, "Exception changing the password :",e);
                ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.personalize.changepwd.failure.defaulterror"), true);
            }
        }
        // An expired-password request that was not already redirected (no button, or a failed
        // change) returns to /changePwd.do without pwdReset, keeping the user on that page.
        if("true".equals(isExpiredPWD))
        {
            response.sendRedirect("/changePwd.do");
            return null;
        }
        if(!"".equals(errorMsg))
        {
            // After a caught PasswordException, errorMsg is put in the session as showForm and the
            // user is sent to the password section of Language.do.
            request.getSession().setAttribute("showForm",errorMsg);
            response.sendRedirect("/Language.do#password");
            return null;
        }
        // The default outcome, covering a successful non-expired change, a page load, or a generic
        // failure, re-renders the change form.
        request.setAttribute("showForm", "changepass");
        return mapping.findForward("showChangePwdForm");		
    }
}
