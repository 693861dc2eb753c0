<%@ page contentType="text/html; charset=UTF-8" %>
<%
String errorMsg = (String) request.getAttribute("ErrorMsg");
if (errorMsg == null) {
	errorMsg = request.getParameter("ErrorMsg"); // the security filter's redirects carry it
}
if (errorMsg == null || errorMsg.isEmpty()) {
	errorMsg = new com.adventnet.servicedesk.utils.SDResourceBundle(request).getString("sdp.common.header.autherror");
}
%>
<html><head><title>Not authorized</title></head>
<body><h1>Not authorized</h1>
<p id="ErrorMsg"><%= com.calvodex.servicedesk.security.XSSEncoder.getInstance().encodeHTML(errorMsg) %></p>
</body></html>
