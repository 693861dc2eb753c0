/*
 * Stand-in for an outside Microsoft Exchange server's Exchange Web Services (EWS), as far as
 * ews-java-api 2.0 uses it here: a small HTTP server on localhost (the JDK's, which sends reason
 * phrases such as "401 Unauthorized" as Exchange does and Tomcat 9 does not) with a SOAP endpoint
 * at /EWS/Exchange.asmx. It asks for HTTP basic authentication, checks the user name and password
 * it is sent against its accounts (a "DOMAIN\" prefix of the user is dropped) and answers FindItem
 * on the inbox with the messages the user's mailbox holds: the .eml files in
 * <mailboxes>/<user>/inbox, newest first, paged by the request's IndexedPageItemView.
 * Start: java com.calvodex.stub.ews.ExchangeServer <port> <user:password,...> <mailboxes folder>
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

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.xml.parsers.DocumentBuilderFactory;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ExchangeServer {
	private static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";
	private static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
	private final Map<String, String> accounts = new HashMap<>();
	private final File mailboxes;
	private final HttpServer server;

	/** Serves on localhost at the port (0: a free one) the accounts ("user:password,...") and their mailboxes. */
	public ExchangeServer(int port, String accounts, File mailboxes) throws IOException {
		for (String account : accounts.split(",")) {
			String[] userPassword = account.trim().split(":", 2);
			this.accounts.put(userPassword[0], userPassword[1]);
		}
		this.mailboxes = mailboxes;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/EWS/Exchange.asmx", exchange -> {
			try {
				handle(exchange);
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	public static void main(String[] args) throws IOException {
		ExchangeServer server = new ExchangeServer(Integer.parseInt(args[0]), args[1], new File(args[2]));
		System.out.println("EWS stand-in at " + server.getUrl() + ", mailboxes in " + new File(args[2]).getAbsolutePath());
	}

	/** The EWS URL, for the SERVERURL of IncomingEWSServer. */
	public String getUrl() {
		return "http://localhost:" + server.getAddress().getPort() + "/EWS/Exchange.asmx";
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String user = authenticatedUser(exchange.getRequestHeaders().getFirst("Authorization"));
		if (user == null) {
			exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"Exchange\"");
			exchange.sendResponseHeaders(401, -1);
			return;
		}
		Element findItem;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Document doc = factory.newDocumentBuilder().parse(exchange.getRequestBody());
			findItem = (Element) doc.getElementsByTagNameNS(MESSAGES, "FindItem").item(0);
		} catch (Exception e) {
			exchange.sendResponseHeaders(400, -1);
			return;
		}
		if (findItem == null) {
			exchange.sendResponseHeaders(400, -1);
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
			File[] mails = new File(new File(mailboxes, user), "inbox").listFiles((dir, name) -> name.endsWith(".eml"));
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
		byte[] bytes = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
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
