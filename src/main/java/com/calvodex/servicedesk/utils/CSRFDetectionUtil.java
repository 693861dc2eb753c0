/*
 * Finds database writes made while serving an HTTP GET request, logs them, and can block them by
 * throwing before the write runs. A lazily created singleton loads two things at construction,
 * both from the conf directory and both held in static fields that every caller shares: a set of
 * lower-cased table names from CSRFTables.txt, and the properties in
 * csrfdetection-conf.properties. recordDBModification first checks a GlobalConfig flag that is
 * cached under GLOBALCONFIG. It then matches each modified table against the set, in whitelist or
 * blacklist mode, and reports each match together with the request it reads from MSPThreadLocal.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class CSRFDetectionUtil {

    /**
     * Created by getInstance, but the constructor is public, so every new instance reloads both
     * static fields.
     */
    private static CSRFDetectionUtil csrfdetection = null;
    private static Logger logger = Logger.getLogger(CSRFDetectionUtil.class.getName());
    /**
     * Null until loadTables runs, and recordDBModification reads it without a null check.
     */
    private static HashSet<String> interestedTables = null;
    /**
     * Keys read here are prePersistence, enable_whitelisting and printRequestParams; a missing key
     * behaves like "false".
     */
    public static Properties props = null;

    /**
     * The table set is loaded before the properties; constructing a second instance replaces both
     * static fields for all callers.
     */
    public CSRFDetectionUtil(){
        loadTables();
        props = readConfProps();
    }

    /**
     * Synchronized, so concurrent first calls build just one instance.
     */
    public static synchronized CSRFDetectionUtil getInstance() {
        if(csrfdetection==null) {
            csrfdetection = new CSRFDetectionUtil();
        }
        return csrfdetection;
    }

    /**
     * Copies the set into a list so the indexed loop of the list overload can walk it; a null set
     * becomes an empty list, which logs nothing.
     */
    public void recordDBModification(final Set<String> tables, final int operation, final boolean fromPersistence) throws DataAccessException{
        List tableList;
        if(tables!=null){
            tableList = new ArrayList<>(tables);
        } else {
            tableList = new ArrayList<>();
        }
        recordDBModification(tableList, operation, fromPersistence);
    }

    /**
     * The call is handled in one of two modes. Called after persistence, it is handled only when
     * prePersistence is not "true". Called before persistence, it is handled only when
     * prePersistence is "true" and the operation is 600, 601 or 602. For example, with
     * prePersistence=true a call from the after-persistence path does nothing, so each write is
     * examined once.
     */
    public void recordDBModification(final List tables, final int operation,final boolean fromPrePersistence) throws DataAccessException {
        if (isCSRFEnabled()) {
            boolean handle = false;
            // Boolean.valueOf of a missing key gives false.
            final Boolean isPrePersistenceEnabled = Boolean.valueOf(props.getProperty("prePersistence"));
            if (!fromPrePersistence && !isPrePersistenceEnabled) {
                handle = true;
            } else if (fromPrePersistence && isPrePersistenceEnabled) {
                // only add, update and delete operations are checked before persistence
                handle =  operation == 600 || operation == 601 || operation == 602;
            }
            if (handle) {
                // The request is taken from the thread-local map under "15"; a thread with no
                // request bound there skips all checks.
                HttpServletRequest mspReq = (HttpServletRequest) MSPThreadLocal.get().get("15");
                boolean isWhitelisted = "true".equals(props.getProperty("enable_whitelisting"));
                // Only GET requests are examined, and requests to /WSAction.do are excluded.
                if (tables != null && mspReq != null && !"/WSAction.do".equals(mspReq.getRequestURI()) && "GET".equals(mspReq.getMethod())) {
                    for (int i = 0; i < tables.size(); i++) {
                        String tableName = ((String) tables.get(i)).toLowerCase();
                        // In whitelist mode, listed tables are reported; otherwise listed tables
                        // are exempt and every other table is reported. Example: the set holds
                        // "workorder" and whitelisting is off; a write to "WorkOrder" is skipped,
                        // while a write to "Notes" is reported.
                        if ((isWhitelisted && interestedTables.contains(tableName)) || (!isWhitelisted && !interestedTables.contains(tableName))) {
                            if ("true".equals(props.getProperty("printRequestParams"))) {
                                logger.log(Level.INFO,"{0},{1},{2},{3},{4}",new Object[]{mspReq.getRequestURI(), mspReq.getMethod(), mspReq.getHeader("Origin"), tables, parameterMapToString(mspReq.getParameterMap())});
                            } else {
                                logger.log(Level.INFO,"{0},{1},{2},{3}",new Object[]{mspReq.getRequestURI(), mspReq.getMethod(), mspReq.getHeader("Origin"), tables});
                            }
                            // The exception is created here only so that its stack trace shows the
                            // call path of the offending write.
                            logger.log(Level.SEVERE,"Bread Crumb of CSRF violation",new Exception("Stack trace"));
                            // Only the pre-persistence mode blocks the write; it stops at the
                            // first matching table. The after-persistence mode keeps looping and
                            // logs once per matching table.
                            if(isPrePersistenceEnabled) {
                                HashMap map = MSPThreadLocal.get();
                                map.put("18", true);
                                MSPThreadLocal.set(map);
                                throw new DataAccessException("CSRF Vulnerability found. Restricting DB Modification");
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The defaults apply only when loading throws; a file that loads but lacks a key leaves that
     * key absent, which callers read as false.
     */
    public static synchronized Properties readConfProps(){
        logger.log(Level.INFO,"Reading Configuration for CSRF Detection");
        Properties properties = new Properties();
        FileInputStream fipStream = null;
        try {
            String filePath = new String(SDDataManager.getInstance().getConfDir()) + File.separator + "csrfdetection-conf.properties";
            fipStream = new FileInputStream(filePath);
            properties.load(fipStream);
        }catch(Exception ex){
            logger.log(Level.SEVERE,"Exception while loading configuration properties",ex);
            properties.put("prePersistence", "false");
            properties.put("printRequestParams", "false");
            properties.put("enable_whitelisting","false");
        }finally {
            try {
                if(fipStream!=null) {
                    fipStream.close();
                }
            }catch(IOException e) {
            }
        }
        return properties;
    }

    /**
     * Replaces the set before reading, so a missing file leaves it empty; in blacklist mode that
     * reports every table. An IOException partway through keeps the lines read so far.
     */
    public static synchronized void loadTables(){
        logger.log(Level.INFO,"Loading Interested Tables......");
        interestedTables = new HashSet<>();
        String path = new String(SDDataManager.getInstance().getConfDir()) + File.separator + "CSRFTables.txt";
        BufferedReader br = null;
        try{
            File file= new File(path);
            if(file.exists()){
                br = new BufferedReader(new FileReader(file));
                String tableName = br.readLine();
                while(tableName!=null){
                    // Lines are not trimmed, so trailing spaces stop an entry from matching.
                    if(!tableName.startsWith("#")) {
                        interestedTables.add(tableName.toLowerCase());
                    }
                    tableName = br.readLine();
                }
            }
        } catch(IOException ex){
            logger.log(Level.SEVERE, "Error reading file",ex);
        } finally{
            try {
                if(br!=null){
                    br.close();
                }
            } catch(IOException e){
            }
        }
    }

    /**
     * Turns each String[] parameter value into Arrays.toString text for logging; for example,
     * id=["1","2"] becomes "[1, 2]". Keys are cast to String and values to String[], as the
     * servlet parameter map supplies them.
     */
    public HashMap parameterMapToString(Map parameterMap){
        HashMap resultMap = new HashMap();
        Set keys = parameterMap.keySet();
        Iterator iterator = keys.iterator();
        String key = null;
        while(iterator.hasNext()){
            key = (String)iterator.next();
            String[] value = (String[])parameterMap.get(key);
            resultMap.put(key, Arrays.toString(value));
        }
        return resultMap;
    }

    /**
     * The flag comes from the cached GLOBALCONFIG object. If that object holds no value, the table
     * is queried and the cache entry is replaced with all its rows. Any exception gives false.
     */
    private boolean isCSRFEnabled() {
        String isEnabled = "false";
        DataObject dob = (DataObject) CacheUtil.getFromCache("GLOBALCONFIG");
        Criteria crit = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "EnableCSRFDetection", QueryConstants.EQUAL);
        Criteria fieldCriteria = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "isEnabled", QueryConstants.EQUAL);
        crit = crit.and(fieldCriteria);
        try {
            // A cache without a GlobalConfig object is treated like a missing value.
            isEnabled = dob == null ? null : (String) dob.getValue("GlobalConfig","PARAMVALUE",crit);
            if(isEnabled == null) {
                // Reloads the whole GlobalConfig table and caches it, so later calls find the
                // value in the cache.
                dob = DataAccess.get("GlobalConfig", (Criteria) null);
                ArrayList cacheTableNames = new ArrayList(1);
                cacheTableNames.add("GlobalConfig");
                CacheUtil.addToCache("GLOBALCONFIG", dob, cacheTableNames);
                Row row = dob.getRow("GlobalConfig", crit);
                if (row != null) {
                    String paramVal = (String) row.get("PARAMVALUE");
                    // Only the exact text "true" enables detection.
                    if ("true".equals(paramVal)) {
                        isEnabled = "true";
                    }
                }
            }
        }catch(Exception e){
            isEnabled = "false";
        }
        // A null value here, from a missing row, gives false.
        return Boolean.valueOf(isEnabled);
    }
}
