/*
 * Supplies mail server settings to the two-factor framework, reporting only whether outgoing mail
 * is configured.
 */
package com.calvodex.adsf.impl;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.common.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.mail.MailInterface;

import java.util.logging.Logger;

import org.json.JSONObject;

public class SDMailInterfaceImpl implements MailInterface {

    private static Logger logger = Logger.getLogger(SDMailInterfaceImpl.class.getName());

    /**
     * SERVER_NAME holds the string "true" only when outgoing mail is configured. Otherwise, or if
     * the check throws, an empty object is returned.
     */
    @Override
    public JSONObject getMailServerSettings(){
        JSONObject mailSettings = new JSONObject();
        try {
            if(ServiceDeskUtil.getInstance().isOutgoingMailConfigured()) {
                mailSettings.put("SERVER_NAME", "true");
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return mailSettings;
    }

    @Override
    public void setMailServerSettings(JSONObject mailsetting, boolean ... isAuditReq) throws Exception {
    }
    @Override
    public void sendMail(JSONObject mailFromProperties, JSONObject mailToProperties, ADSResourceBundle resourceBundle, boolean ... isRawException) throws Exception {
    }

}
