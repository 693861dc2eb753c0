/*
 * Maps each dashboard widget to a constant that knows its module, its number in the enum, whether
 * it renders as a graph and which report names it can show, and turns that into the JSON
 * descriptor used to load the widget. Each constant's getWidgetDetailJson builds a JSONObject with
 * module, isgraph, url, widgetid and widget_displayname, and often an optionlist of dropdown
 * groups. Many constants read the user's stored choice through ServiceDeskUtil preferences and
 * fall back to a fixed default. Report names are resolved to widget ids and title keys through
 * DashBoardUtil, and labels are localized through the SDResourceBundle. The static option maps
 * filled in the static block supply option ids and label keys, and the four module arrays are
 * indexed by moduleIndex.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Constants take (moduleIndex, widgetIdInModule, isGraph, reportOptions). moduleIndex selects the
 * entry in MODULES and its three parallel arrays, so it must stay within 0 to 7. reportOptions
 * becomes widgetReportNames, and an empty array marks the widget unsupported. Java builds all
 * constants before the static fields below are assigned, so constant bodies may use the maps and
 * arrays only inside methods, never in constructors or field initializers.
 */
public enum DashBoardWidgetDetailsEnum {

	/**
	 * Request-module table widget, not a graph, whose content comes from a JSP rather than the
	 * widget servlet. It overrides the base URL, and it uses a fixed title key instead of
	 * resolving its report name through DashBoardUtil as the default getI18nKey does.
	 */
	RequestsBy(0,1,false,new String[]{"Request_by_*"}){
		@Override	
		public  String getOrigBaseUrl(){
			return "/reports/CreateReportTable.jsp";
		}
		
		@Override
		public String getI18nKey() {			
			return  "sdp.dashboard.widgets.requestsby";
		}
		
		// Builds the descriptor from the REPORT-TYPE preference, defaulting to AaaUser when none
		// is stored. With baseUrl null, siteId 2 and the default type, url becomes
		// /reports/CreateReportTable.jsp?site=2&type=AaaUser, while onchangeurl is the base page
		// with no parameters.
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{
			JSONObject reqStatusMap =new JSONObject();	
			reqStatusMap.put("module",MODULES[moduleIndex]);
			String type = ServiceDeskUtil.getInstance().getUserPreference(accountId,"REPORT-TYPE");
			if(type==null){ 
				type= "AaaUser"; 
			}
			String repByTypeUrl = baseUrl!=null?baseUrl:"/reports/CreateReportTable.jsp";
			reqStatusMap.put("isgraph", isGraphBasedReport);
			// Picks the separator for the first appended parameter. A baseUrl that already has a
			// query string, such as /x.jsp?a=1, gets &; otherwise it gets ?. The same check recurs
			// in the other widgets below that append parameters.
			String urlConj = repByTypeUrl.contains("?") ? "&":"?";
			reqStatusMap.put("url", repByTypeUrl+urlConj+"site="+siteId+"&type="+type);
			reqStatusMap.put("onchangeurl", repByTypeUrl);
			reqStatusMap.put("widgetid", data_widgetid);
			// The title is a message key filled with the localized label of the current type. The
			// stored type must be one of REQ_BY_OPTIONS_MAP's keys for a label key to be found.
			reqStatusMap.put("widget_displayname", bnd.getString("sdp.dashboard.reqby.dynamicTitle", new Object[]{bnd.getString(REQ_BY_OPTIONS_MAP.get(type))}));
			JSONObject group = new JSONObject();		
			group.put("name", "type");
			group.put("title", bnd.getString(WIDGET_TYPE_DROPDOWN_TITLE));
			group.put("selected_option", type);
			// Repeats the title message key used for widget_displayname, so that it travels with
			// the dropdown group.
			group.put("onchange_dynamic_title", "sdp.dashboard.reqby.dynamicTitle");
			// Labels come back in REQ_BY_OPTIONS_MAP's insertion order, so the dropdown lists
			// technician, category, level, priority, mode in that order. Each option pairs the map
			// key as id with its localized label.
			Map<String, String> valToI18NVal = convertMapValuesToI18NValues(REQ_BY_OPTIONS_MAP, bnd);
			JSONArray  options = new JSONArray();
			for(Iterator<Map.Entry<String, String>> itr = valToI18NVal.entrySet().iterator() ; itr.hasNext(); )	{
				Map.Entry<String, String> entry = itr.next();
				JSONObject optionObj = new JSONObject();
				optionObj.put("id", entry.getKey());
				optionObj.put("displayname", entry.getValue());
				options.put(optionObj);	
			}
			group.put("options", options);
			// optionlist is an array of groups; here it holds the single group named type.
			reqStatusMap.put("optionlist", (new JSONArray()).put(group));	
			return reqStatusMap ;
		} 
	},
	
