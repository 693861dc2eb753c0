/*
 * Lets an administrator or technician set another user's password without supplying the old one.
 * execute fills the form from the loginID parameter after an access check. On a POST with the
 * reset button, it logs the attempt and finds the AaaLogin row by name and domain. It then checks
 * access again against that login's user, validates and applies the new password, optionally mails
 * it, and ends that user's sessions. checkUserAccessPermission holds the role rules both checks
 * use, and getUserDetailsMap builds the mail data.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.authentication.PasswordException;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.helpdesk.form.ChangePasswordForm;
import com.adventnet.servicedesk.util.RememberMeUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ResetPasswordAction extends Action
{
	private static Logger logger = Logger.getLogger(ResetPasswordAction.class.getName());
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
	{
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		ChangePasswordForm pwdForm   = (ChangePasswordForm)form;
		String loginName             = pwdForm.getLoginName();
		logger.log(Level.FINEST, "loginName : {0}",loginName);
		String newPwd                = pwdForm.getNewPwd();
		String resetPwdButton        = pwdForm.getResetPwdButton();
		logger.log(Level.FINEST, "resetPwdButton : {0}",resetPwdButton);
		String loginID               = request.getParameter("loginID");
		logger.log(Level.INFO, "The loginID passed for editing is {0}",loginID);
		String userName              = (String)request.getSession().getAttribute("loginName");
		StringBuffer delBuf          = new StringBuffer();
		String domain                = null;
		String domainName            = request.getParameter("domainName");
		logger.log(Level.INFO, "domain name  {0}",domainName);
		// A missing domainName parameter becomes "-", the same value used as the fallback domain
		// further down.
		if(domainName == null)
		{
			domain = "-";		
		}
		else
		{
			domain = domainName;
		}
		// With a loginID, permission is checked against the user owning that login before any of
		// its data is read. NAME and DOMAINNAME then fill the form and replace the domain taken
		// from the request.
		if(loginID!=null)
		{
            if(!checkUserAccessPermission(ServiceDeskUtil.getInstance().getUserIdForLogin(Long.valueOf(loginID))))
            {
                return mapping.findForward("AuthError");
            }
			Criteria loginCrit=new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), new Long(loginID),QueryConstants.EQUAL);
			String name = null;
            String dName = "-";
			try
			{
				name = (String)DBUtilities.getInstance().getResultObject("AaaLogin", loginCrit,"NAME");
                // dName keeps "-" if a lookup throws. If the row's DOMAINNAME is null, domain
                // becomes null, and the criteria below fall back to nullObj, that is "-".
                dName = (String)DBUtilities.getInstance().getResultObject("AaaLogin", loginCrit,"DOMAINNAME");
				logger.log(Level.FINEST, "Login Name is {0}",name);
			}
			catch (Exception e)
			{
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requester.resetpwd.failure.nologinname"), true);
				logger.log(Level.SEVERE, "Exception while fetching the login name :",e);
			}
			pwdForm.setLoginName(name);	
			pwdForm.setDomainName(dName);
            domain = dName;
		}
		
		if (resetPwdButton != null)
		{
			if (!"POST".equalsIgnoreCase(request.getMethod()))
			{
				return mapping.findForward("AuthError");
			}
			pwdForm.getSendPwdMail();			
			Object nullObj = "-";		
			// The logged entry names the session's loginName as the actor and the form's loginName
			// as the target.
			delBuf.append("User:"+userName+" trying to reset password"+"\n");
			delBuf.append("loginName: " + loginName + "\n");
			ServiceDeskUtil.getInstance().populateErrorLog("Admin", delBuf.toString(), "");
			logger.log(Level.FINE, "Trying to add new Service Level Agreement by "+userName+":::: "+delBuf.toString());
			// The target is found by name plus domain, so equal login names in different domains
			// resolve to different rows. The submitted form's loginName, not the loginID
			// parameter, decides which row is reset.
			Criteria c1=new Criteria(Column.getColumn("AaaLogin", "NAME"), loginName,QueryConstants.EQUAL);
            if(domain!=null){
			c1 = c1.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), domain,QueryConstants.EQUAL));
            }
            else{
                c1 = c1.and(new Criteria(Column.getColumn("AaaLogin", "DOMAINNAME"), nullObj,QueryConstants.EQUAL));
            }
			Long logID = (Long)DBUtilities.getInstance().getResultObject("AaaLogin", c1,"LOGIN_ID");
			if(logID == null){
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requester.resetpwd.failure.nologinname"), true);
				return mapping.findForward("showResetPwdForm");
			}
			// This second check uses the login found from the submitted name, so a submit naming a
			// different user than the loginID parameter is checked against that named user.
			Long userId = ServiceDeskUtil.getInstance().getUserIdForLogin(logID);
			if(!checkUserAccessPermission(userId))
			{
				return mapping.findForward("AuthError");
			}

			logger.log(Level.INFO, "lodID : {0}",logID);
			try
			{
				// A null newPwd skips the rule check. A rule failure throws SDPAPIException with
				// the rule message and code 4001, which one of the catches below handles.
				if(newPwd != null)
				{
					String pwdRuleCheck = ServiceDeskUtil.getInstance().validateForPasswordRule(loginName, newPwd);
					if (!("success".equals(pwdRuleCheck)))
					{
						throw new SDPAPIException(pwdRuleCheck, 4001);
					}
				}
				// No old password is passed here, unlike the self-service change, and the domain
				// is the resolved one, possibly "-".
				AuthUtil.changePasswordForUser(loginName,"AdventNetServiceDesk", null, newPwd, domain);
				RememberMeUtil remMe = new RememberMeUtil();
				Long userID = (Long)DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin","LOGIN_ID"),logID,QueryConstants.EQUAL),"USER_ID");
				boolean mailSent = false;
				// The mail with the new password is attempted only when login notification is
				// enabled for that user. Its result picks the success or mail-error message, but
				// sessions are removed in every branch.
				if(ServiceDeskUtil.getInstance().isLoginNotificationEnabled(userID)){
					HashMap userMap = getUserDetailsMap(userID, loginName, newPwd);
					DataObject dObject = ResourcesUtil.getInstance().constructDataObject();
					mailSent = ServiceDeskUtil.getInstance().sendMail(userMap,dObject);
					if(mailSent){
						// loginName comes from the form, so it is HTML-encoded before being
						// formatted into the message.
						ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requester.resetpwd.success"),XSSEncoder.getInstance().encodeHTML(loginName)));
						remMe.removeAllActiveSessions(request,userID);
					}
					else{
						ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requester.resetpwd.failure.mailerror"),XSSEncoder.getInstance().encodeHTML(loginName)), false);
						remMe.removeAllActiveSessions(request,userID);
					}
				}
				else{	
					ServiceDeskUtil.addSuccessMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requester.resetpwd.success.intimate"),XSSEncoder.getInstance().encodeHTML(loginName)));
					remMe.removeAllActiveSessions(request,userID);
				}
				// closeWindow is set only when the change and messaging finished without an
				// exception.
				request.setAttribute("closeWindow", "true");
			}
			catch (PasswordException pe)
			{
				logger.log(Level.SEVERE, "Exception changing the password :",pe);
				ServiceDeskUtil.addFailureMessage(request, pe.getMessage(), true);
			}
			catch (Exception e)
			{
				logger.log(Level.SEVERE, "Exception changing the password :",e);
				ServiceDeskUtil.addFailureMessage(request, ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.admin.requester.resetpwd.failure.defaulterror"), true);
			}
		}
		return mapping.findForward("showResetPwdForm");		
	}
    /**
     * Collects the mail fields sendMail receives: the email from getUserEMailID, AaaUser
     * FIRST_NAME stored under fullName, the login name, the plain new password, and the user id.
     * getUserEMailID is called twice; only the second result goes into the map.
     */
    private HashMap getUserDetailsMap(Long userID, String loginName, String newPwd) throws Exception{
		logger.log(Level.INFO, "userID of the person to whom the pwd reset notification is going to be sent to is {0}", userID);
		String toAddress = ServiceDeskUtil.getInstance().getUserEMailID(userID);
		logger.log(Level.FINE, "emailID of the person to whom the pwd reset notification is going to be sent to is {0}", toAddress);
		String email = ServiceDeskUtil.getInstance().getUserEMailID(userID);
		Criteria c = new Criteria(Column.getColumn("AaaUser","USER_ID"),userID,QueryConstants.EQUAL);
		String fullName = (String)DBUtilities.getInstance().getResultObject("AaaUser",c,"FIRST_NAME");
		HashMap ht= new HashMap();
		ht.put("userID" , userID);
		ht.put("email", email);
		ht.put("userName",loginName);
		ht.put("userPwd",newPwd);
		ht.put("fullName",fullName);
		return ht;
	}
    /**
     * Checks rules in order and stops at the first match. An SDAdmin caller may act on anyone. An
     * SDAccountAdmin caller may act on targets without SDAdmin. An SDSiteAdmin caller may act on
     * targets with neither SDAdmin nor SDAccountAdmin. A Technician may act on themselves or on a
     * Requester. Example: a site admin resetting an account admin fails the third rule and passes
     * only if the target is themselves and they are a Technician; anything unmatched returns
     * false.
     */
    public boolean checkUserAccessPermission(Long userId) throws Exception{
        boolean isAllowed = false;
        if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){ //Have all the permission
            isAllowed = true;
        }
        else if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin") && (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",userId))){
            isAllowed = true;
        }
        else if(ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin") && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin",userId) && (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin",userId))){
           isAllowed = true;
        }
        else if(ServiceDeskUtil.getInstance().getUserType().equals("Technician") && ServiceDeskUtil.getInstance().getUserId().equals(userId)){
           isAllowed = true;
        }
        else if(ServiceDeskUtil.getInstance().getUserType().equals("Technician") && ServiceDeskUtil.getInstance().getUserType(userId).equals("Requester")){
            isAllowed = true;
        }
        return isAllowed;
    }
}
