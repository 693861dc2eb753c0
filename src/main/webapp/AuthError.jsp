<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.servicedesk.utils.SDResourceBundle,java.util.MissingResourceException" %>
<%
// ErrorMsg is a key of the message bundle; the error page shows its text (an unknown key as it is).
String key = request.getParameter("ErrorMsg");
if (key != null) {
	try {
		request.setAttribute("ErrorMsg", new SDResourceBundle(request).getString(key));
	} catch (MissingResourceException e) {
	}
}
%>
<jsp:forward page="/jsp/AuthError.jsp"/>
