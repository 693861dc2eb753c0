/*
 * Builds the JSON that dashboard widgets render as charts, using widget definitions held in the
 * WidgetDefinition, GraphType and WidgetProperties tables. getInstance hands out one shared
 * instance: this class in asset builds, otherwise an instance loaded by class name. getJSONData
 * reads the widget id from the request and resolves the widget's name, graph type and module
 * through lookup helpers. Those helpers share one cached joined DataObject under
 * "WIDGET_GRAPH_TYPE". It then fetches the chart data map, adds whether the chart may link into
 * list views, and passes the map to the chart builder chosen by graph type. Other helpers read
 * widget properties, pad per-day counts with zeros, pick a start view from permissions and build
 * widget descriptor JSON with a time-period filter.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.customview.CustomViewManager;
import com.adventnet.customview.CustomViewRequest;
import com.adventnet.customview.ViewData;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.util.QueryUtil;
import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.dashboard.query.util.DashBoardQueryUtil;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Besides the shared instance, instances hold two lazily built lookups (valid graph types and
 * graph type groups) that live as long as the instance.
 */
public class DashBoardUtil {

    /**
     * Set on the first getInstance call and reused after; it may hold the reflectively loaded
     * instance rather than a plain DashBoardUtil.
     */
    private static DashBoardUtil dbUtil = null;

    private static Logger logger = Logger.getLogger(DashBoardUtil.class.getName());

