/*
 * Builds report-service clients that point at a report server URL and an accounts URL, with an
 * optional proxy taken from the framework handler. getInstance creates one shared wrapper and
 * fills the static handler and logger fields, which every other method reads. getReportClient
 * returns the cached client or builds one through an initializeReportClient overload: a single
 * token when isZROP is true, otherwise OAuth credentials looked up by the configured CredentialID.
 * Both overloads store their result in the static cache, and resetReportClient clears it so the
 * next getReportClient call builds a new client. The getInstantReportClient overloads and
 * getReportClientOfLoggerDB return fresh clients and leave the cache alone.
 */
package com.calvodex.zrmeinteg.common;

import com.adventnet.zoho.client.report.ReportClient;
import com.calvodex.zrmeinteg.config.ConfigurationInterface;
import com.calvodex.zrmeinteg.config.ZRConfigurator;
import com.calvodex.zrmeinteg.framework.ZRMEFrameWorkHandler;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class ReportClientWrapper {
    /**
     * Lazily created shared instance; getInstance checks it for null without any locking.
     */
    private static ReportClientWrapper reportClientWrapper = null;
    private static Logger logger = null;
    private static ZRMEFrameWorkHandler zrHandler = null;
    /**
     * Static cache read by every caller of getReportClient; written only by the
     * initializeReportClient overloads and cleared by resetReportClient.
     */
    private static ReportClient reportClient = null;

    /**
     * The handler and logger are assigned only on the first call, so they come from the handler
     * implementation that is current at that moment and are never refreshed later.
     */
    public static ReportClientWrapper getInstance() throws Exception {
        if (reportClientWrapper == null) {
            zrHandler = ZRMEFrameWorkHandler.getZRMEFrameWorkIMPL();
            logger = zrHandler.getZRLogger();
            reportClientWrapper = new ReportClientWrapper();
        }

        return reportClientWrapper;
    }

    public ReportClient initializeReportClient(String atKey, String serverURL, String accountsURL, boolean useProxy) throws Exception {
        logger.log(Level.FINE, "initializing report client...");
        ReportClient reportClientTemp = new ReportClient(atKey);
        // The proxy map is read by the keys HOST, PORT, USERNAME and PASSWORD, and PORT goes
        // through Integer.parseInt, so a non-numeric port throws NumberFormatException; the proxy
        // is applied only when the map is non-null and useProxy is true.
        HashMap zrProxyDetails = zrHandler.getProxyDetails();
        logger.log(Level.INFO, "initializing report client useProxy ..." + useProxy);

        if (zrProxyDetails != null && useProxy) {
            reportClientTemp.setProxy((String) zrProxyDetails.get("HOST"), Integer.parseInt((String) zrProxyDetails.get("PORT")), (String) zrProxyDetails.get("USERNAME"), (String) zrProxyDetails.get("PASSWORD"), "BOTH");
        }

        reportClientTemp.setReportServerURL(serverURL);
        reportClientTemp.setIamServerURL(accountsURL);
        logger.log(Level.INFO,"Advanced Analytics Integ :::: Server URL ==============================" + serverURL);
        logger.log(Level.INFO,"Advanced Analytics Integ :::: URL ==============================" + accountsURL);
        // Replaces any cached client, so the next getReportClient call returns this one until
        // resetReportClient runs.
        reportClient=reportClientTemp;
        return reportClient;
    }

    public ReportClient initializeReportClient(String clientID, String clientSecret, String refreshToken, String serverURL, String accountsURL, boolean useProxy) throws Exception {
        logger.log(Level.INFO, "initializing report client...INSIDE ReportClientWrapper ");

        // OAuth form: the same proxy and URL setup as the token overload, but built from a client
        // ID, client secret and refresh token.
        ReportClient reportClientTemp = new ReportClient(clientID,clientSecret,refreshToken);

        HashMap zrProxyDetails = zrHandler.getProxyDetails();
        logger.log(Level.INFO, "initializing report client useProxy ..." + useProxy);

        if (zrProxyDetails != null && useProxy) {
            reportClientTemp.setProxy((String) zrProxyDetails.get("HOST"), Integer.parseInt((String) zrProxyDetails.get("PORT")), (String) zrProxyDetails.get("USERNAME"), (String) zrProxyDetails.get("PASSWORD"), "BOTH");
        }

        reportClientTemp.setReportServerURL(serverURL);
        reportClientTemp.setIamServerURL(accountsURL);
        logger.log(Level.INFO,"Advanced Analytics Integ :::: Server URL ==============================" + serverURL);
        logger.log(Level.INFO,"Advanced Analytics Integ :::: URL ==============================" + accountsURL);
        reportClient=reportClientTemp;
        return reportClientTemp;
    }

    /**
     * Configuration is read only on a cache miss; later changes to the proxy flag, URLs or
     * credentials take effect only after resetReportClient.
     */
    public ReportClient getReportClient() throws Exception {
        if (reportClient == null) {
            // Boolean.parseBoolean yields true only for "true" in any letter case; a missing or
            // other value turns the proxy off.
            boolean useProxy = Boolean.parseBoolean(ConfigurationInterface.getConfigDetails("USEPROXY"));
            String serverURL = ZRConfigurator.getInstance().getServerURL();
            String iamServerUrl = ZRConfigurator.getInstance().getAccountsURL();
            boolean isZROP = ConfigurationInterface.getInstance().isZROP();
            if(isZROP) {
                String userAtKey = ConfigurationInterface.getConfigDetails("ATKey");
                return initializeReportClient(userAtKey, serverURL, iamServerUrl, useProxy);
            }
            else
            {
                // getString throws JSONException if the credentials object lacks any of the three
                // keys, so a partial credential record fails here before a client is built.
                JSONObject credMap=zrHandler.getZROauthCredentials(ConfigurationInterface.getConfigDetails("CredentialID"),true);
                return initializeReportClient(credMap.getString(ZRMEHandlerConstant.CLIENTID),credMap.getString(ZRMEHandlerConstant.CLIENTSECRET),credMap.getString(ZRMEHandlerConstant.REFRESHTOKEN), serverURL, iamServerUrl, useProxy);
            }
        } else {
            return reportClient;
        }
    }

    public void resetReportClient() throws Exception{

        reportClient = null;

    }

    /**
     * Client for the error-log store, built from the ZRLog_ATKey setting; unlike the other
     * builders it sets no report server or accounts URL and applies the proxy only when the map is
     * non-empty and useProxy is true.
     */
    ReportClient getReportClientOfLoggerDB(boolean useProxy) throws Exception {

        String logAtKey = ConfigurationInterface.getConfigDetails("ZRLog_ATKey");
        HashMap logproxyDetails = zrHandler.getProxyDetails();

        ReportClient errorLogRC = new ReportClient(logAtKey);

        if (logproxyDetails != null && !logproxyDetails.isEmpty()) {
           if(useProxy) {
               logger.log(Level.FINE, "Inside saving the zoho reports configuration Data, the method is saveZRConfigDetails");
               errorLogRC.setProxy((String) logproxyDetails.get("HOST"), Integer.parseInt((String) logproxyDetails.get("PORT")), (String) logproxyDetails.get("USERNAME"), (String) logproxyDetails.get("PASSWORD"), "BOTH");
           }
        }

        return errorLogRC;

    }
    /**
     * Builds a client for one-off use with the given token and URLs; the shared cache is not
     * touched, so getReportClient is unaffected.
     */
    public ReportClient getInstantReportClient(String atKey, String serverURL, String accountURL, boolean useProxy) throws Exception {

        ReportClient rc1 = new ReportClient(atKey);
        rc1.setReportServerURL(serverURL);
        rc1.setIamServerURL(accountURL);

        HashMap zrProxyDetails = zrHandler.getProxyDetails();

        if (zrProxyDetails != null && useProxy) {
            rc1.setProxy((String) zrProxyDetails.get("HOST"), Integer.parseInt((String) zrProxyDetails.get("PORT")), (String) zrProxyDetails.get("USERNAME"), (String) zrProxyDetails.get("PASSWORD"), "BOTH");
        }

        return rc1;
    }
    /**
     * OAuth version of the uncached builder above, with the same URL and proxy steps.
     */
    public ReportClient getInstantReportClient(String clientID, String clientSecret, String refreshToken, String serverURL, String accountURL, boolean useProxy) throws Exception {

        ReportClient rc1 = new ReportClient(clientID,clientSecret,refreshToken);
        rc1.setReportServerURL(serverURL);
        rc1.setIamServerURL(accountURL);

        HashMap zrProxyDetails = zrHandler.getProxyDetails();

        if (zrProxyDetails != null && useProxy) {
            rc1.setProxy((String) zrProxyDetails.get("HOST"), Integer.parseInt((String) zrProxyDetails.get("PORT")), (String) zrProxyDetails.get("USERNAME"), (String) zrProxyDetails.get("PASSWORD"), "BOTH");
        }

        return rc1;
    }

}
