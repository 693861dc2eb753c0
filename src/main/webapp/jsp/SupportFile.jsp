<%@ page contentType="text/html; charset=UTF-8" import="com.calvodex.servicedesk.security.XSSEncoder,com.adventnet.servicedesk.helpdesk.action.SupportZipUtil" %>
<% XSSEncoder enc = XSSEncoder.getInstance(); String fileName = String.valueOf(request.getAttribute("fileName")); %>
<html><head><title>Support file</title></head>
<body><h1>Support file</h1>
<p>The support file <span id="fileName"><%= enc.encodeHTML(fileName) %></span> is in
<span id="folder"><%= enc.encodeHTML(SupportZipUtil.getSupportDir().getAbsolutePath()) %></span>.</p>
</body></html>
