<%@ page contentType="text/html; charset=UTF-8" %>
<% com.adventnet.servicedesk.helpdesk.form.ChangePasswordForm form = (com.adventnet.servicedesk.helpdesk.form.ChangePasswordForm) request.getAttribute("ChangePasswordForm");
com.calvodex.servicedesk.security.XSSEncoder enc = com.calvodex.servicedesk.security.XSSEncoder.getInstance(); %>
<html><head><title>Reset password</title></head>
<body><h1>Reset password</h1>
<%@ include file="Alert.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/ResetPassword.do">
<p><label>Login name <input type="text" name="loginName" value="<%= form == null || form.getLoginName() == null ? "" : enc.encodeHTMLAttribute(form.getLoginName()) %>"></label></p>
<input type="hidden" name="domainName" value="<%= form == null || form.getDomainName() == null ? "-" : enc.encodeHTMLAttribute(form.getDomainName()) %>">
<p><label>New password <input type="password" name="newPwd"></label></p>
<p><label><input type="checkbox" name="sendPwdMail" value="true"> Mail the new password to the user</label></p>
<p><input type="submit" name="resetPwdButton" value="Reset password"></p>
</form></body></html>
