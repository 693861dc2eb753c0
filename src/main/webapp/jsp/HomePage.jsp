<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Home</title></head>
<body><h1>Home</h1>
<p>Signed in as <span id="user"><%= com.calvodex.servicedesk.security.XSSEncoder.getInstance().encodeHTML(request.getRemoteUser()) %></span>.</p>
<% if ("true".equals(request.getParameter("pwdReset"))) { %><p id="pwdReset">Your password has been changed.</p><% } %>
<p><a href="<%= request.getContextPath() %>/Language.do#password">Personal settings</a> | <a href="<%= request.getContextPath() %>/logout">Sign out</a></p>
</body></html>
