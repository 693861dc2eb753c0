/*
 * Turns two-factor configuration events into system log entries, and supplies the macro list for
 * two-factor messages. updateConfigAuditDetails reads the event's AUDIT_NAME and STATUS and
 * returns early for failed outcomes. Otherwise it collects FieldDiff entries describing what
 * changed and writes one system log line per diff. A save that enables the mail mode under an MSP
 * license also triggers auto-enrollment through SDTFAUtil. getMacroAttributes returns placeholder
 * names paired with localized labels.
 */
package com.calvodex.adsf.impl;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorAuditInterface;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorInterface;
import com.calvodex.ads.fw.common.util.ServletRequestHandler;
import com.calvodex.adsf.utils.SDTFAUtil;
import com.calvodex.sdpod.v3api.FieldDiff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class SDAuthFactorConfigAuditImpl implements ADSTwoFactorAuditInterface, ADSTwoFactorInterface {
    private static Logger logger = Logger.getLogger(SDAuthFactorConfigAuditImpl.class.getName());

    // ADSTwoFactorAuditInterface

    @Override
    public void updateAuditDetails(HttpServletRequest request, String adminLoginName, String adminDomainName, String userLoginName, Boolean status, String failureReason) {
    }

    /**
     * Never throws. Any exception, including a JSONException from a missing key such as AUDIT_NAME
     * or STATUS, is caught at the end, so an audit failure does not reach the caller. An
     * AUDIT_NAME matching none of the three branches adds no diffs and logs nothing.
     */
    @Override
    public void updateConfigAuditDetails(HttpServletRequest request, String adminLoginName, String adminDomainName, JSONObject tfaConfigAuditDetails) {
        try {
            ArrayList<FieldDiff> fieldDiffArrayList = new ArrayList<>();

            HashMap<String, Object> paramMap = new HashMap<String, Object>();
            paramMap.put("entityId", 2L);
            paramMap.put("module", "tfa");

            String fieldOrColName = null;
            String oldValue = null;
            String newValue = null;

            // Enabling or disabling the whole feature. A STATUS ending in disable_failed logs
            // nothing; any other status diffs the global TWO_FACTOR_AUTHENTICATION field. Example:
            // IS_ENABLE true with a status ending in enable_success yields disabled to enabled.
            if (tfaConfigAuditDetails.get("AUDIT_NAME").equals("EnableDisableTwoFactorConfig")) {
                if(((String) tfaConfigAuditDetails.get("STATUS")).endsWith("disable_failed")) {
                    return;
                } else {
                    paramMap.put("operation", "edit");
                }
                if( tfaConfigAuditDetails.get("IS_ENABLE") == Boolean.TRUE) {
                    if(((String) tfaConfigAuditDetails.get("STATUS")).endsWith("enable_success")) {
                        oldValue = "disabled";
                        newValue = "enabled";
                    }
                    else if(((String) tfaConfigAuditDetails.get("STATUS")).endsWith("enable_atleast_one_config")) {
                        // The feature was switched on while no mode is enabled, and the new value
                        // records that no modes are active.
                        oldValue = "disabled";
                        newValue = "enabled (MODES NOT ENABLED)";
                    }
                }
                else if( tfaConfigAuditDetails.get("IS_ENABLE") == Boolean.FALSE) {
                    // Any non-failed disable is logged as enabled to disabled, whatever the status
                    // suffix.
                    oldValue = "enabled";
                    newValue = "disabled";
                }
                fieldOrColName = "TWO_FACTOR_AUTHENTICATION";
            }
            else if(tfaConfigAuditDetails.get("AUDIT_NAME").equals("DeleteEnrolledUsers")) {
                // Only a successful deletion is logged. The deleted IDs become the new value of a
                // diff whose old value is empty, so ids [5,7] give USER_ENROLLMENT_DELETION
                // changed from (empty) to DELETED_USER_IDS: [5,7].
                if(!((String) tfaConfigAuditDetails.get("STATUS")).endsWith("user_details_deleted_successfully"))
                    return;

                JSONArray userIds = tfaConfigAuditDetails.getJSONArray("DELETE_USER_IDS");
                oldValue = "DELETED_USER_IDS: "+ userIds.toString();
                paramMap.put("operation", "delete");
                paramMap.put("deletedColumnName", "USER_ENROLLMENT_DELETION");
                paramMap.put("currentValue", oldValue);
                paramMap.put("previousValue", "");
                fieldDiffArrayList.add(new FieldDiff("USER_ENROLLMENT_DELETION", "", oldValue));
            }
            else if(tfaConfigAuditDetails.get("AUDIT_NAME").equals("SaveTwoFactorConfig")) {
                paramMap.put("operation", "edit");

                // Both a normal save and a save that left every mode disabled are audited; any
                // other status returns without logging.
                if(!(((String) tfaConfigAuditDetails.get("STATUS")).endsWith("settings_saved_successfully")
                    || ((String) tfaConfigAuditDetails.get("STATUS")).endsWith("settings_saved_alert_enable_atleast_one_mode")) ) {
                    return;
                }
                // The stored configuration from before the update is the baseline. If the mode is
                // not in its TFA_CONFIG_LIST, its previous state counts as disabled.
                JSONObject oldTFAConfig = new JSONObject(tfaConfigAuditDetails.getString("PRE_UPDATE_TFA_AUTH_CONFIG"));
                JSONArray tfa_config_list = oldTFAConfig.getJSONArray("TFA_CONFIG_LIST");
                Boolean oldIsEnabledStatus = false;

                for(int i=0; i< tfa_config_list.length(); i++) {
                    if(tfa_config_list.getJSONObject(i).getString("MODE_NAME").equals(tfaConfigAuditDetails.get("MODE_NAME"))) {
                        oldIsEnabledStatus = tfa_config_list.getJSONObject(i).getBoolean("IS_ENABLED");
                        break;
                    }
                }

                if(tfaConfigAuditDetails.get("MODE_NAME").equals("TFA_MAIL_AUTHENTICATOR")) { //configurable message/subject changes
                    // The submitted MESSAGE and SUBJECT come from the multipart request's
                    // TFA_MODE_CONFIG and are compared with the stored mail-mode values. Each one
                    // that differs adds its own diff.
                    JSONObject requestParams=ServletRequestHandler.getMultipartRequestParamters(request).getJSONObject("REQUEST_PARAMS");
                    JSONObject config = new JSONObject(requestParams.getString("TFA_MODE_CONFIG"));
                    JSONObject params = config.getJSONObject("PARAMS");

                    String description = params.getString("MESSAGE");
                    String subject = params.getString("SUBJECT");

                    String oldDescription = null;
                    String oldSubject = null;

                    for(int i=0; i< tfa_config_list.length(); i++) {
                        if(tfa_config_list.getJSONObject(i).getString("MODE_NAME").equals("TFA_MAIL_AUTHENTICATOR")) {
                            oldDescription = tfa_config_list.getJSONObject(i).getJSONObject("PARAMS").getString("MESSAGE");
                            if(!oldDescription.equals(description))
                                fieldDiffArrayList.add(new FieldDiff("DESCRIPTION", oldDescription, description));

                            oldSubject = tfa_config_list.getJSONObject(i).getJSONObject("PARAMS").getString("SUBJECT");
                            if(!oldSubject.equals(subject))
                                fieldDiffArrayList.add(new FieldDiff("SUBJECT", oldSubject, subject));

                            break;
                        }
                    }
                }

                //Mode enabled/disabled status
                if(oldIsEnabledStatus != tfaConfigAuditDetails.getBoolean("IS_ENABLED")) { //status changed
                    // Reached only when the saved flag differs from the stored one, so a save that
                    // leaves enablement unchanged logs at most the mail text diffs. Example:
                    // stored false and request true give disabled to enabled.
                    if( tfaConfigAuditDetails.get("IS_ENABLED") == Boolean.FALSE) {
                        oldValue = "enabled";
                        // This status marks the save that disabled the last active mode, and the
                        // new value records that the feature was turned off as a result.
                        if(((String) tfaConfigAuditDetails.get("STATUS")).endsWith("settings_saved_alert_enable_atleast_one_mode")) {
                            newValue = "disabled and TFA DISABLED SINCE ALL THE MODES ARE DISABLED";
                        } else {
                            newValue = "disabled";
                        }
                    }
                    else if( tfaConfigAuditDetails.get("IS_ENABLED") == Boolean.TRUE) {
                        oldValue = "disabled";
                        newValue = "enabled";
                    }
                    // The mode name itself becomes the logged field, for example
                    // TFA_MAIL_AUTHENTICATOR changed from disabled to enabled.
                    fieldOrColName = (String) tfaConfigAuditDetails.get("MODE_NAME");

                    // With an MSP license, enabling the mail mode auto-enrolls users for email verification
                    if (ServiceDeskUtil.isMSPLicense() && "TFA_MAIL_AUTHENTICATOR".equalsIgnoreCase(fieldOrColName) && tfaConfigAuditDetails.getBoolean("IS_ENABLED")) {
                        // Runs only on a transition to enabled, because it sits inside the
                        // status-change branch. An exception here skips all the logging below.
                        SDTFAUtil.getInstance().autoEnrollForEmailVerification();
                    }
                }
            }

            // Stays null when nothing changed state, such as a save with the same enabled flag or
            // a deletion (which adds its own diff above), so no status diff is added.
            if(fieldOrColName != null ) {
                fieldDiffArrayList.add(new FieldDiff(fieldOrColName, oldValue, newValue));
            }

            if(fieldDiffArrayList.size() != 0) {
                for(FieldDiff fieldDiff : fieldDiffArrayList) {
                    // Each diff becomes a separate system log entry of the form field changed from
                    // old to new.
                    ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Two Factor Authentication",
                            fieldDiff.getFieldOrColName() + " changed from "+ fieldDiff.getOldValue() + " to " + fieldDiff.getNewValue(),
                             "", 2, 2);
                }
            }

        }
        catch (Exception e) {
            // Only the message goes to the logger; the stack trace is printed to standard error.
            logger.log(Level.INFO, "Exception: " + e.getMessage());
            e.printStackTrace();
        }
    }

    // ADSTwoFactorInterface

    @Override
    public JSONArray getMacroAttributes() throws Exception {
        // Holds three macros, each a server-side placeholder name paired with a resource key. The
        // loop replaces every key with its text from the current resource bundle, so the result
        // carries localized labels.
        JSONArray staticMacros = new JSONArray("[{\"SERVER_VALUE\":\"userName\",\"CLIENT_VALUE\":\"sdp.inventory.csvimport.username\"},{\"SERVER_VALUE\":\"secretCode\",\"CLIENT_VALUE\":\"secret.code\"},{\"SERVER_VALUE\":\"domainName\",\"CLIENT_VALUE\":\"sdp.inventory.newDomain.domainName\"}]");
        //SERVER_VALUE should always be in English only. So no need to convert..hence without putting in resource bundle
        for (int i = 0; i < staticMacros.length(); i++) {
            JSONObject macro = staticMacros.getJSONObject(i);
            macro.put("CLIENT_VALUE", ResourcesUtil.getInstance().getResourceBundle().getString(macro.getString("CLIENT_VALUE")));
        }
        return staticMacros;
    }
}
