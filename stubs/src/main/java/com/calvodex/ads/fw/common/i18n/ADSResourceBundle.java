// Stand-in for the two-factor framework com.calvodex.ads.fw (see README "Stand-ins"), written from
// its callers in this project; not the vendor's code. The framework's messages; this project only
// names the type (MailInterface.sendMail), so it holds nothing.
package com.calvodex.ads.fw.common.i18n;

public class ADSResourceBundle {
}
