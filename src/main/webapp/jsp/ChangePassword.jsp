<%@ page contentType="text/html; charset=UTF-8" %>
<% com.adventnet.authentication.Credential cred = com.adventnet.authentication.util.AuthUtil.getUserCredential();
String errorMsg = (String) session.getAttribute("errorMsg");
session.removeAttribute("errorMsg"); %>
<html><head><title>Change password</title></head>
<body><h1>Change password</h1>
<%@ include file="Alert.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/changePwd.do">
<input type="hidden" name="accountID" value="<%= cred == null ? "" : cred.getAccountId() %>">
<% if ("true".equals(request.getParameter("pwdExpired")) || session.getAttribute("password_expired") != null) { %><p>Your password has expired: choose a new one.</p>
<input type="hidden" name="pwdExpired" value="true"><% } %>
<% if (errorMsg != null) { %><p id="errorMsg"><%= errorMsg %></p><% } %>
<p><label>Old password <input type="password" name="oldPwd"></label></p>
<p><label>New password <input type="password" name="newPwd"></label></p>
<p><label>Confirm new password <input type="password" name="confirmNewPwd"></label></p>
<p><input type="submit" name="changePwdButton" value="Change password"></p>
</form></body></html>
