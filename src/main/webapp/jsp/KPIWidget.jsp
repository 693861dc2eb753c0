<%@ page contentType="text/html; charset=UTF-8" import="java.util.Map,com.calvodex.servicedesk.security.XSSEncoder" %>
<% Map data = (Map) request.getAttribute("data"); XSSEncoder enc = XSSEncoder.getInstance(); %>
<div class="kpiwidget">
<span class="label"><%= enc.encodeHTML(String.valueOf(data.get("lable"))) %></span>
<span class="value"><%= enc.encodeHTML(String.valueOf(data.get("value"))) %></span>
<a class="url" href="<%= enc.encodeHTMLAttribute(String.valueOf(data.get("url"))) %>"><%= enc.encodeHTML(String.valueOf(data.get("url"))) %></a>
</div>