    /**
     * Asset builds get a plain instance. Other builds call the static no-argument getInstance of
     * HdDashBoardUtil, whose result must cast to DashBoardUtil. Any failure there, such as the
     * class being absent or the cast failing, falls back to a plain instance.
     */
    public static DashBoardUtil getInstance() throws Exception {
        try {
            if (dbUtil == null) {
                if (ServiceDeskUtil.getInstance().isAssetBuild()) {
                    dbUtil = new DashBoardUtil();
                } else {
                    Class dbUtilClass = Class.forName("com.calvodex.servicedesk.dashboard.util.HdDashBoardUtil");
                    // A null parameter-type array looks up the no-argument method, and invoking it
                    // on a null target works because the method is static.
                    Method getInstance = dbUtilClass.getMethod("getInstance", null);
                    dbUtil = (DashBoardUtil) getInstance.invoke(null, null);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // After a failure the plain instance is kept in the field, so later calls return it
            // without retrying the reflective load.
            dbUtil = new DashBoardUtil();
        }
        return dbUtil;
    }

    /**
     * The widget id comes from the request parameter, then the request attribute, and finally
     * defaults to "1". The result is the chart JSON as a string, with a "displayText" entry added.
     * Along the way it sets the widgetName, graphType and widgetDisplayName request attributes.
     */
    public String getJSONData(HttpServletRequest request) throws Exception {
        JSONObject chartJson = null;
        String displayText = "";
        String widgetId = request.getParameter("widgetId");
        widgetId = widgetId == null ? (String) request.getAttribute("widgetId") : widgetId;
        if (widgetId == null) {
            widgetId = "1";
        }
        // The name is resolved first because it drives the enum lookup for the user preference and
        // the per-widget colour and URL choices below.
        String widgetName = getWidgetName(widgetId);
        request.setAttribute("widgetName", widgetName);
        // Besides returning the configured type, this call stores the localized widgetDisplayName
        // in the request.
        String widgetGraphType = getWidgetGraphType(widgetId, request);
        DashBoardWidgetDetailsEnum widgetEnum = ManagerialDashBoardUtil.getInstance().getWidgetEnumOfReport(widgetName);
        // A stored graph type preference is read only when the widget name maps to a widget enum;
        // otherwise there is no preference.
        String userPrefGraphtype = widgetEnum != null ? ServiceDeskUtil.getInstance().getUserPreference(request, widgetEnum.getGraphTypePreferenceName()) : null;
        // The user's preferred type wins only if it exists in the GraphType table and falls in the
        // same group as the configured type. For example, configured Pie2DFusionChart with
        // preference Doughnut2D (both group1) yields Doughnut2D, while preference MSLineChart
        // (group2) falls back to Pie2DFusionChart. The JSON below is still built from the
        // configured type.
        request.setAttribute("graphType", isValidGraphType(userPrefGraphtype) && isSameGraphTypeGroup(userPrefGraphtype,widgetGraphType) ? userPrefGraphtype : widgetGraphType);
        
        Map chartDataMap = null;
        
        // Multi-series column charts use their own data method, and the size of the
        // "MSColumn3DDataProperties" map in its result is published as the series count.
        if ((widgetGraphType != null) && ("MSColumn3D".equals(widgetGraphType))) {
            chartDataMap = getMSColumn3DChartData(request, widgetId);
            int columnCnt = ((Map) chartDataMap.get("MSColumn3DDataProperties")).size();
            request.setAttribute("MSColumn3DCount", columnCnt);
        } else {
            chartDataMap = getChartData(request, widgetId);
        }

        if (widgetGraphType != null) {

            // A module set as a request attribute takes precedence over the module stored for the
            // widget.
            String module = (String) request.getAttribute("widgetModule");
            if (module == null) {
                module = getWidgetModule(widgetId);
            }

            SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
            AeSdpBridgeInterface sdpBridge = null;
            // The bridge is created only in service desk builds. Without it, Project widgets link
            // only for users in the SDAdmin role.
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            }
            // Linking is allowed for SDAdmin, or when the user holds the view permission matching
            // the widget's module; every other module gets false unless the user is SDAdmin.
            boolean linkingDataReq = (request.isUserInRole("SDAdmin") || ("Project".equals(module) && sdpBridge != null && sdpBridge.isUserAllowedToViewProjectsTab()) || ("Request".equals(module) && sdpAuthUtil.isUserPermitted(request, "ViewRequests")) || ("Change".equals(module) && sdpAuthUtil.isUserPermitted(request, "ViewChanges")) || ("Problem".equals(module) && sdpAuthUtil.isUserPermitted(request, "ViewProblems")));

            chartDataMap.put("linkingDataReq", linkingDataReq);

            if ("AngularFusionChart".equals(widgetGraphType)) {

                chartJson = ConstructFusionChart.getInstance().constructAngularChartJSON(chartDataMap);
                displayText = getAngularDisplayMessage(request, widgetName, chartDataMap);
            } else if ("Pie2DFusionChart".equals(widgetGraphType) || "Pie3DFusionChart".equals(widgetGraphType)) {
                chartJson = ConstructFusionChart.getInstance().constructPie2DChartJSON(chartDataMap);
            } else if ("StackedBar3DFusionChart".equals(widgetGraphType) || "MSLineChart".equals(widgetGraphType)) {

                // These are the defaults for request-count bars: a fixed colour and a request list
                // URL whose day parameter is left empty.
                String columnColor = "86db4c";
                String url = "/WOListView.do?viewName=All_Requests&globalViewName=Requests&fromModule=Dashboard&requestViewChanged=true&day=";
                // The closed-requests widget gets no fixed colour and points at the
                // completed-requests view instead.
                if (widgetName != null && "RequestsClosedInLastXDays".equals(widgetName)) {
                    columnColor = "";
                    url = "/WOListView.do?viewName=All_Completed&globalViewName=Requests&fromModule=Dashboard&requestViewChanged=true&day=";
                }
                // Each of the named widgets below gets its own colour and the "sanitized" flag,
                // and none of them receives the request list URL. CSAT_Tech instead gets the
                // survey report URL, marked constant through "constantUrl".
                if (widgetName.equals("CSAT_Tech")) {
                    columnColor = "00B9C9";
                    chartDataMap.put("sanitized", "sanitized");
                    chartDataMap.put("url", "/SetUpWizard.do?forwardTo=surveyreports");
                    chartDataMap.put("constantUrl","true");
                } else if (widgetName.equals("Revenue") || widgetName.equals("WorklogCost")) {
                    columnColor = "00B9C9";
                    chartDataMap.put("sanitized", "sanitized");
                }else if (widgetName.equals("TopServices_TimeSpent")) {
                    columnColor = "00B9C9";
                    chartDataMap.put("sanitized", "sanitized");
                }else if (widgetName.equals("TopTech_TimeSpent")) {
                    columnColor = "e87f7f";
                    chartDataMap.put("sanitized", "sanitized");
                } else if (widgetName.equals("Contract_Revenue")) {
                    columnColor = "00B9C9";
                    chartDataMap.put("sanitized", "sanitized");
                } else {
                	// Only widgets outside the named list get the request list URL.
                	chartDataMap.put("url", url);
                }
                chartDataMap.put("columnColor", columnColor);
                chartJson = ConstructFusionChart.getInstance().constructStacked3DBarChartJSON(chartDataMap);
            } else if ("MSColumn3D".equals(widgetGraphType)) {
                 chartJson = ConstructFusionChart.getInstance().constructMSColumn3DChartJSON(chartDataMap,request);
            } else if ("Column3D".equals(widgetGraphType)) {
                chartJson = ConstructFusionChart.getInstance().constructColumn3DChartJSON(chartDataMap,request);
            } else if ("Doughnut2D".equals(widgetGraphType)) {
                chartJson = ConstructFusionChart.getInstance().constructDoughnut2DChartJSON(chartDataMap);
            }
        }
        // Only the angular branch sets displayText; in this class getAngularDisplayMessage returns
        // an empty string, so the entry is normally "".
        chartJson.put("displayText", displayText);
        return chartJson.toString();
    }

    /**
     * The returned value is the TYPE string of the widget's graph type, or null when the cached
     * data is empty. On a hit it also stores the localized display name in the request.
     */
    public String getWidgetGraphType(String widgetId, HttpServletRequest request) throws Exception {
        String widgetGraphType = null;
        String widgetDisplayName = null;
        String widgetName = null;
        SDResourceBundle bnd = new SDResourceBundle(request);
        // This key is shared with getWidgetName, getWidgetModule and getWidgetDisplayName. An
        // absent or empty entry is reloaded with the joined query and registered against both
        // table names.
        DataObject dobj = (DataObject) CacheUtil.getFromCache("WIDGET_GRAPH_TYPE");
        if ((dobj == null) || dobj.isEmpty()) {
            SelectQuery sql = DashBoardQueryUtil.getInstance().getWidgetGraphQuery(null);
            dobj = DataAccessUtil.getInstance().get(sql);
            List tableNames = new ArrayList();
            tableNames.add("WidgetDefinition");
            tableNames.add("GraphType");
            CacheUtil.addToCache("WIDGET_GRAPH_TYPE", dobj, tableNames);
        }
        if ((dobj != null) && (!dobj.isEmpty())) {
            Criteria c = new Criteria(new Column("WidgetDefinition", "WIDGETID"), widgetId, QueryConstants.EQUAL);
            widgetDisplayName = (String) dobj.getValue("WidgetDefinition", "DISPLAYNAME", c);
            widgetName = (String) dobj.getValue("WidgetDefinition", "WIDGETNAME", c);
            // The graph type takes two steps: the widget row's GRAPHTYPE value is the TYPEID to
            // match in GraphType.
            Criteria graphCri = new Criteria(new Column("GraphType", "TYPEID"), dobj.getValue("WidgetDefinition", "GRAPHTYPE", c), QueryConstants.EQUAL);
    
            widgetGraphType = (String) dobj.getValue("GraphType", "TYPE", graphCri);

            try {
                // The display keys of these two widgets take one argument, filled with the
                // widget's first property value (the value insertMissingDates parses as a number
                // of days).
                if ("RequestsReceivedInLastXDays".equals(widgetName) || "RequestsClosedInLastXDays".equals(widgetName)) {
                    widgetDisplayName = bnd.getString(widgetDisplayName, new Object[]{getWidgetCriteriaObj(widgetId, widgetName)});
                } else {
                    widgetDisplayName = bnd.getString(widgetDisplayName);
                }
            } catch (Exception e) {
                logger.log(Level.FINEST, "Key Missing in Properties : {0}", e);
            }
            request.setAttribute("widgetDisplayName", widgetDisplayName);
            
        }
        return widgetGraphType;
    }

    /**
     * Uses the same cached joined data as getWidgetGraphType and returns null when no widget row
     * has this id.
     */
    public String getWidgetName(String widgetId) throws Exception {
        String widgetName = null;
        DataObject dobj = (DataObject) CacheUtil.getFromCache("WIDGET_GRAPH_TYPE");
        if ((dobj == null) || dobj.isEmpty()) {
            SelectQuery sql = DashBoardQueryUtil.getInstance().getWidgetGraphQuery(null);
            dobj = DataAccessUtil.getInstance().get(sql);
            List tableNames = new ArrayList();
            tableNames.add("WidgetDefinition");
            tableNames.add("GraphType");
            CacheUtil.addToCache("WIDGET_GRAPH_TYPE", dobj, tableNames);
        }
        if ((dobj != null) && (!dobj.isEmpty())) {
            Criteria c = new Criteria(new Column("WidgetDefinition", "WIDGETID"), widgetId, QueryConstants.EQUAL);
            widgetName = (String) dobj.getValue("WidgetDefinition", "WIDGETNAME", c);
        }
        return widgetName;
    }

    /**
     * Returns the MODULE column as a string, or null when no widget row has this id.
     */
    public String getWidgetModule(String widgetId) throws Exception {
        String widgetModuleName = null;
        DataObject dobj = (DataObject) CacheUtil.getFromCache("WIDGET_GRAPH_TYPE");
        if ((dobj == null) || dobj.isEmpty()) {
            SelectQuery sql = DashBoardQueryUtil.getInstance().getWidgetGraphQuery(null);
            dobj = DataAccessUtil.getInstance().get(sql);
            List tableNames = new ArrayList();
            tableNames.add("WidgetDefinition");
            tableNames.add("GraphType");
            CacheUtil.addToCache("WIDGET_GRAPH_TYPE", dobj, tableNames);
        }
        if ((dobj != null) && (!dobj.isEmpty())) {
            Criteria cri = new Criteria(new Column("WidgetDefinition", "WIDGETID"), widgetId, QueryConstants.EQUAL);
            Row r = dobj.getRow("WidgetDefinition", cri);
            if (r != null) {
                widgetModuleName = r.get("MODULE").toString();
            }
        }
        return widgetModuleName;
    }
    
    /**
     * Returns the raw DISPLAYNAME value with no localization; callers such as getWidgetDetailJson
     * pass it through the resource bundle themselves.
     */
    public String getWidgetDisplayName(String widgetId) throws Exception {
        String widgetDisplayName = null;
        DataObject dobj = (DataObject) CacheUtil.getFromCache("WIDGET_GRAPH_TYPE");
        if ((dobj == null) || dobj.isEmpty()) {
            SelectQuery sql = DashBoardQueryUtil.getInstance().getWidgetGraphQuery(null);
            dobj = DataAccessUtil.getInstance().get(sql);
            List tableNames = new ArrayList();
            tableNames.add("WidgetDefinition");
            tableNames.add("GraphType");
            CacheUtil.addToCache("WIDGET_GRAPH_TYPE", dobj, tableNames);
        }
        if ((dobj != null) && (!dobj.isEmpty())) {
            Criteria cri = new Criteria(new Column("WidgetDefinition", "WIDGETID"), widgetId, QueryConstants.EQUAL);
            Row r = dobj.getRow("WidgetDefinition", cri);
            if (r != null) {
                widgetDisplayName = r.get("DISPLAYNAME").toString();
            }
        }
        return widgetDisplayName;
    }

     /**
      * This is the reverse lookup from name to id. It uses its own "WIDGET_DEFINITION" cache
      * holding only WidgetDefinition rows and returns the id as a string, or null when no row
      * matches.
      */
     public String getWidgetId(String widgetName) throws Exception {
        String widgetId = null;
        DataObject dobj = (DataObject) CacheUtil.getFromCache("WIDGET_DEFINITION");
        if ((dobj == null) || dobj.isEmpty()) {
            dobj = DataAccessUtil.getInstance().get("WidgetDefinition", (Criteria) null);
            List tableNames = new ArrayList();
            tableNames.add("WidgetDefinition");
            CacheUtil.addToCache("WIDGET_DEFINITION", dobj, tableNames);
        }
        if ((dobj != null) && (!dobj.isEmpty())) {
            Criteria cri = new Criteria(Column.getColumn("WidgetDefinition", "WIDGETNAME"), widgetName, QueryConstants.EQUAL);
            Row r = dobj.getRow("WidgetDefinition", cri);
            if (r != null) {
                widgetId = r.get("WIDGETID").toString();
            }
        }
        return widgetId;
    }

    /**
     * In this class it returns an empty ordered map. getJSONData adds keys to the result, so any
     * returned map must be mutable.
     */
    public Map getChartData(HttpServletRequest request, String widgetId) throws Exception {
        Map chartData = new LinkedHashMap();
        return chartData;
    }

    /**
     * getJSONData reads the "MSColumn3DDataProperties" entry of this result, but in this class the
     * map is empty.
     */
    public Map getMSColumn3DChartData(HttpServletRequest request, String widgetId) throws Exception {
        Map chartData = new LinkedHashMap();
        return chartData;
    }

    /**
     * Runs the query through the custom view manager and returns the view's table model, logged at
     * FINER.
     */
    public CVTableModel getCVTableModel(SelectQuery sql) throws Exception {
        CVTableModel model = null;
        CustomViewManager cvMgr = ResourcesUtil.getInstance().getCustomViewManager();
        ViewData viewData = cvMgr.getData(new CustomViewRequest(sql));
        model = (CVTableModel) viewData.getModel();
        logger.log(Level.FINER, "model : {0}", model);

        return model;
    }

    /**
     * In this class, this overload and the two that follow return empty ordered maps whatever the
     * input.
     */
    public Map getChartProperties(DataObject chartData, String widgetName) throws Exception {
        Map chartProperties = new LinkedHashMap();
        return chartProperties;
    }

    public Map getChartProperties(CVTableModel chartData, String widgetId, String widgetName) throws Exception {
        Map chartProperties = new LinkedHashMap();
        return chartProperties;
    }

    public Map getChartProperties(ArrayList chartData, String widgetId, String widgetName) throws Exception {
        Map chartProperties = new LinkedHashMap();
        return chartProperties;
    }

    /**
     * Queries the database on every call with no caching, and collects each PROPERTYVALUE in row
     * order; the list is empty when the widget has no properties.
     */
    public ArrayList getWidgetPropertyValues(String widgetId, String widgetName) throws Exception {
        ArrayList propValues = new ArrayList();
        SelectQuery sql = DashBoardQueryUtil.getInstance().getWidgetPropertiesSQL(widgetId, "PROPERTYVALUE", true);
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        if ((dobj != null) && (!dobj.isEmpty())) {
            Iterator it = dobj.getRows("WidgetProperties");
            Row r = null;
            while (it.hasNext()) {
                r = (Row) it.next();
                propValues.add(r.get("PROPERTYVALUE"));
            }
        }
        return propValues;
    }

    /**
     * Incoming keys are day-of-month strings without leading zeros (for example "5"). With
     * noOfDays 3 and today the 12th, it visits days 10, 11 and 12, oldest first. Each date is
     * keyed by the widget's Date_Format pattern, with a count of "0" when absent. A count of zero
     * or less yields an empty map, and a non-numeric or null count makes parseInt throw.
     */
    public Map insertMissingDates(Map inDateMap, String widgetId, String widgetName) throws Exception {
        Map returnDateMap = new LinkedHashMap();
        DataObject dobj = getWidgetPropertyDO();
        // The date pattern comes from the cached property data, matching both the Date_Format
        // property name and this widget's id.
        Criteria dateFormatCri = new Criteria(new Column("WidgetProperties", "PROPERTYNAME"), "Date_Format", QueryConstants.EQUAL).and(new Criteria(new Column("WidgetProperties", "WIDGETID"), widgetId, QueryConstants.EQUAL));
        String dateFormat = (String) dobj.getValue("WidgetProperties", "PROPERTYVALUE", dateFormatCri);
        String noOfDaysStr = getWidgetCriteriaObj(widgetId, widgetName);

        int noOfDays = Integer.parseInt(noOfDaysStr);
        int dayDiff = noOfDays - 1;
        Date dt = new Date();
        for (int i = dayDiff; i >= 0; i--) {
            // A fresh Calendar on each pass means every offset is measured from the current time,
            // not from the previous iteration's date.
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, -i);
            String dayStr = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
            logger.log(Level.FINEST, "dayStr ::::: {0}", dayStr);
            String countStr = "0";
            Object countObj = inDateMap.get(dayStr);
            if (countObj != null) {
                countStr = countObj.toString();
            }
            dt = cal.getTime();
            // The output key replaces the day-of-month lookup key, so the returned map is keyed by
            // formatted dates while the input is keyed by bare day numbers.
            dayStr = new SimpleDateFormat(dateFormat).format(dt);
            returnDateMap.put(dayStr, countStr);
        }
        return returnDateMap;
    }
    
