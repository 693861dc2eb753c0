// Stand-in for the two-factor framework com.calvodex.ads.fw (see README "Stand-ins"), written from
// its callers in this project; not the vendor's code. The host's mail: the framework asks it
// whether outgoing mail is configured before the mail mode may be enabled.
package com.calvodex.ads.fw.mail;

import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;

import org.json.JSONObject;

public interface MailInterface {
	/** The outgoing mail server's settings; SERVER_NAME is present only when one is configured. */
	JSONObject getMailServerSettings();

	void setMailServerSettings(JSONObject mailsetting, boolean... isAuditReq) throws Exception;

	void sendMail(JSONObject mailFromProperties, JSONObject mailToProperties, ADSResourceBundle resourceBundle, boolean... isRawException) throws Exception;
}
