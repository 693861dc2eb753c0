<%@ page contentType="text/html; charset=UTF-8" %>
<%
com.adventnet.authentication.Credential cred = com.adventnet.authentication.util.AuthUtil.getUserCredential();
String errorMsg = (String) session.getAttribute("errorMsg");
session.removeAttribute("errorMsg");
session.removeAttribute("showForm");
%>
<html><head><title>Personal settings</title></head>
<body><h1>Personal settings</h1>
<%@ include file="Alert.jspf" %>
<% if ("true".equals(request.getAttribute("filePwdResult"))) { %><p id="filePwdResult">The file protection password has been saved.</p><% } %>
<h2 id="password">Change password</h2>
<% if (errorMsg != null) { %><p id="errorMsg"><%= errorMsg %></p><% } %>
<form method="post" action="<%= request.getContextPath() %>/changePwd.do">
<input type="hidden" name="accountID" value="<%= cred == null ? "" : cred.getAccountId() %>">
<p><label>Old password <input type="password" name="oldPwd"></label></p>
<p><label>New password <input type="password" name="newPwd"></label></p>
<p><label>Confirm new password <input type="password" name="confirmNewPwd"></label></p>
<p><input type="submit" name="changePwdButton" value="Change password"></p>
</form>
<h2>File protection password</h2>
<form method="post" action="<%= request.getContextPath() %>/changePwd.do">
<p><label>Password <input type="password" name="fileProtectPwd"></label></p>
<p><input type="submit" value="Save"></p>
</form></body></html>
