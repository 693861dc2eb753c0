/*
 * Keeps monthly usage counters for actions and sub actions, split into technician and requester
 * counts, in memory and writes them to the ActionsPerformed table. getInstance builds the single
 * instance and runs startup, which loads the action and sub-action name-to-id maps, loads or
 * zero-seeds the counter rows for the current year and month, and reads the enabled flag.
 * storeAction and storeActionPerformed then increment rows in the shared in-memory DataObject.
 * storeDataInDB writes them back and swaps in fresh zero rows when the month name changes, and
 * stopService runs that flush before stamping the newest ApplicationStatus row with a shut down
 * time. The reporting methods query counts for a year, and getParsedOperationsCount folds them
 * into twelve-slot monthly arrays; all state lives in static fields, so every setter changes what
 * every caller sees.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.query.util.SelectQueryUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The class StoreActionsUtil is the utility for storing the actions performed by the user for analysis.
 *
 */
public class StoreActionsUtil {

    //Key : OperationName, Value : Operation Id
    private static HashMap operationsMap = null;

    /**
     * Replaces the static action-name-to-id map; startup fills it from the ActionName table and
     * storeActionPerformed reads it to resolve action names.
     */
    public void setOperationsMap(HashMap hm) {
        operationsMap = hm;
    }

    public HashMap getOperationsMap() {
        return operationsMap;
    }

    //Key : Sub Operation Name, Value : ArrayList of two elements, [Sub Action Id, Action Id]
    private static HashMap subActionsMap = null;

    /**
     * Replaces the static sub-action map whose values are lists of [sub action id, action id];
     * storeActionPerformed reads index 0 and then index 1, so any map set here must keep that
     * layout.
     */
    public void setSubActionsMap(HashMap hm) {
        subActionsMap = hm;
    }

    public HashMap getSubActionsMap() {
        return subActionsMap;
    }

    //Dataobject for operations count for the current month.
    private static DataObject currentCountDO = null;

    //Setter for Data object of current operations count
    public void setCurrentOperationsCount(DataObject dobj) {
        // The DataObject stored here is the shared counter set that storeActionPerformed changes
        // in place and storeDataInDB persists; replacing it drops any increments held only in the
        // old object.
        currentCountDO = dobj;
    }

    //Getter to access Data object of current operations
    public DataObject getCurrentOperationsCount() {
        return currentCountDO;
    }

    /**
     * Volatile so the unlocked read in getInstance sees the instance only after startup has
     * finished filling the static fields.
     */
    private static volatile StoreActionsUtil storeActionsUtil = null;
    private static Logger logger = Logger.getLogger(StoreActionsUtil.class.getName());
    /**
     * Assigned only in startup; when false, storeActionPerformed and storeDataInDB do nothing, and
     * later changes to the global config are not picked up.
     */
    private static boolean actionsLoggingEnabled = false;

    /**
     * Private so that instances come only from getInstance, which always runs startup on a new
     * instance before publishing it.
     */
    private StoreActionsUtil() throws Exception {

    }

    /**
     * Monitor for the slow path of getInstance, separate from the instance monitor that the
     * synchronized methods use.
     */
    private static Object instanceLock = new Object();

    /**
     * Initially the operationsMap will be loaded as part of startup.
     *
     * @throws Exception
     */
    public static StoreActionsUtil getInstance()
            throws Exception {
        // Double-checked locking: the outer test avoids locking once the instance is built, and
        // the inner test stops two racing threads from both running startup.
        if (storeActionsUtil == null) {
            synchronized (instanceLock) {
                if (storeActionsUtil == null) {
                    StoreActionsUtil sau = new StoreActionsUtil();
                    // Startup runs on a local before the field is assigned, so if it throws, the
                    // field stays null and the next call tries again.
                    sau.startup();
                    storeActionsUtil = sau;
                }
            }
        }
        return storeActionsUtil;
    }

    /**
     * Loads the state once: both name maps, the counter rows for the present year and month
     * (seeding zero rows into the database if none exist), and then the flag; the counter rows are
     * loaded even when logging turns out to be disabled.
     */
    private void startup()
            throws Exception {
        HashMap hm = getOperationsList();
        setOperationsMap(hm);

        HashMap subHm = getSubActionsList();
        setSubActionsMap(subHm);

        int year = getYear();
        String month = getMonth();
        DataObject dobj = loadOperationCountFromDB(year, month);
        setCurrentOperationsCount(dobj);

        actionsLoggingEnabled = checkActionLoggingEnabled();
        logger.log(Level.INFO, "Actions logging enabled : " + actionsLoggingEnabled);
    }