    /**
     * Returns the first PROPERTYVALUE from the widget's properties query as a string, or null when
     * the widget has no properties.
     */
    public String getWidgetCriteriaObj(String widgetId, String widgetName) throws Exception {
        String widgetCriteriaObj = null;
        SelectQuery sql = DashBoardQueryUtil.getInstance().getWidgetPropertiesSQL(widgetId, null, true);
        DataObject dobj = DataAccessUtil.getInstance().get(sql);
        if ((dobj != null) && (!dobj.isEmpty())) {
            widgetCriteriaObj = dobj.getFirstValue("WidgetProperties", "PROPERTYVALUE").toString();
        }
        return widgetCriteriaObj;
    }
    
    public String getAngularDisplayMessage(HttpServletRequest request, String widgetName, Map chartDataMap) throws Exception {
    	String displayText = "";
    	return displayText;
    }
    
    /**
     * Holds the properties of every widget in one cached object. An absent or empty entry is
     * reloaded and registered against the WidgetProperties table.
     */
    public DataObject getWidgetPropertyDO() throws Exception {
        DataObject dobj = (DataObject) CacheUtil.getFromCache("DASHBOARD_WIDGET_PROPERTIES");
        if ((dobj == null) || dobj.isEmpty()) {
            SelectQuery sql = DashBoardQueryUtil.getInstance().getWidgetPropertiesSQL(null, "PropertyId", true);
            dobj = DataAccessUtil.getInstance().get(sql);
            ArrayList tableNames = new ArrayList();
            tableNames.add("WidgetProperties");
            CacheUtil.addToCache("DASHBOARD_WIDGET_PROPERTIES", dobj, tableNames);
        }
        return dobj;
    }
    
