/*
 * Starts building a support zip for the session's user, hands the zip's file name to the page and
 * the browser, and shows a loading page.
 */
package com.adventnet.servicedesk.helpdesk.action;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SupportFileAction extends Action{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
        {
		String userName = (String)request.getSession().getAttribute("loginName");
		// The static fileName is read only after getInstance(userName). The same value names the
		// zip and goes into both a request attribute and a fileName cookie.
		SupportZipUtil.getInstance(userName);
		String fileName = SupportZipUtil.fileName;
		request.setAttribute("fileName",fileName);
		SupportZipUtil.getInstance().createSupportZip("",fileName,userName);
		Cookie cookie = new Cookie("fileName",fileName);
		response.addCookie(cookie);
		return mapping.findForward("showLoadingPage");
	}
}