	/**
	 * Request-summary graph served by /WidgetDetails.do. The time period comes from the
	 * INBOUND-TYPE preference and defaults to last_week, which is one of REQ_BY_TIME_OPTIONS_MAP's
	 * keys.
	 */
	RequestSummaryByTime(0,2,true,new String[]{"RequestSummaryByTime"}){	
	
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{
			JSONObject reqSummaryMap =new JSONObject();	
			reqSummaryMap.put("module",MODULES[moduleIndex]);
			String type = ServiceDeskUtil.getInstance().getUserPreference(accountId,"INBOUND-TYPE");
			if(type==null){
				type="last_week";
			}
			reqSummaryMap.put("isgraph", isGraphBasedReport);
			String reqByTimeId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
			String urlConj = baseUrl.contains("?") ? "&":"?";
			// url carries both the resolved widget id and the period, for example
			// /WidgetDetails.do?widgetId=<id>&type=last_week. onchangeurl on the next line keeps
			// the widget id but drops type.
			reqSummaryMap.put("url",baseUrl+urlConj+"widgetId="+reqByTimeId+"&type="+type);
			reqSummaryMap.put("onchangeurl",baseUrl+urlConj+"widgetId="+reqByTimeId);
			reqSummaryMap.put("widgetid",data_widgetid);
			// The title key is looked up from the widget id rather than fixed, so it follows
			// whatever DashBoardUtil holds for that widget.
			reqSummaryMap.put("widget_displayname",bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(reqByTimeId)));
			JSONObject group = new JSONObject();		
			group.put("name", "type");
			group.put("title", bnd.getString(TIMEPERIOD_DROPDOWN_TITLE));
			group.put("selected_option",type);
			Map<String, String> valToI18NVal = convertMapValuesToI18NValues(REQ_BY_TIME_OPTIONS_MAP, bnd);
			JSONArray   options = new JSONArray();		
			for(Iterator<Map.Entry<String, String>> itr = valToI18NVal.entrySet().iterator() ; itr.hasNext(); )	{
				Map.Entry<String, String> entry = itr.next();
				JSONObject optionObj = new JSONObject();
				optionObj.put("id", entry.getKey());			
				optionObj.put("displayname", entry.getValue());
				options.put(optionObj);		
			}		
			group.put("options", options);		
			reqSummaryMap.put("optionlist", (new JSONArray()).put(group));	
			return reqSummaryMap ;
		} 
	
	},	
	
	/**
	 * Task table rendered by a JSP with viewFullReport=false appended. It has no dropdown, and its
	 * title key is fixed both in getI18nKey and in the descriptor.
	 */
	TaskSummary(0,3,false,new String[]{"TaskSummary"}){	
		@Override	
		public  String getOrigBaseUrl(){
			return "/dashboard/CreateTaskTable.jsp";
		}
		
		@Override
		public String getI18nKey() {			
			return  "sdp.dashboard.tasksummary.widget.label";
		}		
		
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{
			JSONObject taskStatusMap =new JSONObject();	
			taskStatusMap.put("module",MODULES[moduleIndex]);
			String repByTypeUrl = baseUrl!=null?baseUrl:"/dashboard/CreateTaskTable.jsp";
			String urlConj = repByTypeUrl.contains("?") ? "&":"?";
			taskStatusMap.put("isgraph", isGraphBasedReport);
			taskStatusMap.put("url", repByTypeUrl+urlConj+"viewFullReport=false");
			taskStatusMap.put("widgetid",data_widgetid);
			taskStatusMap.put("widget_displayname",bnd.getString("sdp.dashboard.tasksummary.widget.label"));
			return taskStatusMap ;
		} 
	
	},	
	
	/**
	 * Open-request pie chart whose report can be switched among four breakdowns. Unlike
	 * RequestsBy, the dropdown ids are widget ids, and the group name widgetId matches the url
	 * parameter.
	 */
	OpenRequestPieChart(0,4,true,new String[]{"OpenRequestsByLevel","OpenRequestsByPriority","OpenRequestsByMode","OpenRequestsByCategory"}){	
		
		@Override
		public String getI18nKey() {			
			return  "sdp.dashboard.widgets.openrequests";
		}	
		
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{
			JSONObject openReqPieChartMap =new JSONObject();	
			openReqPieChartMap.put("module",MODULES[moduleIndex]);
			// The DASHBOARD-OPENREQ-PIECHART-WID preference stores a widget id directly. Without
			// one, the priority breakdown's id is used, so the chart opens on priority.
			String pieChartWidgetId = ServiceDeskUtil.getInstance().getUserPreference(accountId,"DASHBOARD-OPENREQ-PIECHART-WID");
			if(pieChartWidgetId==null){
				pieChartWidgetId = DashBoardUtil.getInstance().getWidgetId("OpenRequestsByPriority");
			}
			openReqPieChartMap.put("isgraph", isGraphBasedReport);		
			baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
			String urlConj = baseUrl.contains("?") ? "&":"?";
			openReqPieChartMap.put("url",baseUrl+urlConj+"widgetId="+pieChartWidgetId);
			// onchangeurl is the bare base URL with no widgetId, while url already carries the
			// selected one.
			openReqPieChartMap.put("onchangeurl", baseUrl);		
			openReqPieChartMap.put("widgetid",data_widgetid);
			openReqPieChartMap.put("widget_displayname",bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(pieChartWidgetId)));		
			
			{
			// The enclosing block only scopes optionObj, options and group. Labels are hard-coded
			// per position, so widgetReportNames must stay in the order level, priority, mode,
			// category. Reordering the array without the labels would pair options with the wrong
			// labels.
			JSONObject optionObj = new JSONObject();
			JSONArray options = new JSONArray();
			optionObj.put("id", DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]));
			optionObj.put("displayname", bnd.getString("sdp.requests.common.level"));
			options.put(optionObj);
			
			optionObj = new JSONObject();
			optionObj.put("id", DashBoardUtil.getInstance().getWidgetId(widgetReportNames[1]));
			optionObj.put("displayname", bnd.getString("sdp.requests.common.priority"));
			options.put(optionObj);
			
			optionObj = new JSONObject();
			optionObj.put("id", DashBoardUtil.getInstance().getWidgetId(widgetReportNames[2]));
			optionObj.put("displayname", bnd.getString("sdp.requests.common.mode"));
			options.put(optionObj);
			
			optionObj = new JSONObject();
			optionObj.put("id", DashBoardUtil.getInstance().getWidgetId(widgetReportNames[3]));
			optionObj.put("displayname", bnd.getString("sdp.requests.common.category"));
			options.put(optionObj);
			
			JSONObject group = new JSONObject();		
			group.put("name", "widgetId");
			group.put("title", bnd.getString(WIDGET_TYPE_DROPDOWN_TITLE));
			group.put("selected_option",pieChartWidgetId);
			group.put("onchange_dynamic_title","sdp.dashboard.openreqby.dynamicTitle");
			group.put("options", options);
			openReqPieChartMap.put("optionlist", (new JSONArray()).put(group));
			}
			return openReqPieChartMap ;
		}
	}, 
	
	/**
	 * SLA-violation chart with five switchable breakdowns. The selected widget id comes from
	 * DASHBOARD-SLA-VIOLATED-WID and defaults to the priority breakdown's id.
	 */
	SLAViolatedChart(0,5,true,new String[]{"SLAViolationByPriority","SLAViolationByGroup","SLAViolationByTechnician","SLAViolationByLevel","SLAViolationByCategory"}){
		
		@Override
		public String getI18nKey() {			
			return  "sdp.dashboard.widgets.slaviolation";
		}	
		
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{
			JSONObject slaViolatedChartMap =new JSONObject();	
			slaViolatedChartMap.put("module",MODULES[moduleIndex]);
			String slaViolatedWidgetId = ServiceDeskUtil.getInstance().getUserPreference(accountId,"DASHBOARD-SLA-VIOLATED-WID");
			if(slaViolatedWidgetId == null){
				slaViolatedWidgetId = DashBoardUtil.getInstance().getWidgetId("SLAViolationByPriority");
			}
			slaViolatedChartMap.put("isgraph", isGraphBasedReport);
			baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
			String urlConj = baseUrl.contains("?") ? "&":"?";
			slaViolatedChartMap.put("url",baseUrl+urlConj+"widgetId="+slaViolatedWidgetId);
			slaViolatedChartMap.put("widget_displayname",bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(slaViolatedWidgetId)));
			slaViolatedChartMap.put("onchangeurl", baseUrl);
			slaViolatedChartMap.put("widgetid",data_widgetid);
			JSONObject optionObj = new JSONObject();
			JSONArray options = new JSONArray();
			
			// Options follow widgetReportNames index by index with fixed labels: priority, group
			// (shown with the queue label), technician, level, category. The two lists must be
			// kept in step.
			optionObj.put("id", DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]));
			optionObj.put("displayname", bnd.getString("sdp.requests.common.priority"));
			options.put(optionObj);
			
			optionObj = new JSONObject();
			optionObj.put("id", DashBoardUtil.getInstance().getWidgetId(widgetReportNames[1]));
			optionObj.put("displayname", bnd.getString("sdp.requests.common.queue"));
			options.put(optionObj);
			
			optionObj = new JSONObject();
			optionObj.put("id", DashBoardUtil.getInstance().getWidgetId(widgetReportNames[2]));
			optionObj.put("displayname", bnd.getString("sdp.requests.common.technician"));
			options.put(optionObj);
			
			optionObj = new JSONObject();
			optionObj.put("id", DashBoardUtil.getInstance().getWidgetId(widgetReportNames[3]));
			optionObj.put("displayname", bnd.getString("sdp.requests.common.level"));
			options.put(optionObj);
			
			optionObj = new JSONObject();
			optionObj.put("id", DashBoardUtil.getInstance().getWidgetId(widgetReportNames[4]));
			optionObj.put("displayname", bnd.getString("sdp.requests.common.category"));
			options.put(optionObj);
			JSONObject group = new JSONObject();		
			group.put("name", "widgetId");
			group.put("title", bnd.getString(WIDGET_TYPE_DROPDOWN_TITLE));
			group.put("selected_option",slaViolatedWidgetId);
			group.put("onchange_dynamic_title","sdp.dashboard.slaviolationby.dynamicTitle");
			group.put("options", options);
			slaViolatedChartMap.put("optionlist", (new JSONArray()).put(group));
			return slaViolatedChartMap ;
		}
	}, 
	
	/**
	 * Single-report graph widget, like the next two: it resolves its one report to a widget id,
	 * takes the title from that widget and offers no dropdown.
	 */
	NewOpenRequests(0,6,true,new String[]{"NewOpenRequests"}){
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{
			JSONObject angChartMapNewOpen =new JSONObject();
			angChartMapNewOpen.put("module",MODULES[moduleIndex]);
			angChartMapNewOpen.put("isgraph", isGraphBasedReport);
			String openReqWidgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			angChartMapNewOpen.put("widget_displayname",bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(openReqWidgetId)));
			baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
			String urlConj = baseUrl.contains("?") ? "&":"?";
			angChartMapNewOpen.put("url",baseUrl+urlConj+"widgetId="+openReqWidgetId);
			angChartMapNewOpen.put("widgetid",data_widgetid);			
			return angChartMapNewOpen ;
		}
	},
	
	SLAViolatedOpenChart(0,7,true,new String[]{"SLAViolatedRequests"}){
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{
			JSONObject angChartMapSLAVioOpen =new JSONObject();
			angChartMapSLAVioOpen.put("module",MODULES[moduleIndex]);
			angChartMapSLAVioOpen.put("isgraph", isGraphBasedReport);
			String slaViolatedReqWidgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
			String urlConj = baseUrl.contains("?") ? "&":"?";
			angChartMapSLAVioOpen.put("url",baseUrl+urlConj+"widgetId="+slaViolatedReqWidgetId);
			angChartMapSLAVioOpen.put("widget_displayname",bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(slaViolatedReqWidgetId)));
			angChartMapSLAVioOpen.put("widgetid",data_widgetid);
			return angChartMapSLAVioOpen ;
		}
	}, 
	
	ApproachingSLA(0,8,true,new String[]{"RequestsApprochingSLA"}){
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{
			JSONObject angChartMapApprSLA =new JSONObject();
			angChartMapApprSLA.put("module",MODULES[moduleIndex]);
			angChartMapApprSLA.put("isgraph", isGraphBasedReport);
			String slaApproachingWidgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
			String urlConj = baseUrl.contains("?") ? "&":"?";
			angChartMapApprSLA.put("url",baseUrl+urlConj+"widgetId="+slaApproachingWidgetId);
			angChartMapApprSLA.put("widget_displayname",bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(slaApproachingWidgetId)));
			angChartMapApprSLA.put("widgetid",data_widgetid);		
			return angChartMapApprSLA ;
		}
	},
	
	/**
	 * Graph of requests received in a recent span. Both its title and its i18n parameter come from
	 * the widget's criteria object.
	 */
	RequestReceived(0,9,true,new String[]{"RequestsReceivedInLastXDays"}){
		
		// Returns a one-element array holding the criteria object looked up for this widget under
		// RequestsReceivedInLastXDays.
		@Override
		public JSONArray getI18nParam() throws Exception{
			JSONArray params = new JSONArray();
			String reqReceivedWidgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);		
			params.put(DashBoardUtil.getInstance().getWidgetCriteriaObj(reqReceivedWidgetId,"RequestsReceivedInLastXDays"));
			return params;
		}	
		
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{
			JSONObject reqReceivedChart =new JSONObject();
			reqReceivedChart.put("module",MODULES[moduleIndex]);
			reqReceivedChart.put("isgraph", isGraphBasedReport);
			String reqReceivedWidgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
			String urlConj = baseUrl.contains("?") ? "&":"?";
			reqReceivedChart.put("url",baseUrl+urlConj+"widgetId="+reqReceivedWidgetId);
			// The criteria object is passed as the single format argument of the widget's title
			// message.
			reqReceivedChart.put("widget_displayname",bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(reqReceivedWidgetId), new Object[]{DashBoardUtil.getInstance().getWidgetCriteriaObj(reqReceivedWidgetId,"RequestsReceivedInLastXDays")}));
			reqReceivedChart.put("widgetid",data_widgetid);			
			return reqReceivedChart ;
		}
	},
	
	/**
	 * Counterpart of RequestReceived for closed requests, built the same way from its own single
	 * report.
	 */
	RequestClosed(0,10,true,new String[]{"RequestsClosedInLastXDays"}){	
		
		@Override
		public JSONArray getI18nParam() throws Exception{
			JSONArray params = new JSONArray();
			String reqClosedWidgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);		
			params.put(DashBoardUtil.getInstance().getWidgetCriteriaObj(reqClosedWidgetId,"RequestsReceivedInLastXDays"));
			return params;
		}
		
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{
			JSONObject reqClosedChart =new JSONObject();
			reqClosedChart.put("module",MODULES[moduleIndex]);
			reqClosedChart.put("isgraph", isGraphBasedReport);
			String reqClosedWidgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
			String urlConj = baseUrl.contains("?") ? "&":"?";
			reqClosedChart.put("url",baseUrl+urlConj+"widgetId="+reqClosedWidgetId);
			reqClosedChart.put("widget_displayname",bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(reqClosedWidgetId), new Object[]{DashBoardUtil.getInstance().getWidgetCriteriaObj(reqClosedWidgetId,"RequestsClosedInLastXDays")}));
			reqClosedChart.put("widgetid",data_widgetid);		
			return reqClosedChart ;
		}
	},

	/**
	 * Change-module graph with two dropdown groups: the breakdown (MOD) from CHANGE_DROPDOWN_MAP
	 * and the time period. Each group is preselected from its own preference.
	 */
	ChangeChart(2,11,true,new String[]{"ChangeByType"}) {
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,String baseUrl) throws Exception {
			JSONObject viewJson = new JSONObject();
			viewJson.put("module",MODULES[moduleIndex]);
			viewJson.put("isgraph", isGraphBasedReport);
			viewJson.put("widgetid",data_widgetid);	
			String changebyTypeWidgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			viewJson.put("widget_displayname",bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(changebyTypeWidgetId)));
			baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
			String urlConj = baseUrl.contains("?") ? "&":"?";
			viewJson.put("url",baseUrl+urlConj+"widgetId="+changebyTypeWidgetId);
			JSONArray  options = new JSONArray();
			// No default is applied here, so a missing preference reaches the group as a null
			// selection.
			String selectedOption = ServiceDeskUtil.getInstance().getUserPreference(accountId,"CHANGE-TYPE-VIEW");
			options.put(getBirdsViewTypeDropdownJson(CHANGE_DROPDOWN_MAP, selectedOption, bnd));
			selectedOption = ServiceDeskUtil.getInstance().getUserPreference(accountId,"CHANGE-TYPE-TimePeriod-VIEW");
			options.put(getBirdsViewTimePeriodDropdownJson(selectedOption, bnd));
			viewJson.put("optionlist",options);
			// onchangeurl equals url, since the widget id is the only appended parameter.
			viewJson.put("onchangeurl", baseUrl+urlConj+"widgetId="+changebyTypeWidgetId);
			return viewJson;
		}
	},
	
	/**
	 * Change-plan page served by a JSP rather than a graph. It offers only the time-period
	 * dropdown, preselected from CHANGE-PLAN-TYPE-VIEW, and its url and onchangeurl are the same
	 * path.
	 */
	ChangePlan(2,12,false,new String[]{"ApprovedChages"}) {
		
		@Override
		public String getOrigBaseUrl() {
			return "/change/ChangePlan.jsp";
		}
		
		@Override
		public String getI18nKey() {			
			return  "sdp.home.summary.apprchanges";
		}	
		
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid, String baseUrl) throws Exception {
			JSONObject viewJson = new JSONObject();
			viewJson.put("module",MODULES[moduleIndex]);
			viewJson.put("isgraph", isGraphBasedReport);
			viewJson.put("widgetid",data_widgetid);	
			viewJson.put("widget_displayname",bnd.getString("sdp.home.summary.apprchanges"));
			String url = baseUrl!=null?baseUrl:"/change/ChangePlan.jsp";
			viewJson.put("url",url);
			JSONArray options = new JSONArray();
			String selectedOption = ServiceDeskUtil.getInstance().getUserPreference(accountId,"CHANGE-PLAN-TYPE-VIEW");
			options.put(getBirdsViewTimePeriodDropdownJson(selectedOption, bnd));
			viewJson.put("optionlist",options);
			viewJson.put("onchangeurl", url);
			return viewJson;
		}
	},
	
	/**
	 * Unapproved-changes page with a fixed JSP url, its own title key and no dropdown.
	 */
	UnapprovedChanges(2,13,false,new String[]{"UnapprovedChanges"}) {
		
		@Override
		public String getOrigBaseUrl() {
			return "/change/UnapprovedChanges.jsp";
		}
		
		@Override
		public String getI18nKey() {			
			return  "sdp.home.summary.unapprchanges";
		}	
		
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid, String baseUrl) throws Exception {
			JSONObject viewJson = new JSONObject();
			viewJson.put("module",MODULES[moduleIndex]);
			viewJson.put("isgraph", isGraphBasedReport);
			viewJson.put("widgetid",data_widgetid);	
			viewJson.put("widget_displayname",bnd.getString("sdp.home.summary.unapprchanges"));
			String url = baseUrl!=null?baseUrl:"/change/UnapprovedChanges.jsp";
			viewJson.put("url",url);		
			return viewJson;
		}
	},
	
	/**
	 * Problem-module graph with only the breakdown dropdown, built from PROBLEM_DROPDOWN_MAP and
	 * preselected from the PROBLEM-TYPE-VIEW preference.
	 */
	ProblemChart(3,14,true,new String[]{"ProblemByType"}) {
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,String baseUrl) throws Exception {
			JSONObject viewJson = new JSONObject();
			viewJson.put("module",MODULES[moduleIndex]);
			viewJson.put("isgraph", isGraphBasedReport);
			viewJson.put("widgetid",data_widgetid);	
			String problembyTypeWidgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			viewJson.put("widget_displayname",bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(problembyTypeWidgetId)));
			baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
			String urlConj = baseUrl.contains("?") ? "&":"?";
			viewJson.put("url",baseUrl+urlConj+"widgetId="+problembyTypeWidgetId);
			JSONArray  options = new JSONArray();
			String selectedOption = ServiceDeskUtil.getInstance().getUserPreference(accountId,"PROBLEM-TYPE-VIEW");
			options.put(getBirdsViewTypeDropdownJson(PROBLEM_DROPDOWN_MAP, selectedOption, bnd));
			viewJson.put("optionlist",options);
			viewJson.put("onchangeurl", baseUrl+urlConj+"widgetId="+problembyTypeWidgetId);
			return viewJson;
		}
	},
	
	/**
	 * Asset widget that switches between the non-graph asset summary page and three graph reports.
	 * The choice is kept as the firstGraph preference, so isGraphBasedReport, getOrigBaseUrl and
	 * getWidgetDetailJson must agree on how that value is read and defaulted.
	 */
	All_Assets(1,15,true,new String[]{"AssetSummary","ResourcesBySite","ResourcesByRegion","ResourcesByState"}) {	
		
		@Override
		public String getI18nKey() {			
			return  "sdp.dashboard.widgets.allassets";
		}
		
		// Resolves requiredGraph against widgetReportNames and records the result. A missing
		// parameter, a first value not in the list, or AssetSummary gives pos 0.
		// ["ResourcesByRegion"] gives pos 2, stores ResourcesByRegion and returns true. An empty
		// array skips indexOf and keeps 0. The cast assumes the map holds String[] values.
		@Override		
		public boolean isGraphBasedReport(Map requestParamMap){ 
			List<String> reportNameInList = Arrays.asList(widgetReportNames);   
			
			Object reqGraphVal = requestParamMap.get("requiredGraph");
			int pos  = 0;
			// The assignment to pos sits inside the condition so that indexOf runs only for a
			// non-empty array. A miss (-1) is then reset to 0.
			if (reqGraphVal==null || (((String[])reqGraphVal).length > 0 && (pos = reportNameInList.indexOf(((String[])reqGraphVal)[0])) < 0)) {
				pos = 0;
			}

			// The preference is written on each call, even for pos 0, and for the account from
			// WebClientUtil rather than one passed in. A failed write is only printed and does not
			// change the returned flag.
			try {
				ServiceDeskUtil.getInstance().setUserPreference(WebClientUtil.getAccountId(),"firstGraph",widgetReportNames[pos]);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Only index 0, AssetSummary, is non-graph, so any other match means a graph.
			return  pos > 0;		  	
		}
		
		// Returns the asset home page with its summary parameters when firstGraph is AssetSummary
		// or unset, else the widget servlet. A failed preference read leaves firstGraph null,
		// which also falls back to the summary page.
		@Override
		public  String getOrigBaseUrl(){
			String firstGraph = null;
			try {
				firstGraph = ServiceDeskUtil.getInstance().getUserPreference(WebClientUtil.getAccountId(),"firstGraph");
			} catch (Exception ee) {
				ee.printStackTrace();				
			}
			if(firstGraph==null){
				firstGraph="AssetSummary";		
			}
			String origUrl = "AssetSummary".equals(firstGraph)?"/AssetHomePage.do?requiredGraph=AssetSummary&layoutPosition=first":"/WidgetDetails.do";			
			return origUrl;
		}		
		
		// True because the base URL depends on the stored firstGraph rather than being fixed.
		@Override
		public boolean hasMultiBaseUrl(){
			return true;
		}
		
		// Unlike the other widgets, isgraph is derived from the firstGraph preference instead of
		// the constant's flag, and the url shape depends on it. With no baseUrl and firstGraph
		// ResourcesBySite, url is /WidgetDetails.do?widgetId=<id>. With AssetSummary it is
		// /AssetHomePage.do?requiredGraph=AssetSummary&layoutPosition=first.
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId,String siteid,String data_widgetid,String baseUrl) throws Exception {
			JSONObject allAssets =new JSONObject();
			allAssets.put("module",MODULES[moduleIndex]);
			String firstGraph = ServiceDeskUtil.getInstance().getUserPreference(accountId,"firstGraph");
			if(firstGraph==null){
				firstGraph="AssetSummary";		
			}
			boolean isGraph=!"AssetSummary".equals(firstGraph);
			// urlConj tests baseUrl only when one is given; both defaults have no query string, so
			// ? is right for them. A supplied baseUrl replaces both the summary prefix and the
			// graph prefix.
			String urlConj = baseUrl!=null && baseUrl.contains("?") ? "&":"?";
			String assetWidgetId = DashBoardUtil.getInstance().getWidgetId(firstGraph);
			String assetSummayPrefixUrl = baseUrl!=null?baseUrl:"/AssetHomePage.do";
			String assetSummarySuffixUrl = "requiredGraph=AssetSummary&layoutPosition=first";
			String graphicReportUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
			String url,dispName;
			if(isGraph){
				url = graphicReportUrl+urlConj+"widgetId="+assetWidgetId;
				dispName=bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(assetWidgetId));
			}
			else{
				url = assetSummayPrefixUrl+urlConj+assetSummarySuffixUrl;
				dispName=bnd.getString("sdp.inventory.lhsViews.asset");
			}
			allAssets.put("url", url);
			allAssets.put("isgraph", isGraph);
			allAssets.put("widgetid", data_widgetid);
			// groupType 2 is set only by this widget, where each option carries its own url and
			// graph flag.
			allAssets.put("groupType", 2);
			allAssets.put("widget_displayname", dispName);
			
			JSONObject group = new JSONObject();		
			group.put("name", "requiredGraph");
			group.put("title", bnd.getString(WIDGET_TYPE_DROPDOWN_TITLE));
			group.put("selected_option",firstGraph);
			JSONArray options = new JSONArray();
			// Starts at 1 to skip AssetSummary, which is added last with its own non-graph URL.
			// Option ids are report names, matching the requiredGraph group name. Each displayname
			// is a nested object holding the label, an onchangeurl that also carries requiredGraph
			// (the parameter isGraphBasedReport reads), and isgraph true.
			for(int i=1,len=widgetReportNames.length;i<len;i++){	
				String widName = widgetReportNames[i];
				JSONObject optionDetail = new JSONObject();  
				assetWidgetId = DashBoardUtil.getInstance().getWidgetId(widName);
				optionDetail.put("displayname",bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(assetWidgetId)));
				optionDetail.put("onchangeurl", graphicReportUrl+urlConj+"widgetId="+assetWidgetId+"&requiredGraph="+widName);	
				optionDetail.put("isgraph",true);
				JSONObject optionObj = new JSONObject();
				optionObj.put("id", widName);				
				optionObj.put("displayname",optionDetail);
				options.put(optionObj);
			}
			
			// The final option order is ResourcesBySite, ResourcesByRegion, ResourcesByState,
			// AssetSummary.
			String widgetName="AssetSummary";  
			JSONObject optionDetail = new JSONObject();
			optionDetail.put("onchangeurl",assetSummayPrefixUrl+urlConj+assetSummarySuffixUrl);		
			optionDetail.put("isgraph",false);
			optionDetail.put("displayname", bnd.getString("sdp.inventory.lhsViews.asset"));
			JSONObject optionObj = new JSONObject();
			optionObj.put("id", widgetName);			
			optionObj.put("displayname",optionDetail);
			options.put(optionObj);
			group.put("options", options); 		
			allAssets.put("optionlist", (new JSONArray()).put(group));	
			return allAssets ;
		}
	},
	
	/**
	 * Workstation graph whose selected report name is kept in the thirdGraph preference,
	 * defaulting to WSByOS. The dropdown lists all nine reports by widget id, and the stored name
	 * is resolved to a widget id for selected_option.
	 */
	WorkStations(1,16,true,new String[]{"WSByOS","WSByDomain","WSByManufacturer","WSByProcessorType","WSByDepartment","WSBySite","WSByRegion","WSUnaudited","WSByStates"}){

		@Override
		public String getI18nKey() {
			return  "sdp.header.workstation";			
		}
		
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{
			
			JSONObject wsWidgetJson = new JSONObject();		
			wsWidgetJson.put("module",MODULES[moduleIndex]);
			// is_limited_data is set only by this widget.
			wsWidgetJson.put("is_limited_data",true); 
			String thirdGraph = ServiceDeskUtil.getInstance().getUserPreference(accountId,"thirdGraph");		
			
			if(thirdGraph==null){
				thirdGraph="WSByOS";		
			} 
	        wsWidgetJson.put("isgraph", isGraphBasedReport);	
	        String widgetId = DashBoardUtil.getInstance().getWidgetId(thirdGraph);
	     
	        wsWidgetJson.put("widgetid" ,data_widgetid);	
	        // The title is not a bundle lookup. It is the ComponentType name matched to the
	        // internal Workstation type, read through the cached component-type data.
	        wsWidgetJson.put("widget_displayname",getEditedProductType("Workstation"));  
	        baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
	        String urlConj = baseUrl.contains("?") ? "&":"?";
	        wsWidgetJson.put("url",baseUrl+urlConj+"widgetId="+widgetId);  
	        wsWidgetJson.put("onchangeurl", baseUrl);	        
	        // The group is attached to optionlist, and options to the group, before they are
	        // filled. The later puts still appear because org.json stores the objects by reference
	        // rather than copying them.
	        JSONObject group = new JSONObject();	
	        wsWidgetJson.put("optionlist", (new JSONArray()).put(group)); 
			group.put("name", "widgetId");
			group.put("title", bnd.getString(WIDGET_TYPE_DROPDOWN_TITLE));
			group.put("selected_option", widgetId);
			JSONArray options = new JSONArray();
			group.put("options", options);
			String[] allWSOptions = widgetReportNames;	 
			// The loop reuses widgetId, so url and selected_option must be set before it, as they
			// are. Option ids are widget ids for every report name, in array order.
			for(String widName : allWSOptions){
				widgetId = DashBoardUtil.getInstance().getWidgetId(widName);
				JSONObject optionObj = new JSONObject();		
				optionObj.put("id", widgetId);
				optionObj.put("displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(widgetId)));
				options.put(optionObj);		
			}
	        
	       
	        return wsWidgetJson;
	    }
	},
	
	/**
	 * Software graph using the fourthGraph preference (default SWVendorNC), shaped like
	 * WorkStations but with a fixed bundle title.
	 */
	Software(1,17,true,new String[]{"SWVendorsByVolume","MicrosoftCompliance","AllSWCompliance","SWRarelyUsed","SWByCategory","SWVendorNC"}){
			
		@Override
		public String getI18nKey() {
			return "sdp.inventory.wsDetailView.tabHeader.software";			
		}
		
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{
			 
			JSONObject swJson = new JSONObject();	
			swJson.put("module",MODULES[moduleIndex]);
			swJson.put("isgraph", isGraphBasedReport);	
			String fourthGraph = ServiceDeskUtil.getInstance().getUserPreference(accountId,"fourthGraph");
			
			if(fourthGraph==null){
				fourthGraph="SWVendorNC";		
			} 	       
	        String widgetId = DashBoardUtil.getInstance().getWidgetId(fourthGraph);
	        swJson.put("widgetid" ,data_widgetid);	
	        swJson.put("widget_displayname",bnd.getString("sdp.inventory.wsDetailView.tabHeader.software"));  
	        baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
	        String urlConj = baseUrl.contains("?") ? "&":"?";
	        swJson.put("url",baseUrl+urlConj+"widgetId="+widgetId);  
	        swJson.put("onchangeurl", baseUrl);	        
	        JSONObject group = new JSONObject();	
	        swJson.put("optionlist", (new JSONArray()).put(group)); 
			group.put("name", "widgetId");
			group.put("title", bnd.getString(WIDGET_TYPE_DROPDOWN_TITLE));
			group.put("selected_option", widgetId);
			JSONArray options = new JSONArray();
			group.put("options", options);
			String[] allSoftwareOptions = widgetReportNames;
			for(String widName : allSoftwareOptions){
				widgetId = DashBoardUtil.getInstance().getWidgetId(widName);
				JSONObject optionObj = new JSONObject();		
				optionObj.put("id", widgetId);
				optionObj.put("displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(widgetId)));
				options.put(optionObj);		
			}
	        return swJson;
		}
		
	},
	
	/**
	 * Purchase-order and contract graph using the secondGraph preference (default
	 * ContractSummary). The firstGraph to fourthGraph preferences are each read by one asset
	 * widget.
	 */
	PO_Contracts(1,18,true,new String[]{"POSummary","ContractSummary"}){
 
		@Override
		public String getI18nKey() {
			return  "sdp.inventory.assethome.po&contracts";			
		}
		
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{
				
			JSONObject poAndContractJson = new JSONObject();		
			poAndContractJson.put("module",MODULES[moduleIndex]);
			String secondGraph = ServiceDeskUtil.getInstance().getUserPreference(accountId,"secondGraph");
			
			if(secondGraph==null){
				secondGraph="ContractSummary";		
			}
			poAndContractJson.put("isgraph", isGraphBasedReport);	
	        String widgetId = DashBoardUtil.getInstance().getWidgetId(secondGraph);
	        poAndContractJson.put("widgetid" ,data_widgetid);			
	        baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
	        String urlConj = baseUrl.contains("?") ? "&":"?";
	        poAndContractJson.put("url",baseUrl+urlConj+"widgetId="+widgetId);	
	        poAndContractJson.put("widget_displayname",bnd.getString("sdp.inventory.assethome.po&contracts"));  
	        poAndContractJson.put("onchangeurl", baseUrl);		        
	        JSONObject group = new JSONObject();	
	        poAndContractJson.put("optionlist", (new JSONArray()).put(group)); 
			group.put("name", "widgetId");
			group.put("title", bnd.getString(WIDGET_TYPE_DROPDOWN_TITLE));
			group.put("selected_option", widgetId);
			JSONArray options = new JSONArray();
			group.put("options", options);
			String[] poContractWidgetNames = widgetReportNames;
			for(String widName : poContractWidgetNames){
				widgetId = DashBoardUtil.getInstance().getWidgetId(widName);
				JSONObject optionObj = new JSONObject();		
				optionObj.put("id", widgetId);
				optionObj.put("displayname", bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(widgetId)));
				options.put(optionObj);		
			}
	        return poAndContractJson;
		}		
		
	},
	
	/**
	 * Purchase-module graph for the PO summary report. It and ContractSummaryDetails both return
	 * Dashboard_Graph_PO_Contracts from getGraphTypePreferenceName, so they share one graph-type
	 * preference.
	 */
	POSummaryDetails(4,19,true,new String[]{"POSummary"}) {		
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{			
			JSONObject  poJson = new JSONObject();		
			poJson.put("module",MODULES[moduleIndex]);
			poJson.put("isgraph", isGraphBasedReport);	
			String widgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			poJson.put("widgetid" ,data_widgetid);	
			baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
			String urlConj = baseUrl.contains("?") ? "&":"?";
			poJson.put("url",baseUrl+urlConj+"widgetId="+widgetId);	
			poJson.put("widget_displayname",bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(widgetId)));
			return poJson;
		}
	
		@Override
		public String getGraphTypePreferenceName()throws Exception{
			return  "Dashboard_Graph_PO_Contracts";		
		}
	},
	
	ContractSummaryDetails(5,20,true,new String[]{"ContractSummary"}) {
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid,String baseUrl) throws Exception {
			JSONObject  contractJson = new JSONObject();		
			contractJson.put("module",MODULES[moduleIndex]);
			contractJson.put("isgraph", isGraphBasedReport);	
			String widgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			contractJson.put("widgetid" ,data_widgetid);	
			baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
			String urlConj = baseUrl.contains("?") ? "&":"?";
			contractJson.put("url",baseUrl+urlConj+"widgetId="+widgetId);	
			contractJson.put("widget_displayname",bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(widgetId)));
			return contractJson;
		}
		
		@Override
		public String getGraphTypePreferenceName()throws Exception{
			return  "Dashboard_Graph_PO_Contracts";		
		}
		
	},
	
	/**
	 * Purchase page with an empty report list, which marks it unsupported. getI18nKey is
	 * overridden because the default reads widgetReportNames[0] and would throw
	 * ArrayIndexOutOfBoundsException on an empty array.
	 */
	PurchaseSummaryPage(4,21,false,new String[]{}){
		@Override	
		public  String getOrigBaseUrl(){
			return "/jsp/PurchaseSummaryPage.jsp";
		}
		
		@Override
		public String getI18nKey() {			
			return  "sdp.home.global.purchase.title";
		}		
		
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{
			JSONObject viewJson = new JSONObject();
			viewJson.put("module",MODULES[moduleIndex]);
			viewJson.put("isgraph", isGraphBasedReport);
			viewJson.put("widgetid",data_widgetid);	
			viewJson.put("widget_displayname",bnd.getString("sdp.home.global.purchase.title"));
			String url = baseUrl!=null?baseUrl:"/jsp/PurchaseSummaryPage.jsp";
			viewJson.put("url",url);
			return viewJson;
		}
	},	
	
	/**
	 * Contract page, also unsupported because its report list is empty. Its fixed title key
	 * replaces the default lookup that would index an empty array. Both its base URL and its
	 * default url point at the purchase summary JSP.
	 */
	ContractSummaryPage(5,22,false,new String[]{}){		
		@Override	
		public  String getOrigBaseUrl(){
			return "/jsp/PurchaseSummaryPage.jsp";
		}	
		
		@Override
		public String getI18nKey() {			
			return  "sdp.home.global.contract.title";
		}
		
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{
			JSONObject viewJson = new JSONObject();
			viewJson.put("module",MODULES[moduleIndex]);
			viewJson.put("isgraph", isGraphBasedReport);
			viewJson.put("widgetid",data_widgetid);	
			viewJson.put("widget_displayname",bnd.getString("sdp.home.global.contract.title"));
			String url = baseUrl!=null?baseUrl:"/jsp/PurchaseSummaryPage.jsp";
			viewJson.put("url",url);
			return viewJson;
		}
	},	
	
	/**
	 * Project-module graph whose type dropdown switches between priority and project type. It is
	 * preselected from PENDING-PROJ-PRI-TYPE and defaults to Priority. The project widgets below
	 * follow this pattern, each with its own preference and option map.
	 */
	PendingProjByPriorityNType(6,23,true,new String[]{"PendingProjByPriorityNType"}) {	
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{			
			JSONObject projectbyPriortyJson = new JSONObject();
			projectbyPriortyJson.put("module",MODULES[moduleIndex]);
			String type = ServiceDeskUtil.getInstance().getUserPreference(accountId,"PENDING-PROJ-PRI-TYPE");
			if(type==null){
				type= "Priority";
			}
			String widgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			projectbyPriortyJson.put("isgraph", isGraphBasedReport);
			baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
			String urlConj = baseUrl.contains("?") ? "&":"?";
			// url carries the widget id and the type, while onchangeurl on the next line omits
			// type.
			projectbyPriortyJson.put("url",baseUrl+urlConj+"widgetId="+widgetId+"&type="+type);
			projectbyPriortyJson.put("onchangeurl",baseUrl+urlConj+"widgetId="+widgetId);
			projectbyPriortyJson.put("widgetid",data_widgetid);			
			// The stored type must be a key of PROJ_TYPE_PRIORITY_OPTIONS_MAP for the title to
			// find a label key.
			projectbyPriortyJson.put("widget_displayname",bnd.getString("sdp.dashboard.project.pending.dynamicTitle", new Object[]{bnd.getString(PROJ_TYPE_PRIORITY_OPTIONS_MAP.get(type))}));
			JSONObject group = new JSONObject();	
			group.put("name", "type");
			// The group title is the raw type id, for example Priority, not a localized string.
			group.put("title", type);
			group.put("selected_option", type);			
			Map<String, String> valToI18NVal = convertMapValuesToI18NValues(PROJ_TYPE_PRIORITY_OPTIONS_MAP, bnd);
			JSONArray  options = new JSONArray();			
			for(Iterator<Map.Entry<String, String>> itr = valToI18NVal.entrySet().iterator() ; itr.hasNext(); )	{
				Map.Entry<String, String> entry = itr.next();
				JSONObject optionObj = new JSONObject();
				optionObj.put("id", entry.getKey());			
				optionObj.put("displayname", entry.getValue());
				options.put(optionObj);		
			}	
			group.put("onchange_dynamic_title","sdp.dashboard.project.pending.dynamicTitle");
			group.put("options", options);	
			projectbyPriortyJson.put("optionlist", (new JSONArray()).put(group));			
			return projectbyPriortyJson ;
		}		
	},
	
	/**
	 * Pending projects by site or department, read from PENDING-PROJ-SITE-TYPE with default Site
	 * and labelled from PROJ_SITE_DEPT_OPTIONS_MAP.
	 */
	PendingProjBySiteNDept(6,24,true,new String[]{"PendingProjBySiteNDept"}) {
			
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{			
			JSONObject projectbyPriortyJson = new JSONObject();
			projectbyPriortyJson.put("module",MODULES[moduleIndex]);
			String type = ServiceDeskUtil.getInstance().getUserPreference(accountId,"PENDING-PROJ-SITE-TYPE");
			if(type==null){ 
				type= "Site";
			}
			String widgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			projectbyPriortyJson.put("isgraph", isGraphBasedReport);			
			baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
			String urlConj = baseUrl.contains("?") ? "&":"?";
			projectbyPriortyJson.put("url",baseUrl+urlConj+"widgetId="+widgetId+"&type="+type);
			projectbyPriortyJson.put("onchangeurl",baseUrl+urlConj+"widgetId="+widgetId);
			projectbyPriortyJson.put("widgetid",data_widgetid);	
			projectbyPriortyJson.put("widget_displayname",bnd.getString("sdp.dashboard.project.pending.dynamicTitle", new Object[]{bnd.getString(PROJ_SITE_DEPT_OPTIONS_MAP.get(type))}));//setting default values which need to shown in first load of the widget
			JSONObject group = new JSONObject();
			group.put("name", "type");
			group.put("title", type);
			group.put("selected_option", type);
			Map<String, String> valToI18NVal = convertMapValuesToI18NValues(PROJ_SITE_DEPT_OPTIONS_MAP, bnd);
			JSONArray  options = new JSONArray();			
			for(Iterator<Map.Entry<String, String>> itr = valToI18NVal.entrySet().iterator() ; itr.hasNext(); )	{
				Map.Entry<String, String> entry = itr.next();
				JSONObject optionObj = new JSONObject();
				optionObj.put("id", entry.getKey());			
				optionObj.put("displayname", entry.getValue());
				options.put(optionObj);		
			}
			group.put("onchange_dynamic_title","sdp.dashboard.project.pending.dynamicTitle");				
			group.put("options", options);	
			projectbyPriortyJson.put("optionlist", (new JSONArray()).put(group));			
			return projectbyPriortyJson ;
		}	
	},
	
	/**
	 * Due or overdue projects by owner, read from PROJ-DUE-OVERDUE-TYPE with default Due. It uses
	 * the byowner title key.
	 */
	OverdueNDueProjByOwner(6,25,true,new String[]{"OverdueNDueProjByOwner"}) {
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{			
			JSONObject projectbyPriortyJson = new JSONObject();
			projectbyPriortyJson.put("module",MODULES[moduleIndex]);			
			String type = ServiceDeskUtil.getInstance().getUserPreference(accountId,"PROJ-DUE-OVERDUE-TYPE");
			if(type==null){ 
				type= "Due";
			}
			String widgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			projectbyPriortyJson.put("isgraph", isGraphBasedReport);			
			baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
			String urlConj =baseUrl.contains("?") ? "&":"?";
			projectbyPriortyJson.put("url",baseUrl+urlConj+"widgetId="+widgetId+"&type="+type);
			projectbyPriortyJson.put("onchangeurl",baseUrl+urlConj+"widgetId="+widgetId);
			projectbyPriortyJson.put("widgetid",data_widgetid);				
			projectbyPriortyJson.put("widget_displayname",bnd.getString("sdp.dashboard.project.byowner.dynamicTitle", new Object[]{bnd.getString(PROJ_DUE_OVERDUE_OPTIONS_MAP.get(type))}));
			JSONObject group = new JSONObject();
			group.put("name", "type");
			group.put("title", type);
			group.put("selected_option", type);
			Map<String, String> valToI18NVal = convertMapValuesToI18NValues(PROJ_DUE_OVERDUE_OPTIONS_MAP, bnd);
			JSONArray  options = new JSONArray();			
			for(Iterator<Map.Entry<String, String>> itr = valToI18NVal.entrySet().iterator() ; itr.hasNext(); )	{
				Map.Entry<String, String> entry = itr.next();
				JSONObject optionObj = new JSONObject();
				optionObj.put("id", entry.getKey());			
				optionObj.put("displayname", entry.getValue());
				options.put(optionObj);		
			}
			group.put("onchange_dynamic_title","sdp.dashboard.project.byowner.dynamicTitle");
			group.put("options", options);	
			projectbyPriortyJson.put("optionlist", (new JSONArray()).put(group));			
			return projectbyPriortyJson ;
		}		
	},
	
	/**
	 * Cost or hour violations by owner, read from PROJ-VIOLATION-TYPE with default Cost and
	 * labelled from PROJ_VIOLATION_OPTIONS_MAP.
	 */
	ProjHourNCostVioaltionByOwner(6,26,true,new String[]{"ProjHourNCostVioaltionByOwner"}) {	
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{			
			JSONObject projectbyPriortyJson = new JSONObject();
			projectbyPriortyJson.put("module",MODULES[moduleIndex]);		
			String type = ServiceDeskUtil.getInstance().getUserPreference(accountId,"PROJ-VIOLATION-TYPE");
			if(type==null){
				type= "Cost";
			}
			String widgetId =  DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			projectbyPriortyJson.put("isgraph", isGraphBasedReport);			
			baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
			String urlConj = baseUrl.contains("?") ? "&":"?";
			projectbyPriortyJson.put("url",baseUrl+urlConj+"widgetId="+widgetId+"&type="+type);
			projectbyPriortyJson.put("onchangeurl",baseUrl+urlConj+"widgetId="+widgetId);
			projectbyPriortyJson.put("widgetid",data_widgetid);				
			projectbyPriortyJson.put("widget_displayname",bnd.getString("sdp.dashboard.project.violation.dynamicTitle", new Object[]{bnd.getString(PROJ_VIOLATION_OPTIONS_MAP.get(type))}));
			JSONObject group = new JSONObject();
			group.put("name", "type");
			group.put("title", type);
			group.put("selected_option", type);
			Map<String, String> valToI18NVal = convertMapValuesToI18NValues(PROJ_VIOLATION_OPTIONS_MAP, bnd);
			JSONArray  options = new JSONArray();			
			for(Iterator<Map.Entry<String, String>> itr = valToI18NVal.entrySet().iterator() ; itr.hasNext(); )	{
				Map.Entry<String, String> entry = itr.next();
				JSONObject optionObj = new JSONObject();
				optionObj.put("id", entry.getKey());			
				optionObj.put("displayname", entry.getValue());
				options.put(optionObj);		
			}	
			group.put("onchange_dynamic_title","sdp.dashboard.project.violation.dynamicTitle");
			group.put("options", options);	
			projectbyPriortyJson.put("optionlist", (new JSONArray()).put(group));			
			return projectbyPriortyJson ;
		}		
	}, 
	
	/**
	 * Projects by status. It shares PROJ_DUE_OVERDUE_OPTIONS_MAP with OverdueNDueProjByOwner but
	 * keeps its own PROJ-BY-STATUS-TYPE preference, defaulting to Due, and its own title key.
	 */
	projByStatus(6,27,true,new String[]{"PendingProjByStatus"}) {
			
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{			
			JSONObject projByStatusJson = new JSONObject();
			projByStatusJson.put("module",MODULES[moduleIndex]); 
			String type = ServiceDeskUtil.getInstance().getUserPreference(accountId,"PROJ-BY-STATUS-TYPE");
			if(type==null){
				type="Due";
			}
			String widgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			projByStatusJson.put("isgraph", isGraphBasedReport);			
			baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
			String urlConj =baseUrl.contains("?") ? "&":"?";
			projByStatusJson.put("url",baseUrl+urlConj+"widgetId="+widgetId+"&type="+type);
			projByStatusJson.put("onchangeurl",baseUrl+urlConj+"widgetId="+widgetId);
			projByStatusJson.put("widgetid",data_widgetid);		
			projByStatusJson.put("widget_displayname",bnd.getString("sdp.dashboard.project.bystatus.dynamicTitle", new Object[]{bnd.getString(PROJ_DUE_OVERDUE_OPTIONS_MAP.get(type))}));
			JSONObject group = new JSONObject();
			group.put("name", "type");
			group.put("title", type);
			group.put("selected_option", type);
			Map<String, String> valToI18NVal = convertMapValuesToI18NValues(PROJ_DUE_OVERDUE_OPTIONS_MAP, bnd);
			JSONArray  options = new JSONArray();			
			for(Iterator<Map.Entry<String, String>> itr = valToI18NVal.entrySet().iterator() ; itr.hasNext(); )	{
				Map.Entry<String, String> entry = itr.next();
				JSONObject optionObj = new JSONObject();
				optionObj.put("id", entry.getKey());			
				optionObj.put("displayname", entry.getValue());
				options.put(optionObj);		
			}
			group.put("onchange_dynamic_title","sdp.dashboard.project.bystatus.dynamicTitle");		
			group.put("options", options);
			projByStatusJson.put("optionlist", (new JSONArray()).put(group));			
			return projByStatusJson ;
		}		
	},
	
	/**
	 * Projects due this or next month, read from PROJ-DUE-MONTH-TYPE with default this_month.
	 * Title and option labels come from PROJ_DUE_OPTIONS_MAP.
	 */
	ProjectDueThisMonth(6,28,true,new String[]{"ProjectDueThisMonth"}) {			
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{			
			JSONObject projectDueJson = new JSONObject();
			projectDueJson.put("module",MODULES[moduleIndex]); 
			String type = ServiceDeskUtil.getInstance().getUserPreference(accountId,"PROJ-DUE-MONTH-TYPE");			
			JSONObject displayName = new JSONObject();
			displayName.put("this_month", "sdp.reports.thismonth");
			displayName.put("next_month", "sdp.home.globalview.nextmonth");
			if(type==null){
				type="this_month";
			}
			String widgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			projectDueJson.put("isgraph", isGraphBasedReport);			
			baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
			String urlConj =baseUrl.contains("?") ? "&":"?";
			projectDueJson.put("url",baseUrl+urlConj+"widgetId="+widgetId+"&type="+type);
			projectDueJson.put("onchangeurl",baseUrl+urlConj+"widgetId="+widgetId);
			projectDueJson.put("widgetid",data_widgetid);				
			projectDueJson.put("widget_displayname",bnd.getString("sdp.dashboard.project.projectdue.dynamicTitle",new Object[]{bnd.getString(PROJ_DUE_OPTIONS_MAP.get(type))}));
			JSONObject group = new JSONObject();
			group.put("name", "type");
			group.put("title", type);
			group.put("selected_option", type);
			Map<String, String> valToI18NVal = convertMapValuesToI18NValues(PROJ_DUE_OPTIONS_MAP, bnd);
			JSONArray  options = new JSONArray();			
			for(Iterator<Map.Entry<String, String>> itr = valToI18NVal.entrySet().iterator() ; itr.hasNext(); )	{
				Map.Entry<String, String> entry = itr.next();
				JSONObject optionObj = new JSONObject();
				optionObj.put("id", entry.getKey());			
				optionObj.put("displayname", entry.getValue());
				options.put(optionObj);		
			}
			group.put("onchange_dynamic_title","sdp.dashboard.project.projectdue.dynamicTitle");		
			group.put("options", options);
			projectDueJson.put("optionlist", (new JSONArray()).put(group));			
			return projectDueJson ;
		}		
	}, 
	
	/**
	 * Milestones due this or next week, read from MILESTONE-DUE-TYPE with default this_week and
	 * labelled from MILESTONE_DUE_OPTIONS_MAP.
	 */
	MilestoneDueThisWeek(6,29,true,new String[]{"MilestoneDueThisWeek"}) {			
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{			
			JSONObject projectDueJson = new JSONObject();
			projectDueJson.put("module",MODULES[moduleIndex]);			
			String type = ServiceDeskUtil.getInstance().getUserPreference(accountId,"MILESTONE-DUE-TYPE");
			if(type==null){ 
				type= "this_week";
			}
			String widgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			projectDueJson.put("isgraph", isGraphBasedReport);			
			baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
			String urlConj = baseUrl.contains("?") ? "&":"?";
			projectDueJson.put("url",baseUrl+urlConj+"widgetId="+widgetId+"&type="+type);
			projectDueJson.put("onchangeurl",baseUrl+urlConj+"widgetId="+widgetId);
			projectDueJson.put("widgetid",data_widgetid);			
			projectDueJson.put("widget_displayname",bnd.getString("sdp.dashboard.project.milestonedue.dynamicTitle", new Object[]{bnd.getString(MILESTONE_DUE_OPTIONS_MAP.get(type))}));
			JSONObject group = new JSONObject();
			group.put("name", "type");
			group.put("title",type);
			group.put("selected_option", type);
			Map<String, String> valToI18NVal = convertMapValuesToI18NValues(MILESTONE_DUE_OPTIONS_MAP, bnd);
			JSONArray  options = new JSONArray();
			for(Iterator<Map.Entry<String, String>> itr = valToI18NVal.entrySet().iterator() ; itr.hasNext(); )	{
				Map.Entry<String, String> entry = itr.next();
				JSONObject optionObj = new JSONObject();
				optionObj.put("id", entry.getKey());			
				optionObj.put("displayname", entry.getValue());
				options.put(optionObj);		
			}
			group.put("onchange_dynamic_title","sdp.dashboard.project.milestonedue.dynamicTitle");			
			group.put("options", options);	
			projectDueJson.put("optionlist", (new JSONArray()).put(group));			
			return projectDueJson ;
		}		
	}, 
	
	/**
	 * Graph of projects created and closed, with a single report and no dropdown.
	 */
	ProjectCreatedNClosed(6,30,true,new String[]{"ProjectCreatedNClosed"}) {			
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{		
			JSONObject createdNClosedJson = new JSONObject();
			createdNClosedJson.put("module",MODULES[moduleIndex]);
			createdNClosedJson.put("isgraph", isGraphBasedReport);
			String widgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			createdNClosedJson.put("widgetid",data_widgetid);
			baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";
			String urlConj = baseUrl.contains("?") ? "&":"?";
			createdNClosedJson.put("url",baseUrl+urlConj+"widgetId="+widgetId);
			createdNClosedJson.put("widget_displayname",bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(widgetId)));			
			return createdNClosedJson ;
		}		
	},
	
	/**
	 * Graph of delayed and on-schedule projects, with a single report and no dropdown.
	 */
	ProjectDelayedNOnSchedule(6,31,true,new String[]{"ProjectDelayedNOnSchedule"}) {			
		@Override
		public JSONObject getWidgetDetailJson(SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{			
			JSONObject onScheduledNDelayedJson = new JSONObject();
			onScheduledNDelayedJson.put("module",MODULES[moduleIndex]);
			onScheduledNDelayedJson.put("isgraph", isGraphBasedReport);
			String widgetId = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
			onScheduledNDelayedJson.put("widgetid",data_widgetid);
			baseUrl = baseUrl!=null?baseUrl:"/WidgetDetails.do";			
			String urlConj = baseUrl.contains("?") ? "&":"?";
			onScheduledNDelayedJson.put("url",baseUrl+urlConj+"widgetId="+widgetId);
			onScheduledNDelayedJson.put("widget_displayname",bnd.getString(DashBoardUtil.getInstance().getWidgetDisplayName(widgetId)));			
			return onScheduledNDelayedJson ;
		}		
	},
	
	
	//MSP Executive Dashboard
	Revenue(7,32,true,new String[]{"Revenue"}) {			
		// MSP executive widgets (module 7) pass the bundle, ids, module name, graph flag, first
		// report name, account, graph-type preference name and WIDGET_URL to DashBoardUtil, which
		// builds the descriptor. The baseUrl argument is not used by these widgets.
		@Override
		public JSONObject getWidgetDetailJson (SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{						
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport,  widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}		
		
		// Each MSP graph widget names its own graph-type preference in place of the
		// Dashboard_Graph_ default.
		@Override
		public String getGraphTypePreferenceName()throws Exception{
			return  "DASHBOARD-MSP-REVENUE-WID";		
		}
		
	},
	
	TimeSpent(7,33,true,new String[]{"TimeSpent"}) {			
		@Override
		public JSONObject getWidgetDetailJson (SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{						
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport,  widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}		
		
		@Override
		public String getGraphTypePreferenceName()throws Exception{
			return  "DASHBOARD-MSP-TIMESPENT-WID";		
		}
	},
	
	TopServices_TimeSpent(7,34,true,new String[]{"TopServices_TimeSpent"}) {			
		@Override
		public JSONObject getWidgetDetailJson (SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{						
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport,  widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}		
		
		@Override
		public String getGraphTypePreferenceName()throws Exception{
			return  "DASHBOARD-MSP-TOPSERVTIMESPENT-WID";		
		}
	},
	
	CSAT(7,35,true,new String[]{"CSAT"}) {			
		@Override
		public JSONObject getWidgetDetailJson (SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{						
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport,  widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}		
		
		@Override
		public String getGraphTypePreferenceName()throws Exception{
			return  "DASHBOARD-MSP-CSAT-WID";		
		}
	},
	
	CSAT_Tech(7,36,true,new String[]{"CSAT_Tech"}) {			
		@Override
		public JSONObject getWidgetDetailJson (SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{						
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport,  widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}		
		
		@Override
		public String getGraphTypePreferenceName()throws Exception{
			return  "DASHBOARD-MSP-CSATTECH-WID";		
		}
	},
	
	/**
	 * KPI-style MSP widget: non-graph, passes no preference name, adds isKPIWidget=true to the URL
	 * and sets hideHeader on the result. The next five constants repeat this shape for their own
	 * report.
	 */
	Revenue_Total(7,37,false,new String[]{"Revenue_Total"}) {			
		@Override
		public JSONObject getWidgetDetailJson (SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{						
			JSONObject chartMap = DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport,  widgetReportNames[0], accountId, null, WIDGET_URL+"?isKPIWidget=true");	
			chartMap.put("hideHeader", true);
			return chartMap ;
		}			
	},
	
	Tech_Assoc(7,38,false,new String[]{"Tech_Assoc"}) {			
		@Override
		public JSONObject getWidgetDetailJson (SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{						
			JSONObject chartMap = DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport,  widgetReportNames[0], accountId, null, WIDGET_URL+"?isKPIWidget=true");	
			chartMap.put("hideHeader", true);
			return chartMap ;
		}			
	},
	
	Hours_Billed(7,39,false,new String[]{"Hours_Billed"}) {			
		@Override
		public JSONObject getWidgetDetailJson (SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{						
			JSONObject chartMap = DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport,  widgetReportNames[0], accountId, null, WIDGET_URL+"?isKPIWidget=true");	
			chartMap.put("hideHeader", true);
			return chartMap ;
		}			
	},
	
	Assets_Managed(7,40,false,new String[]{"Assets_Managed"}) {			
		@Override
		public JSONObject getWidgetDetailJson (SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{						
			JSONObject chartMap = DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport,  widgetReportNames[0], accountId, null, WIDGET_URL+"?isKPIWidget=true");	
			chartMap.put("hideHeader", true);
			return chartMap ;
		}			
	},
	
	CSAT_Total(7,41,false,new String[]{"CSAT_Total"}) {			
		@Override
		public JSONObject getWidgetDetailJson (SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{						
			JSONObject chartMap = DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport,  widgetReportNames[0], accountId, null, WIDGET_URL+"?isKPIWidget=true");	
			chartMap.put("hideHeader", true);
			return chartMap ;
		}			
	},
	
	Tickets_Total(7,42,false,new String[]{"Tickets_Total"}) {			
		@Override
		public JSONObject getWidgetDetailJson (SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{						
			JSONObject chartMap = DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport,  widgetReportNames[0], accountId, null, WIDGET_URL+"?isKPIWidget=true");	
			chartMap.put("hideHeader", true);
			return chartMap ;
		}			
	},
	
	RequestFlow(7,43,true,new String[]{"RequestFlow"}) {			
		@Override
		public JSONObject getWidgetDetailJson (SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{						
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport,  widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}		
		
		@Override
		public String getGraphTypePreferenceName()throws Exception{
			return  "DASHBOARD-MSP-REQUESTFLOW-WID";		
		}
	},
	
	TechTimeSpent(7,44,true,new String[]{"TechTimeSpent"}) {			
		@Override
		public JSONObject getWidgetDetailJson (SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{						
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport,  widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}		
		
		@Override
		public String getGraphTypePreferenceName()throws Exception{
			return  "DASHBOARD-MSP-TECHTIMESPENT-WID";		
		}
	},
	
	ReqSerTimeSpent(7,45,true,new String[]{"ReqSerTimeSpent"}) {			
		@Override
		public JSONObject getWidgetDetailJson (SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{						
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport,  widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}		
		
		@Override
		public String getGraphTypePreferenceName()throws Exception{
			return  "DASHBOARD-MSP-REQSERTIMESPENT-WID";		
		}
	},
	
	/**
	 * Adds a contract dropdown to the delegated descriptor. The MSP account id is taken from the
	 * thread-local map under key 1 and parsed from a String, so a non-numeric value throws
	 * NumberFormatException. A value of 0 selects all of the user's accounts; any other value
	 * selects only that account.
	 */
	Contract_Revenue(7,46,true,new String[]{"Contract_Revenue"}) {			
		@Override
		public JSONObject getWidgetDetailJson (SDResourceBundle bnd, Long accountId, String siteId, String data_widgetid, String baseUrl) throws Exception{						
			JSONObject chartMap = DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport,  widgetReportNames[0], accountId, null, WIDGET_URL);	
			JSONObject group = new JSONObject();
			group.put("name", "contract");
			Long mspAccountId = new Long((String) MSPThreadLocal.get().get("1"));
			Long selectContId = null;			
			group.put("title", "bill cycle");
			JSONArray options = new JSONArray();			
			// For a specific account, the dropdown lists that account's contracts with their own
			// labels and preselects the account's default contract.
			if(mspAccountId!=0){
				Map<Long, String> contMap = MSPFactory.getMSPBillingUtil().getAllContractsForAccount(mspAccountId);
				for (Iterator<Map.Entry<Long, String>> it = contMap.entrySet().iterator(); it.hasNext(); ) {
					Map.Entry<Long, String> entry = it.next();
					JSONObject optionObj = new JSONObject();
					optionObj.put("id", entry.getKey());
					optionObj.put("displayname", entry.getValue());	
					options.put(optionObj);		
				}	
				selectContId = MSPFactory.getMSPBillingUtil().getDefaultContId(mspAccountId);
			}
			else{
				// For account 0, the dropdown lists the contracts of each account returned for the
				// current user, each labelled <account>, <contract>.
				Map<Long, String> acc = MSPFactory.getAccountUtil().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
				Iterator<Map.Entry<Long, String>> itr1 = acc.entrySet().iterator() ;
				while ( itr1.hasNext() ) {
					Map.Entry<Long, String> entry1 =  itr1.next();
					Map<Long, String> contMap = MSPFactory.getMSPBillingUtil().getAllContractsForAccount(entry1.getKey());					
					for (Iterator<Map.Entry<Long, String>> it = contMap.entrySet().iterator(); it.hasNext(); ) {
						Map.Entry<Long, String> entry = it.next();
						JSONObject optionObj = new JSONObject();
						optionObj.put("id", entry.getKey());
						optionObj.put("displayname", entry1.getValue()+", "+entry.getValue());	
						options.put(optionObj);							
					}
					
				}
				// The default contract comes from the MSP organization when it is among the
				// accounts, otherwise from the first account key. This fallback expects at least
				// one account.
				if(acc.get(MSPFactory.getAccountUtil().getMSPOrganization())!=null){
					selectContId = MSPFactory.getMSPBillingUtil().getDefaultContId(MSPFactory.getAccountUtil().getMSPOrganization());

				}else{
					selectContId = MSPFactory.getMSPBillingUtil().getDefaultContId((Long)acc.keySet().toArray()[0]);

				}
				
			}	
			// isNull(0) is true when no option was added; in that case a single No Contract option
			// with id 0 is added and selected. Otherwise the default contract is preferred, and
			// failing that the first option's id.
			if(options.isNull(0)){
				group.put("selected_option", 0);
				JSONObject optionObj = new JSONObject();
				optionObj.put("id", 0);
				optionObj.put("displayname", "No Contract");
				options.put(optionObj);
			}
			else if(selectContId !=null){
				group.put("selected_option", selectContId);
			}
			else{
				group.put("selected_option", options.getJSONObject(0).get("id"));
			}
			group.put("options", options);
			chartMap.put("optionlist",(new JSONArray()).put(group));
			return chartMap ;
		}		
		
	},
	
	SLARequests(7,47,true,new String[]{"SLARequests"}) {			
		@Override
		public JSONObject getWidgetDetailJson (SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{						
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport,  widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}		
		
		@Override
		public String getGraphTypePreferenceName()throws Exception{
			return  "DASHBOARD-MSP-SLAREQUEST-WID";		
		}
	},
	
	WorklogCost(7,48,true,new String[]{"WorklogCost"}) {			
		@Override
		public JSONObject getWidgetDetailJson (SDResourceBundle bnd, Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception{						
			return DashBoardUtil.getInstance().getWidgetDetailJson(bnd, data_widgetid, MODULES[moduleIndex], isGraphBasedReport,  widgetReportNames[0], accountId, getGraphTypePreferenceName(), WIDGET_URL);
		}		
		
		@Override
		public String getGraphTypePreferenceName()throws Exception{
			return  "DASHBOARD-MSP-WorklogCost-WID";		
		}
	};
	
	/**
	 * Static default for isgraph, used by most descriptors; All_Assets ignores it in favour of its
	 * firstGraph preference.
	 */
	final boolean isGraphBasedReport;
	final int moduleIndex;
	/**
	 * Numbered 1 to 48 across the enum in declaration order rather than restarted per module; read
	 * through getWidgetIdInModule and toString.
	 */
	final int widgetIdInModule;
	/**
	 * The constructor's array is kept as given. Index 0 drives the default getI18nKey and the
	 * single-report widgets.
	 */
	final String[] widgetReportNames;
	/**
	 * True only when reportOptions is empty, as for PurchaseSummaryPage and ContractSummaryPage.
	 */
	final boolean unSupportedWidget;
	
	DashBoardWidgetDetailsEnum(int moduleIndex,int widgetIdInModule,boolean isGraph,String[] reportOptions){
		this.widgetIdInModule =  widgetIdInModule;
		this.moduleIndex = moduleIndex;
		this.isGraphBasedReport = isGraph;
		widgetReportNames = reportOptions;
		unSupportedWidget = reportOptions.length==0;		
	}
	
	/**
	 * Builds one widget's descriptor. A null baseUrl makes each constant use its own default path.
	 * A non-null baseUrl replaces that path, and parameters are appended with ? or & as it needs.
	 */
	abstract public JSONObject getWidgetDetailJson(SDResourceBundle bnd,Long accountId, String siteId,String data_widgetid,String baseUrl) throws Exception; 
	
	/**
	 * Convenience overload that always passes a null baseUrl, so each constant falls back to its
	 * default path.
	 */
	public JSONObject getWidgetDetailJson(SDResourceBundle bnd,Long accountId, String siteId,String data_widgetid) throws Exception{
		return getWidgetDetailJson(bnd,accountId,siteId,data_widgetid,null);
	}
	
	/**
	 * Breakdown options for the ChangeChart and ProblemChart MOD dropdowns, filled by populateMap
	 * in the static block.
	 */
	private static final Map<String,String> PROBLEM_DROPDOWN_MAP=new LinkedHashMap<String,String>();
	private static final Map<String,String> CHANGE_DROPDOWN_MAP=new LinkedHashMap<String,String>();
	
	/**
	 * MODULES, MODULE_ROLES, MODULE_NORMALIZED_NAMES and I18N_MODULE_KEYS are parallel arrays
	 * indexed by moduleIndex; for example, 6 gives Project, SDAdmin, Projects and
	 * sdp.header.projects. Adding a module means appending to all four at the same position.
	 */
	private static final String [] MODULES = { "Request","Asset","Change", "Problem", "Purchase","Contract", "Project","MSP_Executive"};
	private static final String [] MODULE_ROLES = { "ViewRequests","ViewInventoryWS","ViewChanges", "ViewProblems", "ViewPurchaseOrder","ViewContract", "SDAdmin","MSPDashboardOwner"};
	private static final String [] MODULE_NORMALIZED_NAMES = { "Requests","Assets","ChangeModule", "ProblemModule", "Purchase","Contracts", "Projects","MSP_Executive"};
	private static final String [] I18N_MODULE_KEYS = { "sdp.header.requests","sdp.header.resources","sdp.header.changes", "sdp.header.problems", "sdp.header.newpo","sdp.header.contracts", "sdp.header.projects","common.dashboard"};
	
	
	/**
	 * Default ignores the request parameters and returns the constant's flag; only All_Assets
	 * inspects them.
	 */
	public boolean isGraphBasedReport(Map requestParamMap){		
		return  isGraphBasedReport;  
	}
	
	/**
	 * False by default because the base URL is fixed; only All_Assets varies it.
	 */
	public boolean hasMultiBaseUrl(){
		return false;
	}
	
	/**
	 * Default base path is the widget servlet; table and page widgets override it with their JSP.
	 */
	public String getOrigBaseUrl(){
		return WIDGET_URL;
	}
	
	/**
	 * Resolves the first report name to a widget id and returns that widget's title key. Constants
	 * with an empty report list must override this, because the lookup indexes
	 * widgetReportNames[0].
	 */
	public String getI18nKey() throws Exception{
		String id = DashBoardUtil.getInstance().getWidgetId(widgetReportNames[0]);
		return DashBoardUtil.getInstance().getWidgetDisplayName(id);
	}
	
	/**
	 * No format parameters by default; RequestReceived and RequestClosed each supply one.
	 */
	public JSONArray getI18nParam() throws Exception{
		return new JSONArray();
	}
	
	public String getModuleName(){
		return MODULES[moduleIndex];
	}
	
	public String getModuleRoleName(){
		return MODULE_ROLES[moduleIndex];
	}
	
	public String getModuleNormalizedName(){
		return MODULE_NORMALIZED_NAMES[moduleIndex];
	}
	
	public String getI18NModuleKey(){
		return I18N_MODULE_KEYS[moduleIndex];
	}
	
	public int getWidgetIdInModule(){
		return widgetIdInModule;
	}
	
	/**
	 * Default preference name is Dashboard_Graph_ plus the constant name, for example
	 * Dashboard_Graph_NewOpenRequests. Renaming a constant changes which stored preference is
	 * read.
	 */
	public String getGraphTypePreferenceName() throws Exception{
		return "Dashboard_Graph_"+name();		
	}
	
	/**
	 * Returns a fixed-size list view over MODULES in index order. Arrays.asList writes set calls
	 * through to the array itself.
	 */
	public static List getUnmodifiedModuleNameList(){
		return Arrays.asList(MODULES);
	}
	
	public boolean isUnsupportedWidget(){
		return unSupportedWidget;
	}
	
	/**
	 * Being a compile-time constant, this is inlined where the constant bodies use it, so it is
	 * available even though it is declared after the constants.
	 */
	private static final String WIDGET_URL = "/WidgetDetails.do";

	/**
	 * Option maps: each key is the option id written into URLs and preferences, and each value is
	 * the bundle key for its label. LinkedHashMap keeps the listed order in the dropdowns.
	 */
	private static final Map<String,String> REQ_BY_OPTIONS_MAP = new LinkedHashMap<String,String>();
	private static final Map<String,String> REQ_BY_TIME_OPTIONS_MAP = new LinkedHashMap<String,String>();
	private static final Map<String,String> MILESTONE_DUE_OPTIONS_MAP = new LinkedHashMap<String,String>();
	private static final Map<String,String> PROJ_DUE_OPTIONS_MAP = new LinkedHashMap<String,String>();
	private static final Map<String,String> PROJ_VIOLATION_OPTIONS_MAP = new LinkedHashMap<String,String>();
	private static final Map<String,String> PROJ_DUE_OVERDUE_OPTIONS_MAP = new LinkedHashMap<String,String>();
	private static final Map<String,String> PROJ_SITE_DEPT_OPTIONS_MAP = new LinkedHashMap<String,String>();
	private static final Map<String,String> PROJ_TYPE_PRIORITY_OPTIONS_MAP = new LinkedHashMap<String,String>();
	
	static {
		// This static block runs after every enum constant is constructed, because Java
		// initializes enum constants first, so no constant constructor can see these entries.
		REQ_BY_OPTIONS_MAP.put("AaaUser", "sdp.requests.common.technician");
		REQ_BY_OPTIONS_MAP.put("CategoryDefinition", "sdp.requests.common.category");
		REQ_BY_OPTIONS_MAP.put("LevelDefinition", "sdp.requests.common.level");
		REQ_BY_OPTIONS_MAP.put("PriorityDefinition", "sdp.requests.common.priority");
		REQ_BY_OPTIONS_MAP.put("ModeDefinition", "sdp.requests.common.mode");
		
		REQ_BY_TIME_OPTIONS_MAP.put("this_week" , "sdp.reports.thisweek");
		REQ_BY_TIME_OPTIONS_MAP.put("last_week" , "sdp.reports.lastweek");
		REQ_BY_TIME_OPTIONS_MAP.put("this_month" , "sdp.reports.thismonth");
		REQ_BY_TIME_OPTIONS_MAP.put("last_month" , "sdp.reports.lastmonth");
		
		MILESTONE_DUE_OPTIONS_MAP.put("this_week" , "sdp.reports.thisweek");
		MILESTONE_DUE_OPTIONS_MAP.put("next_week" , "sdp.home.globalview.nextweek");
		
		PROJ_DUE_OPTIONS_MAP.put("this_month" , "sdp.common.thismonth");
		PROJ_DUE_OPTIONS_MAP.put("next_month" , "sdp.common.nextmonth");
		
		PROJ_VIOLATION_OPTIONS_MAP.put( "Cost"  , "sdp.inventory.detailAsset.Cost");
		PROJ_VIOLATION_OPTIONS_MAP.put( "Hours"  , "sdp.admin.auditsettings.scanonce.hour");
		
		PROJ_DUE_OVERDUE_OPTIONS_MAP.put( "Due"  , "sdp.dashboard.project.due");
		PROJ_DUE_OVERDUE_OPTIONS_MAP.put( "Overdue"  , "sdp.reports.ReportWOList.overDue");
		
		PROJ_SITE_DEPT_OPTIONS_MAP.put( "Site"  , "sdp.requests.common.site");
		PROJ_SITE_DEPT_OPTIONS_MAP.put( "Department"  , "sdp.requests.common.dept");
		
		PROJ_TYPE_PRIORITY_OPTIONS_MAP.put("Priority", "sdp.requests.common.priority");
		PROJ_TYPE_PRIORITY_OPTIONS_MAP.put("ProjectType", "project.type");
		
		// populateMap pairs the two arrays by index, so each option id and its label key must sit
		// at the same position.
		populateMap(CHANGE_DROPDOWN_MAP, new String[]{"CHANGETYPE","PRIORITY","URGENCY","IMPACT"}, new String[]{"sdp.home.globalview.changetype","sdp.requests.common.priority","sdp.itil.common.urgency","sdp.problem.impact"});
		populateMap(PROBLEM_DROPDOWN_MAP, new String[]{"PRIORITY","URGENCY","IMPACT"}, new String[]{"sdp.requests.common.priority","sdp.itil.common.urgency","sdp.problem.impact"});
	}	
	
	/**
	 * Copies the map, keeping key order, with each value replaced by its localized string. The
	 * source map is not changed.
	 */
	private static  Map<String, String> convertMapValuesToI18NValues( Map<String, String> map , SDResourceBundle bnd ) throws Exception {
		Map<String, String> resultMap = new LinkedHashMap<String, String>();
		for(Iterator< Map.Entry<String, String>> itr = map.entrySet().iterator() ; itr.hasNext(); ) {
			Map.Entry<String, String> entry = itr.next();
			resultMap.put(entry.getKey(), bnd.getString(entry.getValue()));
		}
		return resultMap;
	}
	
	/**
	 * Builds a breakdown group named MOD. Each map entry becomes an option with the key as id and
	 * the localized value as label, and selectedOption is stored as given.
	 */
	private static JSONObject getBirdsViewTypeDropdownJson(Map<String,String> dropDownValMap,String selectedOption,SDResourceBundle bnd) throws Exception{		
		JSONArray options = new JSONArray();
		for(Iterator<Map.Entry<String, String>> itr = dropDownValMap.entrySet().iterator() ; itr.hasNext(); )	{
			Map.Entry<String, String> entry = itr.next();
			JSONObject optionObj = new JSONObject();
			optionObj.put("id",entry.getKey());
			optionObj.put("displayname", bnd.getString(entry.getValue()));
			options.put(optionObj);		
		}
		return (new JSONObject()).put("name","MOD").put("title", bnd.getString(WIDGET_TYPE_DROPDOWN_TITLE)).put("options", options).put("selected_option", selectedOption);	
	}
	
	/**
	 * Builds the TIMEPERIOD group with seven fixed options. time and timeDisplay are parallel, so
	 * an id added to one needs its label at the same index in the other.
	 */
	private static JSONObject getBirdsViewTimePeriodDropdownJson(String selectedOption,SDResourceBundle bnd) throws Exception{
		JSONObject timePeriodOptions = new JSONObject();
		timePeriodOptions.put("name", "TIMEPERIOD");
		timePeriodOptions.put("title",bnd.getString(TIMEPERIOD_DROPDOWN_TITLE));
		String[] time = {"this_week","next_week","this_month","next_month","nt_7","nt_15","nt_30"};
		String[] timeDisplay = {"sdp.reports.thisweek","sdp.home.globalview.nextweek","sdp.reports.thismonth","sdp.home.globalview.nextmonth","sdp.home.globalview.next7days","sdp.home.globalview.next15days","sdp.home.globalview.next30days"};
		JSONArray options = new JSONArray();
		for(int i=0;i<time.length;i++){
			JSONObject optionObj = new JSONObject();
			optionObj.put("id",time[i]);
			optionObj.put("displayname", bnd.getString(timeDisplay[i]));
			options.put(optionObj);	
		}
		timePeriodOptions.put("options", options);
		timePeriodOptions.put("selected_option", selectedOption);
		return timePeriodOptions;
	}
	
	/**
	 * Returns a new array one element longer with newvalue at the end; for example, [a, b] plus c
	 * gives [a, b, c]. x is left unchanged and must not be null.
	 */
	private static String[] addToArray(String[] x, String newvalue) {	    
		String[] temp= new String[x.length + 1];
		int i;     
		for (i=0; i < x.length; i++) {
			temp[i] = x[i];
		}
		temp[i] = newvalue;
		return temp;
	} 

	/**
	 * Puts options[i] to displayNames[i] for each index of options. displayNames must be at least
	 * as long, or an ArrayIndexOutOfBoundsException is thrown.
	 */
	private static void populateMap(Map<String,String> map , String[] options, String[] displayNames ) {
		for ( int i = 0 ; i < options.length ; i++ ) {
			map.put(options[i], displayNames[i]);
		}
	}
	
	/**
	 * Bundle keys for the dropdown titles. Like WIDGET_URL, they are compile-time constants, so
	 * constant bodies can use them.
	 */
	private static final String WIDGET_TYPE_DROPDOWN_TITLE = "sdp.dashboard.common.select.title.widgettype";
	private static final String TIMEPERIOD_DROPDOWN_TITLE = "sdp.dashboard.common.select.title.timeperiod";
	
	
	/**
	 * Prints module, number and graph flag; for example, RequestsBy gives Module : Request,
	 * WidgetIdInEnum : 1, isGraph : false. name() and valueOf still use the constant name.
	 */
	@Override
	public String toString(){
		return "Module : "+getModuleName()+", WidgetIdInEnum : "+widgetIdInModule+", isGraph : "+isGraphBasedReport;
	}
	
	
	/**
	 * Finds the component-type row whose InternalComponentType name equals productTypeName and
	 * returns that row's ComponentType name, so the workstation title follows the stored component
	 * type name.
	 */
	private static String getEditedProductType(String productTypeName) throws Exception{
		DataObject typeDO = getAllComponentTypes();
		Criteria cri = new Criteria(Column.getColumn("InternalComponentType","COMPONENTTYPENAME"),productTypeName,QueryConstants.EQUAL,false);
		return (String)typeDO.getValue("ComponentType", "COMPONENTTYPENAME", cri);
	}
	
	/**
	 * Reads the joined component-type data from the cache under PRODUCTTYPESDO. On a miss, it
	 * builds the data from the database and caches it.
	 */
	private static DataObject getAllComponentTypes() throws Exception{
		List tableNames =new ArrayList();
		tableNames.add("ComponentType");
		tableNames.add("ResourceType");
		tableNames.add("InternalComponentType");
		tableNames.add("ResourceCategory");
		// The same four table names are passed when reading and when storing the cache entry.
		DataObject ptDO = (DataObject)CacheManager.getCacheRepository().getFromCache("PRODUCTTYPESDO",tableNames,true);
		if(ptDO==null){
				SelectQueryImpl sql= new SelectQueryImpl(new Table("ComponentType"));
				String[] typeId ={"COMPONENTTYPEID"};
				// ComponentType is joined to InternalComponentType on COMPONENTTYPEID, and to
				// ResourceType and ResourceCategory on their ids, all with join type 1. The
				// selected columns of all four tables are what getEditedProductType filters.
				Join typeJoin = new Join( "ComponentType", "InternalComponentType", typeId, typeId, 1 );
				sql.addJoin(typeJoin);
				sql.addSelectColumn(Column.getColumn("ComponentType", "*"));
				sql.addSelectColumn(Column.getColumn("InternalComponentType","*"));
			    String[] resourceTypeId ={"RESOURCETYPEID"};	
			    Join resourceTypeJoin = new Join( "ComponentType", "ResourceType", resourceTypeId, resourceTypeId, 1 );
				sql.addJoin(resourceTypeJoin);
				String[] resourceCategoryId ={"RESOURCECATEGORYID"};	
			    Join resourceCategoryJoin = new Join( "ComponentType", "ResourceCategory", resourceCategoryId, resourceCategoryId, 1 );
				sql.addJoin(resourceCategoryJoin);
				sql.addSelectColumn(Column.getColumn("ResourceCategory","*"));
				sql.addSelectColumn(Column.getColumn("ResourceType","*"));
			    // Only visible component types are loaded, so getEditedProductType does not find a
			    // hidden type.
			    sql.setCriteria(new Criteria(Column.getColumn("ComponentType", "ISVISIBLE"), true, QueryConstants.EQUAL));
			    ptDO=DataAccessUtil.getInstance().get(sql);
			    // The fresh result is cached, so later calls skip the query until the cache entry
			    // is gone.
			    CacheManager.getCacheRepository().addToCache("PRODUCTTYPESDO",ptDO,tableNames);
		}
		return ptDO;
	}

}