    /* Return the current year */
    public int getYear() {
        GregorianCalendar calendar = new GregorianCalendar();
        return calendar.get(Calendar.YEAR);
    }

    /* Return the current Month */
    public String getMonth() {
        // Calendar.MONTH is zero-based, with January as 0, which is the index that getMonth(int)
        // expects.
        GregorianCalendar calendar = new GregorianCalendar();
        int monthInt = calendar.get(Calendar.MONTH);
        return getMonth(monthInt);
    }

    /* Convert the month int value to its string representation */
    public String getMonth(int monthInt) {
        // Any value outside 0 to 11 matches no case and returns this default, e.g. 12 yields
        // "January".
        String month = "January";

        switch (monthInt) {
            case 0:
                month = "January";
                break;
            case 1:
                month = "February";
                break;
            case 2:
                month = "March";
                break;
            case 3:
                month = "April";
                break;
            case 4:
                month = "May";
                break;
            case 5:
                month = "June";
                break;
            case 6:
                month = "July";
                break;
            case 7:
                month = "August";
                break;
            case 8:
                month = "September";
                break;
            case 9:
                month = "October";
                break;
            case 10:
                month = "November";
                break;
            case 11:
                month = "December";
                break;
        }

        return month;
    }

    /* Load the available operations from the database */
    private DataObject getOperations()
            throws Exception {
        String table = "ActionName";
        Criteria c = null;
        // A null Criteria fetches every row of ActionName through ResourcesUtil.
        return ResourcesUtil.getInstance().get(table, c);
    }

    /* Parse the operation data objects and return the hash map of operations */
    private HashMap loadOperations()
            throws Exception {
        DataObject dobj = getOperations();
        // Each row maps ACTIONNAME to UID; a repeated name keeps the id of the last row read.
        Iterator iter = dobj.getRows("ActionName");

        HashMap hm = new HashMap();

        while (iter.hasNext()) {
            Row row = (Row) iter.next();
            String operationName = (String) row.get("ACTIONNAME");
            Long operationId = (Long) row.get("UID");
            hm.put(operationName, operationId);
        }

        return hm;
    }

    /*
     * Return the list of operations available in the database. The list includes operation name and its corresponding operation id
     */
    public HashMap getOperationsList()
            throws Exception {
        // Builds a new map from the database on each call instead of returning the cached
        // operationsMap.
        return loadOperations();
    }

    /* Returns the sub actions list available in the DB.
     * Returns hash map with the key as subaction name and the corresponding value as an arraylist of two elements - sub action id and associated action id
     */
    public HashMap getSubActionsList()
            throws Exception {
        return loadSubActions();
    }

    /* Load the available sub actions details in a hashmap and return it.
     * Returns hash map with the key as subaction name and the corresponding value as an arraylist of two elements - sub action id and associated action id
     */
    public HashMap loadSubActions()
            throws Exception {
        DataObject dobj = getSubActions();
        HashMap hm = new HashMap();

        // An empty result returns an empty map, so storeActionPerformed then resolves every call
        // through the action-name map.
        if (!dobj.isEmpty()) {
            Iterator iter = dobj.getRows("SubActionName");

            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Long subActionId = (Long) row.get("UID");
                Long actionId = (Long) row.get("ACTIONID");
                String subActionName = (String) row.get("SUBACTIONNAME");
                // Index 0 holds the sub action UID and index 1 its parent ACTIONID; a repeated sub
                // action name keeps the last row's pair.
                ArrayList al = new ArrayList();
                al.add(subActionId);
                al.add(actionId);
                hm.put(subActionName, al);
            }
        }

