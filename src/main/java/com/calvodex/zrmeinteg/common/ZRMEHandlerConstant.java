/*
 * Collects the string keys, status labels, schedule words, error codes, relative file paths and
 * OAuth settings that the integration code shares. Most members are final compile-time constants.
 * The exceptions are the label fields and ZROP_TPLT_EMAILID, which are not final, and
 * ZROP_TPLT_EMAILID is set by a static block when the class loads. Every file path starts with
 * File.separator and has no base directory, so callers prepend one.
 */
package com.calvodex.zrmeinteg.common;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;

public class ZRMEHandlerConstant {
    /**
     * Numeric operation codes 1, 2 and 3, boxed as Long, so compare them with equals rather than
     * ==.
     */
    public static final Long OPERATION_ADD = 1L;
    public static final Long OPERATION_UPDATE = 2L;
    public static final Long OPERATION_DELETE = 3L;
    /**
     * EVERYAT is EVERYHOUR followed by ATSYMBOL: "E:" plus "@" gives "E:@".
     */
    public static final String EVERYAT = "E:@";
    public static final String EVERYHOUR = "E:";
    public static final String AT = "At";
    public static final String REPEAT = "Repeat";
    public static final String EMAILID = "EmailID";
    /**
     * Same text as the ATKey setting that ReportClientWrapper.getReportClient reads in the isZROP
     * branch.
     */
    public static final String ATKEY = "ATKey";
    public static final String FROMDATE = "FromDate";
    public static final String DAYTYPE = "DayType";
    public static final String DAYHOUR = "DayHour";
    public static final String URL = "URL";
    /**
     * These three label fields are not final, so any code can reassign them at runtime.
     */
    public static String report_server_product_name = "Zoho Analytics";
    public static String zr_email_label = "Zoho Email Id";
    public static String zr_atkey_label = "Auth Token key";
    public static final String ACCOUNTS_URL = "ACCOUNTSURL";
    public static final String ZROP = "ZROP";
    public static final String DAYTIME = "DayTime";
    public static final String EVERYDAY = "EveryDay";
    public static final String ATSYMBOL = "@";
    public static final String COLON = ":";
    public static final String QUERY = "Query";
    public static final String TPLT_EMAILID = "TPLT_EmailID";
    public static final String TPLT_DBKEY = "TPLT_DBKey";

