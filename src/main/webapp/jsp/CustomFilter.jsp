<%@ page contentType="text/html; charset=UTF-8" import="com.calvodex.servicedesk.security.XSSEncoder" %>
<% XSSEncoder enc = XSSEncoder.getInstance(); String module = request.getParameter("module"); %>
<html><head><title>Custom filter</title></head>
<body><h1>Add a custom filter</h1>
<form method="post" action="<%= enc.encodeHTMLAttribute(String.valueOf(request.getAttribute("cclink"))) %>.do">
<input type="hidden" name="module" value="<%= enc.encodeHTMLAttribute(String.valueOf(module)) %>"/>
<span id="cclink"><%= enc.encodeHTML(String.valueOf(request.getAttribute("cclink"))) %></span>
</form></body></html>
