// Stand-in for the two-factor framework com.calvodex.ads.fw (see README "Stand-ins"), written from
// its callers in this project; not the vendor's code.
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

import java.util.Properties;

public class CommonUtil {
	/** The login's NAME and DOMAINNAME (table AaaLogin); empty when there is no such login. */
	public static Properties getUserDetails(Long loginId) throws Exception {
		Properties details = new Properties();
		Row login = DataAccess.get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL)).getRow("AaaLogin"); // No I18N
		if (login != null) {
			details.setProperty("NAME", (String) login.get("NAME")); // No I18N
			details.setProperty("DOMAINNAME", (String) login.get("DOMAINNAME")); // No I18N
		}
		return details;
	}
}
