/*
 * Stand-in for an outside Microsoft Exchange server's Exchange Web Services (EWS), as far as
 * ews-java-api 2.0 uses it here: a SOAP endpoint (web.xml maps it to /stub/ews/Exchange.asmx)
 * that asks for HTTP basic authentication, checks the user name and password it is sent against
 * its accounts ("user:password,..." init param; a "DOMAIN\" prefix of the user is dropped) and
 * answers FindItem on the inbox with the messages the user's mailbox holds: the .eml files in
 * <sdp.home>/data/ews/<user>/inbox, newest first, paged by the request's IndexedPageItemView.
 */
package com.calvodex.stub.ews;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExchangeServlet extends HttpServlet {
	private static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
	private static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
	private final Map<String, String> accounts = new HashMap<>();

	@Override
	public void init() throws ServletException {
		for (String account : getInitParameter("accounts").split(",")) {
			String[] userPassword = account.trim().split(":", 2);
			accounts.put(userPassword[0], userPassword[1]);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		String user = authenticatedUser(request.getHeader("Authorization"));
		if (user == null) {
			response.setHeader("WWW-Authenticate", "Basic realm=\"Exchange\"");
			response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
			return;
		}
		Element findItem;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(request.getInputStream());
			findItem = (Element) doc.getElementsByTagNameNS(MESSAGES, "FindItem").item(0);
		} catch (Exception e) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "not a SOAP request: " + e.getMessage());
			return;
		}
		if (findItem == null) {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "only FindItem is served");
			return;
		}
		Element folder = (Element) findItem.getElementsByTagNameNS(TYPES, "DistinguishedFolderId").item(0);
		StringBuilder body = new StringBuilder();
		if (folder == null || !"inbox".equals(folder.getAttribute("Id"))) {
			body.append("<m:FindItemResponseMessage ResponseClass=\"Error\"><m:MessageText>The specified folder could not be found in the store.</m:MessageText>")
					.append("<m:ResponseCode>ErrorFolderNotFound</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></m:FindItemResponseMessage>");
		} else {
			Element view = (Element) findItem.getElementsByTagNameNS(MESSAGES, "IndexedPageItemView").item(0);
			int max = view == null ? Integer.MAX_VALUE : Integer.parseInt(view.getAttribute("MaxEntriesReturned"));
			int offset = view == null || view.getAttribute("Offset").isEmpty() ? 0 : Integer.parseInt(view.getAttribute("Offset"));
			File[] mails = new File(new File(new File(System.getProperty("sdp.home"), "data" + File.separator + "ews"), user), "inbox").listFiles((dir, name) -> name.endsWith(".eml"));
			mails = mails == null ? new File[0] : mails;
			Arrays.sort(mails, Comparator.comparingLong(File::lastModified).reversed());
			int end = (int) Math.min(mails.length, (long) offset + max);
			body.append("<m:FindItemResponseMessage ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>")
					.append("<m:RootFolder IndexedPagingOffset=\"").append(Math.max(end, offset)).append("\" TotalItemsInView=\"").append(mails.length)
					.append("\" IncludesLastItemInRange=\"").append(end >= mails.length).append("\"><t:Items>");
			for (int i = offset; i < end; i++) {
				body.append("<t:Message><t:ItemId Id=\"").append(Base64.getEncoder().encodeToString(mails[i].getName().getBytes(StandardCharsets.UTF_8)))
						.append("\" ChangeKey=\"").append(mails[i].lastModified()).append("\"/><t:Subject>").append(escape(subject(mails[i]))).append("</t:Subject></t:Message>");
			}
			body.append("</t:Items></m:RootFolder></m:FindItemResponseMessage>");
		}
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>"
				+ "<h:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"3\" MajorBuildNumber=\"0\" MinorBuildNumber=\"0\" Version=\"Exchange2010_SP2\" xmlns:h=\"" + TYPES + "\"/>"
				+ "</s:Header><s:Body><m:FindItemResponse xmlns:m=\"" + MESSAGES + "\" xmlns:t=\"" + TYPES + "\"><m:ResponseMessages>"
				+ body + "</m:ResponseMessages></m:FindItemResponse></s:Body></s:Envelope>";
		response.setContentType("text/xml; charset=utf-8");
		response.getOutputStream().write(xml.getBytes(StandardCharsets.UTF_8));
	}

	/** The user whose basic credentials are right, or null. */
	private String authenticatedUser(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic ")) {
			return null;
		}
		String[] userPassword = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
		String user = userPassword[0].substring(userPassword[0].indexOf('\\') + 1);
		return userPassword.length == 2 && userPassword[1].equals(accounts.get(user)) ? user : null;
	}

	private static String subject(File mail) {
		try (InputStream in = new FileInputStream(mail)) {
			String subject = new MimeMessage(Session.getInstance(System.getProperties()), in).getSubject();
			return subject == null ? "" : subject;
		} catch (Exception e) {
			return "";
		}
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
