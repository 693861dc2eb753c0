/*
 * Applies user and domain changes to the two-factor enrollment tables and enrolls users in the
 * mail mode. handleME1FWUserEnrollmentDetails routes an action name to a deletion, a rename or a
 * single enrollment. Renames rewrite the login and domain columns in three tables with update
 * queries. autoEnrollForEmailVerification selects logins that have an email address and enrolls
 * each one not on the Google authenticator, checking getUserEnrolledSecondFactor for every login.
 */
package com.calvodex.adsf.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.util.PersistenceUtil;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 *  Keeps two-factor enrollment data in step with user and domain changes, deletions and mail auto-enrollment.
 */
public class SDTFAUtil {
    /**
     * Lazily created shared instance; getInstance creates it on the first call.
     */
    private static SDTFAUtil sdTFAUtil = null;
    public static String adsAuthenticatorServletURL = "/adsAuthenticator";
    public static String restAPITwoFactorAction = "/RestAPI/TwoFactorAction";
    public static String restAPIWCTwoFactorAction = "/RestAPI/WC/TwoFactorAction";

    public static SDTFAUtil getInstance() {
        if(sdTFAUtil == null) {
            sdTFAUtil = new SDTFAUtil();
        }
        return sdTFAUtil;
    }

    /**
     * An action name matching none of the four branches is ignored. A missing argument key throws
     * JSONException to the caller.
     */
    public void handleME1FWUserEnrollmentDetails(String tfaAction, JSONObject tfaArguments) throws Exception {
        if (tfaAction.equals("userDelete")) {
            deleteUserEnrollment(tfaArguments);
        } else if (tfaAction.equals("domainUpdate")) {
            Object domainName = tfaArguments.get("domainName");
            Object oldDomainName = tfaArguments.get("domainNameOld");
            // Login names are passed as null, so only the domain column changes, for rows in the
            // old domain.
            updateUserNameAndDomainName(null, null, domainName, oldDomainName);
        } else if (tfaAction.equals("userUpdate")) {
            Object loginName = tfaArguments.get("loginName");
            Object oldLoginName = tfaArguments.get("oldLoginName");
            // A JSON null domain has the text "null" and maps to "-"; otherwise the name is read
            // from the nested domain object. Example: {"domainName":null} gives "-", and
            // {"domainName":{"name":"corp"}} gives "corp".
            Object domainName = tfaArguments.get("domainName").toString().equals("null") ? "-" : tfaArguments.getJSONObject("domainName").get("name");
            Object oldDomainName = tfaArguments.get("oldDomainName").toString().equals("null") ? "-" : tfaArguments.getJSONObject("oldDomainName").get("name");
            updateUserNameAndDomainName(loginName, oldLoginName, domainName, oldDomainName);
        }
        else if(tfaAction.equals("enrollUser")) { //used for mail auth enrollment
            String userName = tfaArguments.optString("loginName");
            String domainName = tfaArguments.get("domainName").toString().equals("null") ? "-" : tfaArguments.getJSONObject("domainName").getString("name");
            String emailId = tfaArguments.optString("email_id");
            // Enrolls this one user in the mail mode with the given address. optString yields an
            // empty string when loginName or email_id is absent.
            ADSTwoFactorHandler.enrollUserDetails(userName, domainName, "TFA_MAIL_AUTHENTICATOR", true, emailId);
        }
    }

    private void deleteUserEnrollment(JSONObject tfaArguments) {
        JSONArray userIds = new JSONArray();
        // The handler takes an array, so the single delUserID is wrapped in one.
        userIds.put(tfaArguments.get("delUserID"));
        ADSTwoFactorHandler.deleteUserEnrollment(userIds);
    }

    private void updateUserNameAndDomainName(Object loginName, Object oldLoginName, Object domainName, Object oldDomainName) throws Exception {
        // The three tables share column names, so index i picks matching entries from the parallel
        // arrays.
        String[] tfaEnrollmentsTableArray = {"ADSTFAUserEnrollment", "ADSTFABVCUserEnrollement", "ADSTFATrust"};
        String[] userNamesArray = {"LOGIN_NAME", "LOGIN_NAME", "LOGIN_NAME"};
        String[] domainNameArray = {"DOMAIN_NAME", "DOMAIN_NAME", "DOMAIN_NAME"};

        for(int i=0; i<tfaEnrollmentsTableArray.length; i++) {
            UpdateQuery updateQuery = new UpdateQueryImpl(tfaEnrollmentsTableArray[i]);

            // The login column is set only for a rename where the name actually changed. A null
            // old login short-circuits before loginName is compared.
            if(oldLoginName!=null && !loginName.equals(oldLoginName)) {
                updateQuery.setUpdateColumn(userNamesArray[i], loginName);
            }

            if(!domainName.equals(oldDomainName)) {
                // The new domain is stored upper-cased, while rows are matched on the old domain
                // exactly as given.
                updateQuery.setUpdateColumn(domainNameArray[i], ((String) domainName).toUpperCase());
            }

            // No query runs when neither name nor domain changed. Example: renaming rob to bob in
            // domain "-" sets LOGIN_NAME to bob where DOMAIN_NAME is "-" and LOGIN_NAME is rob.
            if(updateQuery.getUpdateColumns().size() != 0) {
                Criteria commonCriteria, crit, comCriteria;
                commonCriteria = null;
                crit = new Criteria(Column.getColumn(tfaEnrollmentsTableArray[i], domainNameArray[i]), oldDomainName, QueryConstants.EQUAL);
                if(oldLoginName != null) {
                    commonCriteria = new Criteria(Column.getColumn(tfaEnrollmentsTableArray[i], userNamesArray[i]), oldLoginName, QueryConstants.EQUAL);
                }
                comCriteria = crit.and(commonCriteria);
                updateQuery.setCriteria(comCriteria);
                PersistenceUtil.getPurePersistenceLite().update(updateQuery);
            }
        }
    }