    public static final String DATABASEID = "DBID";
    public static final String NONE = "None";
    /**
     * Long sentinel value of -1.
     */
    public static final long NEGATIVEONE = -1L;
    public static final String APLUSVERSION = "APLUSVersion";
    public static final String APLUSCOMPACTVERSION = "APLUSCompactVersion";
    public static final String EMPTYSTRING = "";
    public static final String HOUR = "Hours";
    public static final String ZRSCHEDULETEMPLATENAME = "ZRScheduleDataUploaderTemplate";
    /**
     * SimpleDateFormat-style pattern with a 24-hour clock (HH) and seconds.
     */
    public static final String STARTDATEFORMAT = "yyyy-MM-dd HH:mm:ss";
    public static final String RUNNING = "Running";
    public static final String SCHEDULED = "Scheduled";
    public static final String FAILED = "Failed";
    public static final String SUCCESS = "Success";
    public static final String TRUNCATEADD = "TRUNCATEADD";
    public static final String UPDATEADD = "UPDATEADD";
    public static final String NOT_SCHEDULED = "Not Scheduled";
    /**
     * Plain int limit of 7; its unit is not defined here.
     */
    public static final int INSTANT_SYNC_FEATURE_LIMIT = 7;
    public static final String ZRSCHEDULEDATAUPLOADER = "ZRScheduleDataUploader";
    public static final String  UPLOAD = "upload";
    public static final String  STATUS = "status";
    public static final String  ERRORCODE = "errorcode";
    public static final String ZRDATAUPLOADLOGREADERTEMPLATE = "ZRDataUploadLogReaderTemplate";
    public static final String EXITTIMEVALUE = "Minutes";
    public static final String EVERYMONTH = "EveryMonth";
    public static final String HUGEDATAMONTHLIMIT = "HugeDataMonthLimit";
    public static final String ZRCLEANUPSCHEDULETEMPLATE = "ZRCleanUpScheduleTemplate";
    /**
     * USEPROXY matches the key that getReportClient passes to Boolean.parseBoolean; the PROXY keys
     * that follow name the remaining proxy settings.
     */
    public static final String USEPROXY = "USEPROXY";
    public static final String PROXYHOST = "PROXYHOST";
    public static final String PROXYPORT = "PROXYPORT";
    public static final String PROXYUSERNAME = "PROXYUSERNAME";
    public static final String PROXYPASSWORD = "PROXYPASSWORD";
    public static final String ME_SERVICEDESK_PLUS_ANALYTICS = "ME ServiceDesk Plus MSP Analytics";
    public static final String ZOHO_SKIP_SYSTEMTABLE_CHECK = "ZOHO_SKIP_SYSTEMTABLE_CHECK";
    public static final String INITIAL_UPLOAD = "Initial";
    public static final String REGULAR_UPLOAD = "Regular";
    /**
     * These two error codes are Strings while DATABASE_FOUND_ERROR is an int, so each must be
     * compared against values of its own type.
     */
    public static final String NETWORK_CONNECTION_ERROR = "100001";
    public static final String DB_SIZE_LIMIT_ERROR = "6001";
    public static final int DATABASE_FOUND_ERROR = 7103;
    /**
     * Evaluates to 600; the product is computed at compile time.
     */
    public static final int SCHEDULE_TIME_OUT = 10 * 60;
    /**
     * Evaluates to 96 (4 times 24).
     */
    public static final int REGULAR_SYC_FAILURE_HOURS = 4 * 24;
    /**
     * Long interval of 1; the time unit is not stated here.
     */
    public static final long LOG_READER_SYNC_INTERVAL = 1;
    public static final String REPORTS_SUPPORT_MAILID =  "ZOHO_SUPPORT_MAILID";
    public static final String ZOHO_REPORT_SUPPORT_MAILID =  "helpdesk@reports-vendor.example";
    public static final String ME_REPORT_SUPPORT_MAILID =  "product-support@vendor.example";
    public static final String ZRDATAUPLOADLOGREADER = "ZRDataUploadLogReader";
    public static final String ZOHO_IMPORT_TIMEZONE = "ZOHO_IMPORT_TIMEZONE";
    public static final String VALUES = "Values";
    public static final String CLEARLISTTIME = "ClearListTime";

    /**
     * On a '/' platform this becomes "/zreports/sync/conf/ZRMEModules.xml"; on Windows every
     * separator is a backslash.
     */
    public static final String ZRMEMODULES_XML_FILE_NAME = File.separator + "zreports"+ File.separator + "sync" + File.separator + "conf" + File.separator + "ZRMEModules.xml";
    public static final String ZOHO_CREATEDBYSERVICE = "CreatedByService";
    public static final String RECORDING_FW_STATUS = "RecordingFW_Status";
    public static final String REGULARSYNCRECORDS = "RegularSyncRecords";
    /**
     * Same text as the setting that getReportClientOfLoggerDB reads to build the error-log client.
     */
    public static final String ZR_ERROR_LOG_ATKEY = "ZRLog_ATKey";
    public static final String ZR_ERROR_LOG_EMAILID = "errorlog@vendor-mail.example";
    public static final String ZR_ERROR_LOG_DATABASE_NAME = "SDP Error Logs";
    public static final String ZR_ERROR_LOG_TABLE = "ErrorTable";
    /**
     * Action codes 1, 2 and 4; 3 has no name.
     */
    public static final int ERROR = 1;
    public static final int INFO = 2;
    public static final int UNKNOWNACTION = 4;
    /**
     * Not final, so it holds null until the static block below runs when the class is initialized.
     */
    public static String ZROP_TPLT_EMAILID;

    static {
        // Decided once, at class load; if isMSPLicense throws, class initialization fails with
        // ExceptionInInitializerError and the class is unusable.
        if (ServiceDeskUtil.isMSPLicense()) {
            ZROP_TPLT_EMAILID = "msp-users@vendor-mail.example";
        }else {
            ZROP_TPLT_EMAILID = "team-users@vendor-mail.example";
        }
    }

