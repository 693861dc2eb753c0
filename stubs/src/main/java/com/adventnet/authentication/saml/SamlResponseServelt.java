// Stand-in for the vendor's SAML framework class com.adventnet.authentication.saml.SamlResponseServelt:
// the assertion consumer servlet that the program's SamlResponse extends (it overrides doGet and doPost).
package com.adventnet.authentication.saml;

import javax.servlet.http.HttpServlet;

public class SamlResponseServelt extends HttpServlet {
	private static final long serialVersionUID = 1L;
}
