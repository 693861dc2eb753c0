/*
 * Struts action that serves dashboard widget data to technicians. A saveGraphType request with a
 * valid graphType and a widgetId only stores the user's graph preference for that widget and ends
 * with no forward. Any other request looks up the widget's module and checks it against the user's
 * view permissions. KPI widgets then forward to a view with a label, value and link taken from the
 * chart data. Other widgets get their chart JSON written straight to the response, and some
 * Request and MSP_Executive charts also record the widget id and graph type as preferences.
 */
package com.calvodex.servicedesk.dashboard.action;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.utils.SDAuthorizationUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardUtil;
import com.calvodex.servicedesk.dashboard.util.DashBoardWidgetDetailsEnum;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class WidgetDetailsAction extends Action
{

    private static Logger logger = Logger.getLogger(WidgetDetailsAction.class.getName());

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
    {

        // Returning null from execute means no forward, so nothing is rendered when the Dashboard
        // module is disabled; non-Technician users are sent to AuthError before any parameter is
        // read.
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("Dashboard"))
        {
            return null;
        }
        else if (!"Technician".equals(ServiceDeskUtil.getInstance().getUserType()))
        {
            return mapping.findForward("AuthError");
        }

        String widgetId = request.getParameter("widgetId");

        // When saveGraphType is requested but graphType or widgetId is missing, the request does
        // not fail here; it falls through to the normal widget handling below.
        if ("saveGraphType".equals(request.getParameter("action")))
        {
            if (request.getParameter("graphType") != null && widgetId != null)
            {
                String graphType = request.getParameter("graphType");
                // An unsupported graph type gets HTTP 412 and nothing is stored.
                if (!DashBoardUtil.getInstance().isValidGraphType(graphType))
                {
                    response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "Unsupported graphType");
                    return null;
                }
                // The preference key comes from the widget's enum, found through the widget name
                // for this id; the chosen graph type is saved under that key and no view is
                // forwarded.
                DashBoardWidgetDetailsEnum widgetEnum = ManagerialDashBoardUtil.getInstance().getWidgetEnumOfReport(DashBoardUtil.getInstance().getWidgetName(widgetId));
                ServiceDeskUtil.getInstance().setUserPreference(request, widgetEnum.getGraphTypePreferenceName(), graphType);

                return null;
            }
        }

        String widgetModule = DashBoardUtil.getInstance().getWidgetModule(widgetId);
        // Permission is decided per widget module by checkUserModulePermission, so a denied user
        // gets AuthError before any chart data is built.
        boolean isPermitted = checkUserModulePermission(request, widgetModule);

        if (!isPermitted)
        {
            return mapping.findForward("AuthError");
        }
        request.setAttribute("widgetModule", widgetModule);
        String isKPIWidget = request.getParameter("isKPIWidget");
        if ("true".equals(isKPIWidget))
        {
            String lable = "";
            String value = "";
            String url = "";
            try
            {
                Map chartData = DashBoardUtil.getInstance().getChartData(request, widgetId);
                Map data = (Map) chartData.get("Data");
                url = (String) chartData.get("link");
                // After the loop, lable holds the last key the iterator returned, and value is
                // looked up for that key; for a Data map with one entry such as Open -> 12, the
                // result is lable Open and value 12.
                Iterator itr = data.keySet().iterator();
                while (itr.hasNext())
                {
                    lable = (String) itr.next();
                }
                value = (String) data.get(lable);
            }
            catch (Exception e)
            {
                logger.log(Level.INFO, "Error on geting kpi widget details {0}", e.getMessage());
                e.printStackTrace();
            }
            Map result = new HashMap();
            result.put("lable", lable);
            result.put("value", value);
            result.put("url", url);

            request.setAttribute("data", result);
            return mapping.findForward("showkpiwidgets");
        }

        // isFusionChart is fixed to true and forwardTo is never assigned, so a non-null widgetId
        // always writes chart JSON below, and a null widgetId reaches the final findForward with
        // null.
        boolean isFusionChart = true;
        String forwardTo = null;
        Long accountId = WebClientUtil.getAccountId();

        if (widgetId != null)
        {
            {
                if (isFusionChart)
                {
                    String data = DashBoardUtil.getInstance().getJSONData(request);
                    // graphType is read from the request attributes, not the parameters, so it is
                    // null unless earlier processing of this request stored it.
                    String graphType = (String) request.getAttribute("graphType");

                    // Only Request and MSP_Executive widgets that have a graph type record
                    // preferences. The open-request pie chart and the SLA-violated chart remember
                    // their widget id, and MSP_Executive widgets store the HTML-encoded type
                    // parameter as their graph type.
                    if (("Request".equals(widgetModule) || "MSP_Executive".equals(widgetModule)) && graphType != null)
                    {
                        DashBoardWidgetDetailsEnum widEnum = ManagerialDashBoardUtil.getInstance().getWidgetEnumOfReport(DashBoardUtil.getInstance().getWidgetName(widgetId));
                        if (DashBoardWidgetDetailsEnum.OpenRequestPieChart == widEnum)
                        {
                            ServiceDeskUtil.getInstance().setUserPreference(accountId.longValue(), "DASHBOARD-OPENREQ-PIECHART-WID", widgetId);
                        }
                        else if (DashBoardWidgetDetailsEnum.SLAViolatedChart == widEnum)
                        {
                            ServiceDeskUtil.getInstance().setUserPreference(accountId.longValue(), "DASHBOARD-SLA-VIOLATED-WID", widgetId);
                        }
                        if ("MSP_Executive".equals(widEnum.getModuleName()))
                        {
                            ServiceDeskUtil.getInstance().setUserPreference(accountId.longValue(), widEnum.getGraphTypePreferenceName(), XSSEncoder.getInstance().encodeHTML(request.getParameter("type")));
                        }
                    }
                    Map chartData = new HashMap();
                    // data must be JSON object text, because JSONObject's constructor throws on
                    // anything else and that exception propagates out of execute.
                    chartData.put("chartData", new JSONObject(data));
                    chartData.put("graphType", graphType);
                    chartData.put("isJsonChartData", isFusionChart);
                    // The body is plain text in UTF-8 holding a JSON object with chartData,
                    // graphType and isJsonChartData keys, so the caller parses it as JSON itself.
                    response.setContentType("text/plain");
                    response.setCharacterEncoding("UTF-8");
                    response.getWriter().write(new JSONObject(chartData).toString());
                    return mapping.findForward(null);
                }
            }
        }

        return mapping.findForward(forwardTo);
    }

    /**
     * Holders of the SDAdmin role see every widget; others need the view permission that matches
     * the module. A module not listed here, or Project outside a service desk build, leaves the
     * result false.
     */
    private boolean checkUserModulePermission(HttpServletRequest request, String widgetModule) throws Exception
    {
        boolean permitted = request.isUserInRole("SDAdmin");
        if (!permitted)
        {
            SDAuthorizationUtil sdpAuthUtil = ServiceDeskUtil.getSDAuthorizationUtil();

            if ("Request".equals(widgetModule))
            {
                permitted = sdpAuthUtil.isUserPermitted(request, "ViewRequests");
            }
            else if ("Change".equals(widgetModule))
            {
                permitted = sdpAuthUtil.isUserPermitted(request, "ViewChanges");
            }
            else if ("Problem".equals(widgetModule))
            {
                permitted = sdpAuthUtil.isUserPermitted(request, "ViewProblems");
            }
            else if ("Asset".equals(widgetModule))
            {
                permitted = sdpAuthUtil.isUserPermitted(request, "ViewInventoryWS");
            }
            else if ("Project".equals(widgetModule))
            {
                if (ServiceDeskUtil.getInstance().isServiceDeskBuild())
                {
                    // The bridge is loaded by class name at run time; if it cannot be loaded or
                    // instantiated, the exception propagates out of execute.
                    AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
                    permitted = sdpBridge.isUserAllowedToViewProjectsTab();
                }
            }
            else if ("MSP_Executive".equals(widgetModule))
            {
                permitted = ServiceDeskUtil.getInstance().isUserContainsRole("MSPDashboardOwner");
            }
        }
        return permitted;
    }

}