        return hm;
    }

    /* Load the sub actions from the database */
    public DataObject getSubActions()
            throws Exception {
        Criteria c = null;
        // Unlike getOperations, this read goes through DataAccessUtil rather than ResourcesUtil.
        return DataAccessUtil.getInstance().get("SubActionName", c);
    }

    /* Add all the operations available in the system in the db with 0 operations performed by users.
     * This will make it easy to perform the counting of operations performed.
     */
    public DataObject addOperationsCountAsZero(int year, String month)
            throws Exception {
        // Builds one ActionsPerformed row with both counts zero for each joined action and sub
        // action pair, inserts them, and returns the stored DataObject, which callers use as the
        // current counter set.
        DataObject countDO = ResourcesUtil.getInstance().constructDataObject();
        String tableName1 = "ActionName";
        String tableName2 = "SubActionName";
        SelectQuery sq = new SelectQueryImpl(new Table(tableName1));
        sq.addSelectColumn(Column.getColumn("ActionName", "UID"));
        sq.addSelectColumn(Column.getColumn("SubActionName", "UID"));

        String[] column1 = new String[]{"UID"};
        String[] column2 = new String[]{"ACTIONID"};
        Join j1 = new Join(tableName1, tableName2, column1, column2, 1);
        sq.addJoin(j1);
        Range range = new Range(1, 0);
        sq.setRange(range);

        logger.log(Level.FINE, "Select query for action and subaction : {0}", sq);

        CVTableModel model = SelectQueryUtil.getInstance().getTableModel(sq);

        logger.log(Level.FINE, "Model for action and subaction : {0}", model);

        // A null or empty model still reaches the add call below, with no rows in countDO.
        if (model != null) {

            int rowCount = model.getRowCount();
            logger.log(Level.INFO, "Total rows in model : {0}", rowCount);

            if (rowCount > 0) {

                for (int j = 0; j < rowCount; j++) {
                    // The two select columns fix the model indexes: column 0 is ActionName.UID and
                    // column 1 is SubActionName.UID.
                    Long actionId = (Long) model.getValueAt(j, 0);
                    Long subActionId = (Long) model.getValueAt(j, 1);

                    Row countRow = new Row("ActionsPerformed");
                    countRow.set("YEAR", year);
                    countRow.set("MONTH", month);
                    countRow.set("ACTIONID", actionId);
                    countRow.set("SUBACTIONID", subActionId);

                    //Initially setting the value of the count as 0.
                    countRow.set("TECHCOUNT", new Long(0));
                    countRow.set("REQUESTERCOUNT", new Long(0));
                    countDO.addRow(countRow);
                }
            }
        }
        // The object returned by add replaces the local one, so callers get the stored result
        // rather than the object built here.
        countDO = ResourcesUtil.getInstance().add(countDO);
        return countDO;
    }

    /* Load the data for the given year and month from the database. If no data exists, zero counts are added for all operations */
    public DataObject loadOperationCountFromDB(int year, String month)
            throws Exception {
        // Existing rows are found by year and by month name, the same names that getMonth
        // produces, e.g. "March".
        Criteria c1 = new Criteria(Column.getColumn("ActionsPerformed", "YEAR"), year, QueryConstants.EQUAL);
        Criteria c2 = new Criteria(Column.getColumn("ActionsPerformed", "MONTH"), month, 2);
        c1 = c1.and(c2);
        DataObject dobj = ResourcesUtil.getInstance().get("ActionsPerformed", c1);

        if (!dobj.isEmpty()) {
            logger.log(Level.FINE, "Dataobject existing value : {0}", dobj);
        } else {
            logger.log(Level.INFO, "No data availabe in the database..  Need to populate the value");
            // Seeding persists the zero rows, so a later load for the same year and month finds
            // them and does not seed again.
            dobj = addOperationsCountAsZero(year, month);
        }

        return dobj;

    }

    /* Update the database with the existing operation count */
    public void storeDataInDB()
            throws Exception {
        if (actionsLoggingEnabled) {
            logger.log(Level.INFO, "Going to store operations performed count in DB");
            int year = getYear();
            String month = getMonth();
            DataObject countDO = getCurrentOperationsCount();
            // Only the first ActionsPerformed row is read to learn which month the in-memory
            // counters belong to; all rows in the set come from the same load or seed, so they
            // share that month.
            Row row = countDO.getRow("ActionsPerformed");
            Integer existingYear = (Integer) row.get("YEAR");
            String existingMonth = (String) row.get("MONTH");
            // Rollover is decided by the month name alone, compared without regard to case;
            // existingYear is only logged. Example: counters for "March" that are flushed in April
            // are saved under March, and fresh zero rows for April replace them in memory.
            if (!month.equalsIgnoreCase(existingMonth)) {
                // month changed.
                logger.log(Level.INFO, "Existing year : " + existingYear + ", existing month : " + existingMonth + ".  Year : " + year + ", month : " + month);
                logger.log(Level.INFO, "Existing data is to be stored and new data is going to be created for actions count in db..");
                // The old month is saved before the swap so that its last increments reach the
                // database; the object returned by this update is not kept.
                ResourcesUtil.getInstance().update(countDO);
                countDO = addOperationsCountAsZero(year, month);
            } else {
                // Same month: the object returned by update becomes the current set.
                countDO = ResourcesUtil.getInstance().update(countDO);
            }
            setCurrentOperationsCount(countDO);
        } else {
            logger.log(Level.INFO, "Actions logging is not enabled.  Hence not storing actions in database.");
        }
    }

    /* Check whether actions logging is enabled in the global config */
    public boolean checkActionLoggingEnabled()
            throws Exception {
        boolean isEnabled = false;
        // Reads the cached global config rather than running a query, so the result reflects what
        // the cache holds at startup.
        DataObject globalDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        String category = "StoreAction";
        String parameter = "StoreActionsPerformed";
        Criteria globalCriteria1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, 2, false);
        Criteria globalCriteria2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, 2, false);
        globalCriteria1 = globalCriteria1.and(globalCriteria2);
        Row globalRow = globalDO.getRow("GlobalConfig", globalCriteria1);

        if (globalRow != null) {
            String actionLoggingEnabledStr = (String) globalRow.get("PARAMVALUE");
            // Only a PARAMVALUE of "true", in any case, enables logging; a missing row, a null
            // value or any other text leaves it disabled.
            if ("true".equalsIgnoreCase(actionLoggingEnabledStr)) {
                isEnabled = true;
            }
        }
        return isEnabled;
    }

    public void storeAction(String actionName, String subActionName, int userType) {
        try {
            // Wraps storeActionPerformed so that callers never receive its exceptions; on failure
            // the action names are logged and the count is left unchanged.
            storeActionPerformed(actionName, subActionName, userType);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception when storing action data : {0} : {1}", new Object[]{actionName, subActionName});
        }
    }

    /* Store the given action in the current operations count */
    public synchronized void storeActionPerformed(String actionName, String subActionName, int userType)
            throws Exception {

        // The method is synchronized on the single instance, so concurrent increments on the
        // shared DataObject do not interleave; the whole body is skipped when logging is disabled,
        // and nothing happens when both names are null.
        if (actionsLoggingEnabled) {
            HashMap hm = getOperationsMap();
            HashMap subHm = getSubActionsMap();
            Long actionId = null;
            Long subActionId = null;

            //Find the action and sub action ids of the given action names
            if ((actionName != null) || (subActionName != null)) {
                // A known sub action name supplies both ids, and its parent action id is used even
                // if actionName names another action; an unknown sub action name falls back to
                // actionName alone and leaves subActionId null.
                if (subActionName != null) {
                    ArrayList al = (ArrayList) subHm.get(subActionName);
                    if ((al != null) && (al.size() > 0)) {
                        subActionId = (Long) al.get(0);
                        actionId = (Long) al.get(1);
                    } else {
                        actionId = (Long) hm.get(actionName);
                    }
                } else {

                    actionId = (Long) hm.get(actionName);
                }

                // A name found in neither map leaves actionId null, and the call only logs an
                // error.
                if (actionId != null) {
                    //Check if the record for the given action id and sub action id exists
                    DataObject currentCountDO = getCurrentOperationsCount();
                    Criteria c = new Criteria(Column.getColumn("ActionsPerformed", "ACTIONID"), actionId, QueryConstants.EQUAL);
                    // With no sub action id the criteria match on ACTIONID alone, so a row for
                    // that action with any SUBACTIONID can match.
                    if (subActionId != null) {
                        Criteria c1 = new Criteria(Column.getColumn("ActionsPerformed", "SUBACTIONID"), subActionId, QueryConstants.EQUAL);
                        c = c.and(c1);
                    }
                    Row row = currentCountDO.getRow("ActionsPerformed", c);
                    // A row is created here only when no seeded row matches, e.g. for an action
                    // added to the tables after this month's zero rows were inserted.
                    if (row == null) {
                        //Record doesn't exist.  Add new one
                        row = new Row("ActionsPerformed");
                        row.set("ACTIONID", actionId);
                        row.set("SUBACTIONID", subActionId);
                        row.set("YEAR", getYear());
                        row.set("MONTH", getMonth());
                        // userType 1 : technician, 2 : requester
                        if (userType == 1) {
                            row.set("TECHCOUNT", new Long(1));
                            row.set("REQUESTERCOUNT", new Long(0));
                        } else if (userType == 2) {
                            row.set("TECHCOUNT", new Long(0));
                            row.set("REQUESTERCOUNT", new Long(1));
                        }
                        currentCountDO.addRow(row);
                    } else {
                        Long techCount, reqCount;
                        // Adds one to the column for the user type, e.g. a TECHCOUNT of 4 becomes
                        // 5 for userType 1; any other userType leaves the row as it was before
                        // updateRow.
                        if (userType == 1) {
                            techCount = (Long) row.get("TECHCOUNT");
                            techCount = techCount + 1;
                            row.set("TECHCOUNT", techCount);
                        } else if (userType == 2) {
                            reqCount = (Long) row.get("REQUESTERCOUNT");
                            reqCount = reqCount + 1;
                            row.set("REQUESTERCOUNT", reqCount);
                        }
                        currentCountDO.updateRow(row);
                    }
                    // Changes stay in memory only until storeDataInDB or stopService writes them.
                    setCurrentOperationsCount(currentCountDO);
                } else {
                    logger.log(Level.SEVERE, "Operation Id is not present in the system for the operationName : " + actionName);
                }
            }
        }
    }

    /*Return the action count for the given year and action id */
    public CVTableModel getActionsCount(int year, Long actionId)
            throws Exception {
        String tableName1 = "ActionsPerformed";
        String tableName2 = "ActionName";
        String tableName3 = "SubActionName";

        SelectQuery sq = new SelectQueryImpl(new Table(tableName1));
        Range range = new Range(1, 0);
        sq.setRange(range);

        String[] columnStr1 = new String[]{"ACTIONID"};
        String[] columnStr2 = new String[]{"UID"};

        Join j1 = new Join(tableName1, tableName2, columnStr1, columnStr2, 2);
        sq.addJoin(j1);

        String[] columnStr3 = new String[]{"SUBACTIONID"};
        String[] columnStr4 = new String[]{"UID"};

        Join j2 = new Join(tableName1, tableName3, columnStr3, columnStr4, 1);
        sq.addJoin(j2);

        // The select order fixes the model's column indexes: 0 ACTIONID, 1 ACTIONNAME, 2
        // SUBACTIONNAME, 3 MONTH, 4 TECHCOUNT, 5 REQUESTERCOUNT, giving one row for each stored
        // month and sub action row of the given action and year.
        Column column0 = Column.getColumn(tableName1, "ACTIONID");
        sq.addSelectColumn(column0);

        Column column1 = Column.getColumn(tableName2, "ACTIONNAME");
        sq.addSelectColumn(column1);

        Column column2 = Column.getColumn(tableName3, "SUBACTIONNAME");
        sq.addSelectColumn(column2);

        Column column3 = Column.getColumn(tableName1, "MONTH");
        sq.addSelectColumn(column3);

        Column column4 = Column.getColumn(tableName1, "TECHCOUNT");
        sq.addSelectColumn(column4);

        Column column5 = Column.getColumn(tableName1, "REQUESTERCOUNT");
        sq.addSelectColumn(column5);

        Criteria criteria = new Criteria(Column.getColumn(tableName1, "YEAR"), year, QueryConstants.EQUAL);
        Criteria criteria2 = new Criteria(Column.getColumn(tableName1, "ACTIONID"), actionId, QueryConstants.EQUAL);
        criteria = criteria.and(criteria2);
        sq.setCriteria(criteria);

        logger.log(Level.FINE, "SelectQuery : " + sq);

        CVTableModel model = SelectQueryUtil.getInstance().getTableModel(sq);

        logger.log(Level.FINE, "CV Table Model : " + model);
        return model;
    }

    /*Return the action count per action and month for the given year and module */
    public CVTableModel getActionsCount(int year, String module, String userType)
            throws Exception {
        String tableName1 = "ActionsPerformed";
        String tableName2 = "ActionName";

        SelectQuery sq = new SelectQueryImpl(new Table(tableName1));
        Range range = new Range(1, 0);
        sq.setRange(range);

        String[] columnStr1 = new String[]{"ACTIONID"};
        String[] columnStr2 = new String[]{"UID"};

        Join j1 = new Join(tableName1, tableName2, columnStr1, columnStr2, 2);
        sq.addJoin(j1);

        // The columns are ACTIONNAME, MONTH, the sum of TECHCOUNT, the sum of REQUESTERCOUNT and
        // the maximum ACTIONID, so indexes 0 to 3 line up with what getParsedOperationsCount
        // reads.
        Column column1 = Column.getColumn(tableName2, "ACTIONNAME");
        sq.addSelectColumn(column1);

        Column column0 = Column.getColumn(tableName1, "MONTH");
        sq.addSelectColumn(column0);

        Column column2 = Column.getColumn(tableName1, "TECHCOUNT");
        column2 = column2.summation();
        sq.addSelectColumn(column2);

        Column column3 = Column.getColumn(tableName1, "REQUESTERCOUNT");
        column3 = column3.summation();
        sq.addSelectColumn(column3);

        Column column4 = Column.getColumn(tableName1, "ACTIONID");
        // ACTIONID is not in the group by, so it is selected through an aggregate.
        column4 = column4.maximum();
        sq.addSelectColumn(column4);

        ArrayList list = new ArrayList(3);
        list.add(Column.getColumn(tableName2, "ACTIONNAME"));
        list.add(Column.getColumn(tableName1, "MONTH"));

        // Grouping by action name and month merges all sub action rows of an action into one row
        // per month, e.g. rows with TECHCOUNT 2 and 3 for "March" become one row with 5.
        GroupByClause gbc = new GroupByClause(list);
        sq.setGroupByClause(gbc);

        Criteria criteria = new Criteria(Column.getColumn(tableName1, "YEAR"), year, QueryConstants.EQUAL);
        // A null module or "All", in any case, skips the module filter, so every module is
        // counted.
        if ((module != null) && (!"All".equalsIgnoreCase(module))) {
            Criteria criteria2 = new Criteria(Column.getColumn(tableName2, "MODULE"), module, 2, false);
            criteria = criteria.and(criteria2);
        }
        sq.setCriteria(criteria);

        logger.log(Level.FINE, "SelectQuery : {0}", sq);

        CVTableModel model = SelectQueryUtil.getInstance().getTableModel(sq);

        logger.log(Level.FINE, "CV Table Model : {0}", model);
        return model;
    }

    /* Parse the CVTableModel into the hash map for easy processing and return the hash map */
    public HashMap getParsedOperationsCount(CVTableModel model, String userType)
            throws Exception {
        // LinkedHashMap keeps operations in the order in which they first appear in the model.
        HashMap hm = new LinkedHashMap();
        Long[] value = null;

        if (model != null) {
            int rowCount = model.getRowCount();
            logger.log(Level.INFO, "Total rows in model : {0}", rowCount);
            if (rowCount > 0) {
                for (int j = 0; j < rowCount; j++) {
                    String operation = (String) model.getValueAt(j, 0);
                    String month = (String) model.getValueAt(j, 1);
                    Long techCount = (Long) model.getValueAt(j, 2);
                    Long reqCount = (Long) model.getValueAt(j, 3);

                    // Example: a techCount of 3 and a reqCount of 2 give 5, which becomes 3 for
                    // "Technician" or 2 for "Requester"; a null or any other userType keeps 5.
                    Long totalCount = techCount + reqCount;

                    if (userType != null) {
                        if ("Technician".equalsIgnoreCase(userType)) {
                            totalCount = techCount;
                        } else if ("Requester".equalsIgnoreCase(userType)) {
                            totalCount = reqCount;
                        }
                    }
                    logger.log(Level.INFO, "Operation Name : " + operation + ", Month : " + month + ", Tech Count : " + techCount + ", Req Count : " + reqCount + ", Total count : " + totalCount);

                    value = (Long[]) hm.get(operation);

                    if (value == null) {
                        // Twelve slots, one for each month index from getMonthInt; a month with no
                        // row stays null rather than zero.
                        value = new Long[12];

                        hm.put(operation, value);
                    }
                    int monthInt = getMonthInt(month);
                    logger.log(Level.INFO, "Month : " + month + ", monthInt : " + monthInt);

                    // A second row for the same operation and month overwrites the earlier value;
                    // the grouped query returns each pair once.
                    value[monthInt] = totalCount;
                }
            }
        }

        logger.log(Level.FINE, "Hash map with count : " + hm);

        return hm;

    }

    private static HashMap monthMap = null;

    /* Get the month index value in terms of int */
    public synchronized int getMonthInt(String month) {
        // Lowercasing makes the lookup ignore case, e.g. "MARCH" gives 2, the reverse of
        // getMonth(int).
        int monthInt = 0;
        if (month != null) {
            month = month.toLowerCase();
        }

        // The map is built on the first call; because the method is synchronized, two threads
        // cannot both see null and build it at the same time.
        if (monthMap == null) {
            monthMap = new HashMap();
            monthMap.put("january", new Integer(0));
            monthMap.put("february", new Integer(1));
            monthMap.put("march", new Integer(2));
            monthMap.put("april", new Integer(3));
            monthMap.put("may", new Integer(4));
            monthMap.put("june", new Integer(5));
            monthMap.put("july", new Integer(6));
            monthMap.put("august", new Integer(7));
            monthMap.put("september", new Integer(8));
            monthMap.put("october", new Integer(9));
            monthMap.put("november", new Integer(10));
            monthMap.put("december", new Integer(11));
        }
        Integer monthInteger = (Integer) monthMap.get(month);
        // A null month, or a name outside the twelve keys, gets null from the map, and unboxing it
        // throws NullPointerException.
        monthInt = monthInteger;

        return monthInt;
    }

    /* Called to record the start up time of the application */
    public void startService()
            throws Exception {
        logger.log(Level.INFO, "Start service invoked");
        // Each start inserts a new ApplicationStatus row holding only the start time;
        // setServerShutdown later fills SHUTDOWNTIME on the row with the highest UID.
        Row row = new Row("ApplicationStatus");
        row.set("STARTUPTIME", System.currentTimeMillis());
        DataObject dobj = ResourcesUtil.getInstance().constructDataObject();
        dobj.addRow(row);
        ResourcesUtil.getInstance().add(dobj);
    }

    /* Called when the server is being shut down */
    public void stopService()
            throws Exception {
        logger.log(Level.INFO, "Server shut down is invoked.  Need to store the existing data in db and add server shut down entry in db.");
        // Counters are flushed before the shut down stamp; the flush is skipped when logging is
        // disabled, but the stamp is still written.
        storeDataInDB();
        setServerShutdown();
    }

    /* Set the shut down time of the latest application status entry as the current time */
    public void setServerShutdown()
            throws Exception {
        SelectQuery sq = new SelectQueryImpl(Table.getTable("ApplicationStatus"));
        sq.addSelectColumn(Column.getColumn("ApplicationStatus", "*"));
        // Sorting on UID with the ascending flag false, together with the range below, selects the
        // entry with the highest UID.
        SortColumn sc = new SortColumn(Column.getColumn("ApplicationStatus", "UID"), false);
        sq.addSortColumn(sc);
        Range range = new Range(0, 1);
        sq.setRange(range);
        logger.log(Level.FINE, "SelectQuery : {0}", sq);

        DataObject dobj = ResourcesUtil.getInstance().get(sq);

        if (!dobj.isEmpty()) {
            Row row = dobj.getRow("ApplicationStatus");
            logger.log(Level.FINE, "Row : {0}", row);
            // A row that already has a shut down time is left alone, so a second stop call keeps
            // the first time.
            if (row.get("SHUTDOWNTIME") == null) {
                row.set("SHUTDOWNTIME", System.currentTimeMillis());
                dobj.updateRow(row);
                ResourcesUtil.getInstance().update(dobj);
            }
        } else {
            logger.log(Level.INFO, "No data is available for Server start up and hence shut down entry is not added");
        }
    }
}
