// Stand-in for the vendor's SAML framework servlet that serves the service provider's metadata at
// /servlet/SamlMetaServlet (the link SDPSamlUtil.SPMETASERVLET): the entity id, the assertion consumer
// URL and the certificate of the stored SAMLSP row, written by the java-saml library (com.onelogin) and
// sent as the download metadata.xml.
package com.adventnet.authentication.saml;

import com.adventnet.authentication.saml.util.SamlUtil;

import java.io.IOException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SamlMetaServlet extends HttpServlet {
	private static final long serialVersionUID = 1L;
	private static Logger logger = Logger.getLogger(SamlMetaServlet.class.getName());

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String metadata;
		try {
			// read anew: the certificate may have been made since the settings were loaded
			SamlUtil.loadSamlProperties();
			metadata = SamlUtil.getSamlSettings().toSaml2Settings(null).getSPMetadata();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "The service provider's metadata could not be made", e); // No I18N
			response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			return;
		}
		response.setContentType("application/samlmetadata+xml;charset=UTF-8"); // No I18N
		response.setHeader("Content-Disposition", "attachment; filename=metadata.xml"); // No I18N
		response.getWriter().write(metadata);
	}
}
