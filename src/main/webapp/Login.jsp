<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Sign in</title></head>
<body><h1>Sign in</h1>
<% if (request.getParameter("error") != null) { %><p id="error">The login name or password is not correct.</p><% } %>
<form method="post" action="<%= request.getContextPath() %>/j_security_check">
<p><label>Login name <input type="text" name="j_username"></label></p>
<p><label>Password <input type="password" name="j_password"></label></p>
<p><label>Domain <input type="text" name="domain"></label> (empty for a local login)</p>
<p><input type="submit" value="Sign in"></p>
</form></body></html>