    public static final String DATABASE_SQL_QUERIES_XML_PATH = File.separator+"zreports"+File.separator+"uploadtool"+File.separator+"conf"+File.separator+"database_sql_queries.xml";
    public static final String UPLOAD_TOOL_COMMON_PARAMS_CONF_PATH = File.separator+"zreports"+File.separator+"uploadtool"+File.separator+"conf"+File.separator+"common_params.conf";
    public static final String CONFIG_RECORDS_TABLES_XML = File.separator+"zreports"+File.separator+"recorder"+File.separator+"conf"+File.separator+"ConfigRecordTables.xml";
    public static final String UPLOADTOOL_UPLOAD_STATUS_XML_PATH = File.separator+"zreports"+File.separator+"uploadtool"+File.separator+"uploadstatus"+File.separator+"uploadstatus.xml";
    /**
     * The Linux and Windows upload scripts share one bin directory and differ only in extension
     * (.sh versus .bat).
     */
    public static final String UPLOADTOOL_SCRIPT_FILE_PATH_LINUX = File.separator+"zreports"+File.separator+"uploadtool"+File.separator+"bin"+File.separator+"UploadFromDB.sh";
    public static final String UPLOADTOOL_SCRIPT_FILE_PATH_WINDOWS = File.separator+"zreports"+File.separator+"uploadtool"+File.separator+"bin"+File.separator+"UploadFromDB.bat";
    public static final String UPLOADTOOL_CONNECTION_PARAMS_PATH = File.separator+"zreports"+File.separator+"uploadtool"+File.separator+"conf"+File.separator+"database_connection_params.conf";


    public static final String ZRMEMODULE_COPY_PATH = File.separator+"zreports"+File.separator+"reference"+File.separator+"ZRMEModulesCopy.xml";
    /**
     * Temporary sibling of the modules copy file, in the same reference directory.
     */
    public static final String ZRMEMODULE_COPY_TEMP_PATH =  File.separator+"zreports"+File.separator+"reference"+File.separator+"ZRMEModulesCopy_temp.xml";
    public static final String ZRME_NEWMODULES_PATH =  File.separator+"zreports"+File.separator+"newmodules";
    public static final String ZRME_MIGRATION_PATH =  File.separator+"zreports"+File.separator+"migration";
    /**
     * The processed folders sit inside the newmodules and migration directories defined just
     * above.
     */
    public static final String ZRME_NEWCHANGES_PROCESSED_PATH =  File.separator+"zreports"+File.separator+"newmodules"+File.separator+"processed";
    public static final String ZRME_MIGRATION_PROCESSED_PATH =  File.separator+"zreports"+File.separator+"migration"+File.separator+"processed";
    public static final String ZRME_POPULATE_ALL_MODULES = "AllModules";

    /**
     * The OAuth URL values are paths starting with "/", with no host, so they are joined to a
     * server address elsewhere.
     */
    public static final String OAUTH_SUCCESS           =  "OAUTHSUCCESS";
    public static final String OAUTHAUTHURL            =  "OAUTH_AUTH_URL";
    public static final String OAUTHTOKENURL           =  "OAUTH_TOKEN_URL";
    public static final String OAUTHSCOPE              =  "OAUTH_SCOPE";
    public static final String OAUTHAUTHURL_VALUE      =  "/oauth/v2/auth";
    public static final String OAUTHTOKENURL_VALUE     = "/oauth/v2/token";
    public static final String OAUTHSCOPE_VALUE        = "ZohoAnalytics.fullaccess.all";
    public static final String CREDENTIALID            = "CredentialID";
    /**
     * Lowercase keys that ReportClientWrapper.getReportClient reads from the credentials JSON;
     * JSONObject keys are case-sensitive, so stored records must use exactly these spellings.
     */
    public static final String CLIENTID                = "clientid";
    public static final String CLIENTSECRET            = "clientsecret";
    public static final String REFRESHTOKEN            = "refreshtoken";
    
    /**
     * Servlet path with its module query parameter already attached, so callers append any further
     * parameters with "&".
     */
    public static final String ZROAUTHINITURI = "/servlet/OauthServlet?module=aainteg";

}
