// Stand-in for the vendor's SAML framework class com.adventnet.authentication.saml.Auth: processes the
// identity provider's response posted to the assertion consumer URL. Validation is real: it is handed
// on to the java-saml library (com.onelogin.saml2.Auth) in strict mode (signature with the uploaded IdP
// certificate, destination, recipient, time limits, audience).
package com.adventnet.authentication.saml;

import com.adventnet.authentication.saml.settings.SamlSettings;
import com.onelogin.saml2.util.Util;

import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class Auth {
	private static Logger logger = Logger.getLogger(Auth.class.getName());
	private final com.onelogin.saml2.Auth auth;

	public Auth(SamlSettings settings, HttpServletRequest request, HttpServletResponse response) throws Exception {
		auth = new com.onelogin.saml2.Auth(settings.toSaml2Settings(issuerOf(request)), request, response);
	}

	/**
	 * The issuer named in the posted response (the response's own, else the assertion's); the library
	 * then checks that every issuer in it is the same.
	 */
	private static String issuerOf(HttpServletRequest request) {
		String issuer = null;
		try {
			String samlResponse = request.getParameter("SAMLResponse"); // No I18N
			if (samlResponse != null) {
				Document doc = Util.loadXML(new String(Util.base64decoder(samlResponse), StandardCharsets.UTF_8));
				if (doc != null) {
					NodeList issuers = Util.query(doc, "/samlp:Response/saml:Issuer | /samlp:Response/saml:Assertion/saml:Issuer"); // No I18N
					if (issuers.getLength() > 0) {
						issuer = issuers.item(0).getTextContent();
					}
				}
			}
		} catch (Exception ex) {
			logger.log(Level.FINE, "SAML response without a readable issuer", ex); // No I18N
		}
		return issuer == null || issuer.isEmpty() ? "-" : issuer; // No I18N
	}

	public void processResponse() throws Exception {
		auth.processResponse();
		if (!auth.isAuthenticated()) {
			logger.log(Level.WARNING, "SAML response rejected: {0} {1}", new Object[]{auth.getErrors(), auth.getLastErrorReason()}); // No I18N
		}
	}

	public boolean isAuthenticated() {
		return auth.isAuthenticated();
	}

	/** The asserted subject; null until a response was validated. */
	public String getNameId() {
		return auth.isAuthenticated() ? auth.getNameId() : null;
	}

	public String getNameIdFormat() {
		return auth.isAuthenticated() ? auth.getNameIdFormat() : null;
	}
}
