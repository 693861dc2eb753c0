// Stand-in for an outside SAML identity provider, for tries and tests. Served by this web application
// at /samlidp/*: /samlidp/certificate downloads its certificate (the administrator uploads it with
// /Saml.do?method=addIDP), and /samlidp/sso?nameid=... signs, with its own key, a SAML response for
// that NameID and posts it to the assertion consumer URL (an auto-submitting form; output=raw gives
// the bare Base64 SAMLResponse for curl). Its key and certificate are made with BouncyCastle on first
// use and kept under <sdp.home>/data/samlidp.
package com.calvodex.standin.saml;

import com.onelogin.saml2.util.Constants;
import com.onelogin.saml2.util.Util;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Date;
import java.util.UUID;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class IdpServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	public static final String EMAIL_FORMAT = "urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress"; // No I18N
	public static final String UNSPECIFIED_FORMAT = "urn:oasis:names:tc:SAML:1.1:nameid-format:unspecified"; // No I18N
	private static PrivateKey key;
	private static X509Certificate certificate;

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String path = request.getPathInfo() == null ? "" : request.getPathInfo();
		try {
			if ("/certificate".equals(path)) { // No I18N
				response.setContentType("application/x-x509-ca-cert"); // No I18N
				response.setHeader("Content-Disposition", "attachment; filename=samlidp.cer"); // No I18N
				response.getWriter().print(certificatePem());
			} else if ("/sso".equals(path) && request.getParameter("nameid") != null) { // No I18N
				String nameId = request.getParameter("nameid"); // No I18N
				String format = request.getParameter("format"); // No I18N
				if (format == null) {
					format = nameId.contains("@") ? EMAIL_FORMAT : UNSPECIFIED_FORMAT;
				}
				String acs = request.getParameter("acs"); // No I18N
				if (acs == null) {
					acs = origin(request.getRequestURL().toString()) + request.getContextPath() + "/SamlResponseServlet"; // No I18N
				}
				String saml = samlResponse(nameId, format, acs, request.getParameter("audience"), request.getParameter("alg")); // No I18N
				if ("raw".equals(request.getParameter("output"))) { // No I18N
					response.setContentType("text/plain"); // No I18N
					response.getWriter().print(saml);
				} else {
					response.setContentType("text/html;charset=UTF-8"); // No I18N
					response.getWriter().print("<html><body onload=\"document.forms[0].submit()\"><form method=\"post\" action=\"" // No I18N
							+ escape(acs) + "\"><input type=\"hidden\" name=\"SAMLResponse\" value=\"" + saml // No I18N
							+ "\"/><noscript><input type=\"submit\" value=\"Continue\"/></noscript></form></body></html>"); // No I18N
				}
			} else {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
			}
		} catch (IOException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new ServletException(ex);
		}
	}

	/**
	 * A SAML 2.0 response for nameId, valid for five minutes, addressed to acsUrl, signed (the whole
	 * response) with the stand-in's key; algorithm is RSA_SHA1, RSA_SHA256 (default), RSA_SHA384 or
	 * RSA_SHA512. Returned Base64-encoded, as the SAMLResponse form field carries it.
	 */
	public static String samlResponse(String nameId, String format, String acsUrl, String audience, String algorithm) throws Exception {
		Instant now = Instant.now().truncatedTo(ChronoUnit.SECONDS);
		String issuer = origin(acsUrl) + "/samlidp"; // No I18N
		String assertionId = "_" + UUID.randomUUID(); // No I18N
		String xml = "<samlp:Response xmlns:samlp=\"urn:oasis:names:tc:SAML:2.0:protocol\" xmlns:saml=\"urn:oasis:names:tc:SAML:2.0:assertion\"" // No I18N
				+ " ID=\"_" + UUID.randomUUID() + "\" Version=\"2.0\" IssueInstant=\"" + now + "\" Destination=\"" + escape(acsUrl) + "\">" // No I18N
				+ "<saml:Issuer>" + escape(issuer) + "</saml:Issuer>" // No I18N
				+ "<samlp:Status><samlp:StatusCode Value=\"urn:oasis:names:tc:SAML:2.0:status:Success\"/></samlp:Status>" // No I18N
				+ "<saml:Assertion ID=\"" + assertionId + "\" Version=\"2.0\" IssueInstant=\"" + now + "\">" // No I18N
				+ "<saml:Issuer>" + escape(issuer) + "</saml:Issuer>" // No I18N
				+ "<saml:Subject><saml:NameID Format=\"" + escape(format) + "\">" + escape(nameId) + "</saml:NameID>" // No I18N
				+ "<saml:SubjectConfirmation Method=\"urn:oasis:names:tc:SAML:2.0:cm:bearer\">" // No I18N
				+ "<saml:SubjectConfirmationData NotOnOrAfter=\"" + now.plusSeconds(300) + "\" Recipient=\"" + escape(acsUrl) + "\"/>" // No I18N
				+ "</saml:SubjectConfirmation></saml:Subject>" // No I18N
				+ "<saml:Conditions NotBefore=\"" + now.minusSeconds(60) + "\" NotOnOrAfter=\"" + now.plusSeconds(300) + "\">" // No I18N
				+ (audience == null ? "" : "<saml:AudienceRestriction><saml:Audience>" + escape(audience) + "</saml:Audience></saml:AudienceRestriction>") // No I18N
				+ "</saml:Conditions>" // No I18N
				+ "<saml:AuthnStatement AuthnInstant=\"" + now + "\" SessionIndex=\"" + assertionId + "\"><saml:AuthnContext>" // No I18N
				+ "<saml:AuthnContextClassRef>urn:oasis:names:tc:SAML:2.0:ac:classes:PasswordProtectedTransport</saml:AuthnContextClassRef>" // No I18N
				+ "</saml:AuthnContext></saml:AuthnStatement></saml:Assertion></samlp:Response>"; // No I18N
		String alg = Constants.RSA_SHA256;
		String digest = Constants.SHA256;
		if ("RSA_SHA1".equals(algorithm)) { // No I18N
			alg = Constants.RSA_SHA1;
			digest = Constants.SHA1;
		} else if ("RSA_SHA384".equals(algorithm)) { // No I18N
			alg = Constants.RSA_SHA384;
			digest = Constants.SHA384;
		} else if ("RSA_SHA512".equals(algorithm)) { // No I18N
			alg = Constants.RSA_SHA512;
			digest = Constants.SHA512;
		}
		loadKeys();
		String signed = Util.addSign(Util.loadXML(xml), key, certificate, alg, digest);
		return Base64.getEncoder().encodeToString(signed.getBytes(StandardCharsets.UTF_8));
	}

	/** The stand-in's certificate, PEM-encoded. */
	public static String certificatePem() throws Exception {
		loadKeys();
		return pem("CERTIFICATE", certificate.getEncoded()); // No I18N
	}

	private static synchronized void loadKeys() throws Exception {
		if (key != null) {
			return;
		}
		String home = System.getProperty("sdp.home"); // No I18N
		Path dir = home == null ? null : Paths.get(home, "data", "samlidp"); // No I18N
		if (dir != null && Files.exists(dir.resolve("idp.key"))) { // No I18N
			key = Util.loadPrivateKey(Files.readString(dir.resolve("idp.key"))); // No I18N
			certificate = Util.loadCert(Files.readString(dir.resolve("idp.cer"))); // No I18N
			return;
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA"); // No I18N
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name name = new X500Name("CN=localhost, O=SAML identity provider stand-in"); // No I18N
		Instant now = Instant.now();
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name,
				new BigInteger(64, new SecureRandom()), Date.from(now.minus(1, ChronoUnit.DAYS)),
				Date.from(now.plus(3650, ChronoUnit.DAYS)), name, pair.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate()))); // No I18N
		if (dir != null) {
			Files.createDirectories(dir);
			Files.writeString(dir.resolve("idp.key"), pem("PRIVATE KEY", pair.getPrivate().getEncoded())); // No I18N
			Files.writeString(dir.resolve("idp.cer"), pem("CERTIFICATE", cert.getEncoded())); // No I18N
		}
		certificate = cert;
		key = pair.getPrivate();
	}

	private static String pem(String type, byte[] der) {
		return "-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(der) // No I18N
				+ "\n-----END " + type + "-----\n"; // No I18N
	}

	private static String origin(String url) {
		URI uri = URI.create(url);
		return uri.getScheme() + "://" + uri.getRawAuthority(); // No I18N
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); // No I18N
	}
}
