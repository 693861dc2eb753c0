<%@ page contentType="text/html; charset=UTF-8" isErrorPage="true" import="com.calvodex.servicedesk.security.XSSEncoder" %>
<% String message = exception == null ? null : exception.getMessage(); %>
<html><head><title>Error</title></head>
<body><h1>Error</h1>
<% if (message != null) { %><p id="ErrorMsg"><%= XSSEncoder.getInstance().encodeHTML(message) %></p><% } %>
</body></html>