    /**
     * The first matching permission decides the result: requests, then changes or problems, then
     * inventory. The result is null when the user has none of them.
     */
    public String getPermittedViewType(HttpServletRequest request) throws Exception {
        SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();
        String viewType = null;
        if (sdpAuthUtil.isUserPermitted(request, "ViewRequests")) {
            viewType = "Dashboard1";
        } else if ((sdpAuthUtil.isUserPermitted(request, "ViewChanges")) || (sdpAuthUtil.isUserPermitted(request, "ViewProblems"))) {
            viewType = "BirdsView";
        } else if (sdpAuthUtil.isUserPermitted(request, "ViewInventoryWS")) {
            viewType = "assetHome";
        }
        return viewType;
    }
    
    /**
     * Loaded on the first validity check and kept for the life of the instance; a non-null empty
     * result is kept and not reloaded.
     */
    private DataObject cachedGraphTypeDO = null;

    /**
     * Returns true only when a GraphType row matches the given TYPE. It returns false for null
     * input, an empty table or any exception during the lookup.
     */
    public boolean isValidGraphType(String graphType) {
        if (graphType != null) {
            try {
                if (cachedGraphTypeDO == null) {
                    SelectQuery sql = new SelectQueryImpl(Table.getTable("GraphType"));
                    sql.addSelectColumn(Column.getColumn("GraphType", "*"));
                    cachedGraphTypeDO = DataAccessUtil.getInstance().get(sql);
                }
                if (cachedGraphTypeDO != null && !cachedGraphTypeDO.isEmpty()) {
                    Criteria c = new Criteria(Column.getColumn("GraphType", "TYPE"), graphType, QueryConstants.EQUAL, false);
                    return cachedGraphTypeDO.getRow("GraphType", c) != null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }
 
    /**
     * Built on the first call to isSameGraphTypeGroup. It maps each known graph type to one of
     * three group names, so single-series, multi-series and angular types never match each other.
     */
    private Map<String,String> graphTypeVsGroupName = null;
    
    private boolean isSameGraphTypeGroup(String graphType1, String graphType2) {
        if (graphTypeVsGroupName == null) {
            graphTypeVsGroupName = new HashMap(24);
            String[] group1 = {
                "Pie2DFusionChart",
                "Pie3DFusionChart",
                "Bar2DFusionChart",
                "Bar3DFusionChart",
                "Column2D",
                "Column3D",
                "Doughnut2D",
                "Doughnut3D",
                "LineChart",
                "AreaChart"
            };

            String[] group2 = {
                "StackedBar2DFusionChart",
                "StackedBar3DFusionChart",
                "MSLineChart",
                "MSColumn2D",
                "MSColumn3D",
                "MSAreaChart",
                "MSBar2D",
                "MSBar3D",
                "MSStepLineChart"
            };

            String[] group3 = {
                "AngularFusionChart"
            };
            String groupName = "group1";
            for (String graph : group1) {
                graphTypeVsGroupName.put(graph, groupName);
            }

            groupName = "group2";
            for (String graph : group2) {
                graphTypeVsGroupName.put(graph, groupName);
            }
            
            groupName = "group3";
            for (String graph : group3) {
                graphTypeVsGroupName.put(graph, groupName);
            }
            
        }

        // Both types must appear in the map. Two types are interchangeable only when their group
        // names are equal.
        return graphTypeVsGroupName.get(graphType1).equals(graphTypeVsGroupName.get(graphType2));
    }
    
    /**
     * Reads the saved query, and only when its criteria is one leaf condition whose value is an
     * array does it return those values. The result is a fixed-size list backed by that array. In
     * every other case, including errors, it returns the immutable empty list.
     */
    public List getUserPreferenceQueuesForQueryId(Long queryId){
        List queues  = Collections.EMPTY_LIST;
        try{
            SelectQuery select = QueryUtil.getSelectQuery(queryId);
            Criteria crit = select.getCriteria();
            // Only a single IN criteria (comparator 8) is supported
            if(crit != null && crit.getLeftCriteria() == null && crit.getRightCriteria() == null && crit.getComparator() == 8){
                Object valObj = crit.getValue();
                if(valObj instanceof Object[]){
                    queues = Arrays.asList((Object[]) valObj);
                }
            }
            else{
                logger.log(Level.SEVERE,"Simple Criteria for QUEUEID/QUENAME with IN Contion only be supported in getUserPreferenceQueuesForQueryId method");
            }
        }
        catch(Exception exp){
            exp.printStackTrace();
        }
        return queues;
    }
      
    private static final String TIMEPERIOD_DROPDOWN_TITLE = "sdp.dashboard.common.select.title.timeperiod";
    /**
     * The map keeps insertion order, so the time-period dropdown always lists the options in the
     * order they are put below.
     */
    private static final Map<String, String> TIME_OPTIONS_MAP = new LinkedHashMap<String, String>();

    static {
        TIME_OPTIONS_MAP.put("this_year", "sdp.msp.dashboard.common.thisyear");
        TIME_OPTIONS_MAP.put("last_year", "sdp.msp.dashboard.common.lastyear");
        TIME_OPTIONS_MAP.put("this_month", "sdp.reports.thismonth");
        TIME_OPTIONS_MAP.put("last_month", "sdp.reports.lastmonth");
        TIME_OPTIONS_MAP.put("this_quarter", "sdp.msp.dashboard.common.thisquarter");
        TIME_OPTIONS_MAP.put("last_quarter", "sdp.msp.dashboard.common.lastquarter");
    }    
    
    /**
     * Keeps each key and replaces its value with the localized string for the resource key,
     * preserving the input order.
     */
    private static Map<String, String> convertMapValuesToI18NValues(Map<String,String> map, SDResourceBundle bnd) throws Exception {
        Map<String,String> resultMap = new LinkedHashMap<String, String>();
        Iterator<Map.Entry<String, String>> itr = map.entrySet().iterator();
        while(itr.hasNext()){
            Map.Entry<String, String> entry = itr.next();
            resultMap.put(entry.getKey(), bnd.getString(entry.getValue()));
        }
        return resultMap;
    }
        
    /**
     * Produces an object shaped as {name:"type", title, selected_option, options:[{id,
     * displayname}]}. The selected option is the account's stored preference, or "this_year" when
     * none is stored.
     */
    private static JSONObject getWidgetFilter(SDResourceBundle bnd, Long accountId,String userPrefName) throws Exception {
        String type = ServiceDeskUtil.getInstance().getUserPreference(accountId.longValue(), userPrefName);
        logger.log(Level.FINE, "user pref {0} userprefname {1}", new Object[]{type, userPrefName});
        if (type == null) {
            type = "this_year";
        }
        JSONObject group = new JSONObject();
        group.put("name", "type");
        group.put("title", bnd.getString(TIMEPERIOD_DROPDOWN_TITLE));
        group.put("selected_option", type);

        Map<String,String> valToI18NVal = convertMapValuesToI18NValues(TIME_OPTIONS_MAP,bnd);
        JSONArray options = new JSONArray();
        
        Iterator<Map.Entry<String, String>> itr = valToI18NVal.entrySet().iterator();
        while(itr.hasNext()){
            Map.Entry<String, String> entry = itr.next();
            JSONObject optionObj = new JSONObject();
            optionObj.put("id", entry.getKey());
            optionObj.put("displayname", entry.getValue());
            options.put(optionObj);
        }
        group.put("options", options);
        return group;
    }
     
    /**
     * The widget id is resolved from the widget name for the URLs and display name, while
     * data_widgetid is stored separately as given by the caller.
     */
    public JSONObject getWidgetDetailJson(SDResourceBundle bnd, String data_widgetid, String module, boolean isGraphBasedReport, String widgetName, Long accountId,String userPrefKey,String baseUrl) throws Exception {        
        JSONObject chart = new JSONObject();
        chart.put("module", module);
        chart.put("isgraph", isGraphBasedReport);
        String widgetid = getWidgetId(widgetName);
        // Append widgetId with '&' if baseUrl already has a query string, otherwise with '?'
        String urlConj = baseUrl.contains("?") ? "&" : "?"; //No i18n
        // For example, baseUrl "/x.do" with id 12 gives "/x.do?widgetId=12", and "/x.do?a=1" gives
        // "/x.do?a=1&widgetId=12"; the same URL serves as the change URL.
        chart.put("url", baseUrl+urlConj+"widgetId="+widgetid);
        chart.put("onchangeurl", baseUrl+urlConj+"widgetId="+widgetid);
        chart.put("widget_displayname", bnd.getString(getWidgetDisplayName(widgetid)));
        chart.put("widgetid", data_widgetid);
        // The time-period dropdown is attached only when a preference key is given, and it is
        // wrapped in a one-element array.
        if(userPrefKey != null) {
            chart.put("optionlist", new JSONArray().put(getWidgetFilter(bnd,accountId,userPrefKey)));
        }
        return chart;
    }
    
}
