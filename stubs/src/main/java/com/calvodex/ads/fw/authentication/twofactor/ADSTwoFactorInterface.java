// Stand-in for the two-factor framework com.calvodex.ads.fw (see README "Stand-ins"), written from
// its callers in this project; not the vendor's code. The host's two-factor plug-in: the macros
// offered for the message templates of the modes.
package com.calvodex.ads.fw.authentication.twofactor;

import org.json.JSONArray;

public interface ADSTwoFactorInterface {
	/** [{SERVER_VALUE: the macro without '$', CLIENT_VALUE: its label}] */
	JSONArray getMacroAttributes() throws Exception;
}
