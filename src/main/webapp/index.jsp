<%@ page contentType="text/html; charset=UTF-8" %>
<html><head><title>Security</title></head>
<body><h1>Security</h1><p>The help desk's security services are running.</p></body></html>