    /**
     * Returns true when at least one ADSTFAProviderModes row has the given mode name with ENABLED
     * true; only whether the result is empty is checked.
     */
    public boolean isTFA_SecondFactorModeEnabled(String tfaMode) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("ADSTFAProviderModes"));
        sql.addSelectColumn(Column.getColumn("ADSTFAProviderModes", "MODE_ID"));
        sql.addSelectColumn(Column.getColumn("ADSTFAProviderModes", "MODE_NAME"));
        sql.addSelectColumn(Column.getColumn("ADSTFAProviderModes", "ENABLED"));
        Criteria crit= new Criteria(Column.getColumn("ADSTFAProviderModes", "MODE_NAME"), tfaMode, QueryConstants.EQUAL);
        crit = crit.and(new Criteria(Column.getColumn("ADSTFAProviderModes", "ENABLED"), true, QueryConstants.EQUAL));
        sql.setCriteria(crit);
        DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);
        return !dObj.isEmpty();
    }

    public void autoEnrollForEmailVerification() throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(Table.getTable("AaaLogin"));
        sql.addSelectColumn(Column.getColumn("AaaLogin", "LOGIN_ID"));
        sql.addSelectColumn(Column.getColumn("AaaLogin", "USER_ID"));
        sql.addSelectColumn(Column.getColumn("AaaLogin", "NAME"));
        sql.addSelectColumn(Column.getColumn("AaaLogin", "DOMAINNAME"));

        String[] user_IDCol = {"USER_ID"};
        String[] cntinfo_IDCol = {"CONTACTINFO_ID"};
        sql.addJoin(new Join("AaaLogin", "AaaUserContactInfo", user_IDCol, user_IDCol, 1));
        sql.addJoin(new Join("AaaUserContactInfo", "AaaContactInfo", cntinfo_IDCol, cntinfo_IDCol, 1));

        sql.addSelectColumn(Column.getColumn("AaaUserContactInfo", "*"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "CONTACTINFO_ID"));
        sql.addSelectColumn(Column.getColumn("AaaContactInfo", "EMAILID"));

        // only users with a non-null, non-empty email address
        Criteria crit = new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), null, 1);
        crit = crit.and(new Criteria(Column.getColumn("AaaContactInfo", "EMAILID"), "", 1));

        sql.setCriteria(crit);
        DataObject dObj = PersistenceUtil.getPurePersistenceLite().get(sql);
        // Only AaaLogin rows are iterated; the related contact rows are reached through the same
        // DataObject further down.
        Iterator itr = dObj.getRows("AaaLogin");

        while (itr.hasNext()) {
            Row loginRow = (Row) itr.next();
            String loginName = (String) loginRow.get("NAME");
            String domainName = (String)(loginRow.get("DOMAINNAME"));
            String otherModesEnrolledStatus = getUserEnrolledSecondFactor(loginName, domainName);

            // Users already on the Google authenticator keep it. Users with no mode or with the
            // mail mode are enrolled with their stored email.
            if("TFA_GOOGLE_AUTHENTICATOR".equals(otherModesEnrolledStatus)) {
                continue;
            }

            // Follows the login row to its user-contact link row, then to the contact row holding
            // EMAILID.
            Row cntinfoRow = dObj.getRow("AaaContactInfo", dObj.getRow("AaaUserContactInfo", loginRow));
            String emailID = (String) cntinfoRow.get("EMAILID");
            //automatically enrolls user with email verification
            ADSTwoFactorHandler.enrollUserDetails(loginName, domainName, "TFA_MAIL_AUTHENTICATOR", true, emailID);
        }
    }

    /**
     * Returns null when the handler's details have no MODE_NAME.
     */
    public String getUserEnrolledSecondFactor(String userLoginName, String domainName) {
        String modeName = null;
        JSONObject userDetails = ADSTwoFactorHandler.getTwoFactorAuthUserDetails(userLoginName, domainName);
        if(userDetails.has("MODE_NAME")) {
            modeName = userDetails.getString("MODE_NAME");
        }
        return modeName;
    }
}
