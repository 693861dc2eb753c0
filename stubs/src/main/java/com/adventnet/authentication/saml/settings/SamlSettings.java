// Stand-in for the vendor's SAML framework class com.adventnet.authentication.saml.settings.SamlSettings:
// the service provider's and identity provider's settings, as SamlUtil reads them from the SAMLSP and
// SAMLIDP rows, kept as the setting values of the java-saml library (com.onelogin) that Auth hands them to.
package com.adventnet.authentication.saml.settings;

import com.onelogin.saml2.settings.Saml2Settings;
import com.onelogin.saml2.settings.SettingsBuilder;

import java.util.HashMap;
import java.util.Map;

public class SamlSettings {
	private final Map<String, Object> values;

	public SamlSettings(Map<String, Object> values) {
		this.values = new HashMap<String, Object>(values);
	}

	/**
	 * The library's settings for one response. The SAMLIDP row keeps no entity id for the identity
	 * provider (it is known by its certificate), so the caller passes the issuer to expect.
	 */
	public Saml2Settings toSaml2Settings(String idpEntityId) {
		Map<String, Object> v = new HashMap<String, Object>(values);
		v.put(SettingsBuilder.IDP_ENTITYID_PROPERTY_KEY, idpEntityId);
		return new SettingsBuilder().fromValues(v).build();
	}
}
