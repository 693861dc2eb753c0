/*
 * Builds the JSON configuration for dashboard charts: an angular gauge, a 2D pie, a multi-series
 * 3D column, a stacked 3D bar, a 3D column and a 2D doughnut. Each construct method starts from a
 * fresh default-attribute map returned by a private getter. It lays caller values over that map,
 * in an order that differs per method, and stores the result under "chart" beside data sections
 * such as categories, dataset, data, dials, trendpoints and styles. Most methods remove their data
 * entries from the caller's map, so a map passed in is changed by the call. Drill-down links carry
 * an "n-" prefix unless the Dashboard global setting isNewWindow is "false".
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class helps to construct the specified chart
 * 
 */
public class ConstructFusionChart {

    /**
     * Shared instance handed out by getInstance. The class keeps no per-call state, so every
     * construct method works only on its arguments and the static logger.
     */
    public static ConstructFusionChart consFChart = null;

    /**
     * Returns the unique consFChart
     *
     * @return unique ConstructFusionChart object
     * @throws Exception
     */
    public static ConstructFusionChart getInstance() throws Exception {

        // The instance is created on the first call only, and later calls return that same object.
        if (consFChart == null) {

            consFChart = new ConstructFusionChart();

        }

        return consFChart;

    }

    /**
     * Logs incoming data at FINE and the finished JSON of each chart at FINER.
     */
    private static Logger logger = Logger.getLogger(ConstructFusionChart.class.getName());

    /**
     * Construct the angular chart with the passed dial,chart,trendpoints,style
     * and apply style properties
     *
     *
     * @param chartDataProperties
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject constructAngularChartJSON(Map chartDataProperties) throws Exception {

        // Builds the gauge in layers. The defaults come from the private getters, and the caller's
        // sub-maps are laid over them. The fixed colorrange, chart, trendpoints, dials and styles
        // sections follow. Each getter returns a new map, so overriding here never alters later
        // calls.
        JSONObject angularChartJson = new JSONObject();
        Map chartProperties = getDefaultAngularChartProperties();
        Map dialProperties = getDefaultAngularDials();
        // Starts empty rather than defaulted. When chartDataProperties is null or empty it stays
        // empty and no trendpoints section is written. The one-point default is used only when a
        // non-empty map lacks trendPoints.
        Map trendPoints = new LinkedHashMap();
        Map styles = getDefaultAngularStyles();
        Map applyStylesTo = getDefaultAngularStylesObjects();

        // Each sub-map is overlaid with putAll, so a caller key replaces the default of the same
        // name and unknown keys are added. Null or empty sub-maps keep the defaults.
        if (chartDataProperties != null && !chartDataProperties.isEmpty()) {

            //insert user defined values into angularChartProperties
            Map tempMap = null;
            tempMap = (Map) chartDataProperties.get("chartProperties");
            if (tempMap != null && !tempMap.isEmpty()) {
                chartProperties.putAll(tempMap);
            }

            //insert user defined values into angularDialProperties
            tempMap = (Map) chartDataProperties.get("dialProperties");
            if (tempMap != null && !tempMap.isEmpty()) {
                dialProperties.putAll(tempMap);
            }

            //insert user defined values into angularTrendPointProperties
            tempMap = (Map) chartDataProperties.get("trendPoints");

            // Trend points are replaced wholesale, not merged. Caller entries must be
            // AngularDataProperties keyed "1" to "n" with no gaps, because the loop below fetches
            // them by exactly those keys.
            if (tempMap != null && !tempMap.isEmpty()) {
                trendPoints = tempMap;
            } else {
                trendPoints = getDefaultAngularTrendPoints();
            }

            //insert user defined values into angularStyleProperties
            tempMap = (Map) chartDataProperties.get("styles");
            // Style entries merge by key with the defaults "1" (LimitFont) and "2" (pivotGlow). A
            // caller entry under "1" therefore replaces LimitFont, while one under "3" adds a
            // third style.
            if (tempMap != null && !tempMap.isEmpty()) {
                styles.putAll(tempMap);
            }

            //insert user defined values into angularApplyStylesToProperties
            tempMap = (Map) chartDataProperties.get("applyStylesTo");
            if (tempMap != null && !tempMap.isEmpty()) {
                applyStylesTo.putAll(tempMap);
            }

        }

        //[<colorrange>[ `{`<color>`:`[`{`<code>`:`F9F9F9`}`]`}]
        angularChartJson.put("colorrange", new JSONObject().put("color", new JSONArray().put(new JSONObject().put("code", "F9F9F9"))));

        angularChartJson.put("chart", chartProperties);

        //trendpoints: one point per entry of trendPoints, keyed "1" to "n"
        if (trendPoints != null && !trendPoints.isEmpty()) {

            JSONArray trendDataArr = new JSONArray();
            // The array is attached before it is filled; org.json stores the array object itself,
            // so points put afterwards appear in the output.
            angularChartJson.put("trendpoints", new JSONObject().put("point", trendDataArr));

            //add each trendpoint values inside trendPoints map
            for (int i = 1; i <= trendPoints.size(); i++) {
                // Keys are looked up as "1" up to the map size. A map keyed otherwise, for example
                // "0" and "1", yields a null entry for "2", and getTrendPointDataMap then throws
                // NullPointerException.
                AngularDataProperties adp = (AngularDataProperties) trendPoints.get(Integer.toString(i));
                trendDataArr.put(adp.getTrendPointDataMap());

            }

        }

        //dials: the main dial followed by any additional dials
        if (dialProperties != null && !dialProperties.isEmpty()) {

            JSONArray dialDataArr = new JSONArray();
            angularChartJson.put("dials", new JSONObject().put("dial", dialDataArr));

            // The merged main dial always comes first. With null input it is the pure default
            // dial, with value 7.
            dialDataArr.put(dialProperties);

            //additional dials can be passed as dialProperties2 to dialProperties4
            for (int i = 2; i < 5; i++) {
                // Null-guarded because this loop runs even when chartDataProperties was null,
                // since the dial defaults are never empty. Each extra dial starts from fresh
                // defaults, not from the main dial's overrides: dialProperties2 with only value
                // set still gets colour ffb200.
                Map tempMap = chartDataProperties != null ? (Map) chartDataProperties.get("dialProperties" + i) : null;
                if (tempMap != null && !tempMap.isEmpty()) {
                    Map additionalDialProperties = getDefaultAngularDials();
                    additionalDialProperties.putAll(tempMap);
                    dialDataArr.put(additionalDialProperties);
                }
            }

        }

        //[<styles>[ `{\"definition\":` <JSONArray of styles>,`\"application\":` <JSONArray of styles>`}`]
        if (styles != null && !styles.isEmpty()) {

            JSONObject stylesJson = new JSONObject();
            JSONArray styleArr = new JSONArray();
            // Keys are tried from "1" up to the size, and entries that are null or give an empty
            // map are skipped. Example: the two defaults plus a caller key "5" give size 3. Keys
            // 1, 2 and 3 are tried, so the "5" entry is never reached.
            for (int i = 1; i <= styles.size(); i++) {
                AngularDataProperties adp = (AngularDataProperties) styles.get(Integer.toString(i));
                if (adp != null) {
                    Map map = adp.getStyleDataInMap();
                    if (!map.isEmpty()) {

                        styleArr.put(map);

                    }
                }
            }

            // definition is written only when at least one style produced data. The check before
            // the final put leaves out a styles object that ended up with no keys.
            if (styleArr.length() > 0) {
                stylesJson.put("definition", styleArr);
            }

            // Application targets are read only inside the styles branch, so with no styles
            // applyStylesTo has no effect.
            if (applyStylesTo != null && !applyStylesTo.isEmpty()) {

                JSONArray applicationArr = new JSONArray();
                for (int i = 1; i <= applyStylesTo.size(); i++) {
                    AngularDataProperties adp = (AngularDataProperties) applyStylesTo.get(Integer.toString(i));
                    if (adp != null) {
                        Map map = adp.getStyleApplyToDataInMap();
                        if (!map.isEmpty()) {
                            applicationArr.put(map);
                        }
                    }
                }

                if (applicationArr.length() > 0) {
                    stylesJson.put("application", applicationArr);
                }

            }

            if (stylesJson.length() > 0) {
                angularChartJson.put("styles", stylesJson);
            }

        }

        logger.log(Level.FINER, "Final AngularChartJson is ", angularChartJson);

        return angularChartJson;

    }

    /**
     * Construct Pie 2D chart with the specified pie-slice values and chart
     * properties
     *
     * @param chartProperties
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject constructPie2DChartJSON(Map chartProperties) throws Exception {

        JSONObject pie2DJson = new JSONObject();
        ArrayList<PieDataProperties> data = null;
        // A null or empty map means no slices: only the defaults and the flag set to true are
        // returned, with no data array.
        if (chartProperties != null && chartProperties.size() != 0) {
            // Removes the slice list from the caller's own map. It does not end up among the chart
            // attributes, and a second call with the same map finds no data.
            data = (ArrayList) chartProperties.remove("pieDataProperties");
            // Defaults are merged in only when the caller gives no palette, and caller values then
            // win because they are applied last. With a palette present, the caller's map alone
            // becomes the chart section.
            if (!chartProperties.containsKey("palette")) {
                Map tmpProperties = getDefaultPieChartProperties();
                tmpProperties.putAll(chartProperties);
                chartProperties = tmpProperties;
            }
            logger.log(Level.FINE, "Data in constructPie2DChart::: {0}", data);
        } else {
            chartProperties = getDefaultPieChartProperties();
        }

        pie2DJson.put("chart", chartProperties);
        // Preset to true so a result without slice data still shows the pie option. It is
        // overwritten below when a slice list exists.
        pie2DJson.put("shouldShowPieOption", true);

        if (data != null) {

            boolean linkingReq = true;

            // linkingDataReq must hold a Boolean, because the cast unboxes it. A missing key keeps
            // links on.
            if (chartProperties.containsKey("linkingDataReq")) {
                linkingReq = (boolean) chartProperties.get("linkingDataReq");
            }

            JSONArray pieDataArr = new JSONArray();
            // The option is shown when the list is empty or any slice is above zero. It is hidden
            // only when every slice is zero or less. Example: values 0,0 give false, while 0,3
            // give true.
            boolean shouldShowPieOption = data.isEmpty();

            for (PieDataProperties obj : data) {
                Map tempObj = obj.getPieDataInMap(linkingReq);
                // value must parse as an int. A decimal such as "2.5" throws NumberFormatException
                // out of the method.
                if (Integer.parseInt(tempObj.get("value").toString()) > 0) {

                    shouldShowPieOption = true;

                }
                pieDataArr.put(tempObj);

            }

            pie2DJson.put("data", pieDataArr);
            pie2DJson.put("shouldShowPieOption", shouldShowPieOption);

        }

        logger.log(Level.FINER, "Final Pie2DChartJson is ", pie2DJson);

        return pie2DJson;

    }

    /**
     * Construct MSColumn 3D chart with the specified category and column
     * values and chart properties
     *
     * @param chartDataProperties
     * @param request
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject constructMSColumn3DChartJSON(Map chartDataProperties, HttpServletRequest request) throws Exception {

        JSONObject msColumnJson = new JSONObject();

        // The bundle for the request is used only to localise the "Not Assigned" category label.
        SDResourceBundle bnd = new SDResourceBundle(request);

        Map chartProperties = getDefaultMSColumnChartProperties();
        // chartDataProperties must be non-null, since it is read and changed directly. The data
        // map and the colour list are removed before the overlay so they stay out of the chart
        // section, while all other caller keys override the defaults.
        Map data = (Map) chartDataProperties.remove("MSColumn3DDataProperties");
        ArrayList dataSeriesColor = (ArrayList) chartDataProperties.remove("dataSeriesColor");

        // dataSeriesNames is not removed, so it is copied into the chart section as well and is
        // still read from chartDataProperties below.
        chartProperties.putAll(chartDataProperties);

        msColumnJson.put("chart", chartProperties);

        logger.log(Level.FINE, "Data in constructMSColumn3DChart::: {0} ", data);

        // data maps each category key to a list holding one value per series. It may also hold a
        // "urlMap" entry that maps the same keys to per-series link lists.
        if (data != null) {
            boolean linkingReq = true;
            if (chartProperties.containsKey("linkingDataReq")) {
                linkingReq = (boolean) chartProperties.get("linkingDataReq");
            }

            JSONArray categoryValArr = new JSONArray();

            // Removed before the category loop so that urlMap is not drawn as a category.
            Map urlMap = (Map) data.remove("urlMap");

            String label = "label";
            String value = "value";

            int keyIndex = 0;

            // keyMap records each category's position and its raw key. The value loop walks
            // data.values() and uses it to find each category's url list, which relies on keySet
            // and values iterating in the same order.
            Hashtable keyMap = new Hashtable();

            for (Iterator it = data.keySet().iterator(); it.hasNext();) {

                JSONObject categoryObj = new JSONObject();

                String keyStr = it.next().toString();

                // The raw key is kept because urlMap is keyed by the untranslated text, while the
                // label shows the localised one.
                String tempKeyStr = keyStr; // actual key value
                if ("Not Assigned".equals(keyStr)) {
                    keyStr = bnd.getString("sdp.common.notassigned");
                }

                // Labels longer than 8 characters are cut, with the full text as tooltip.
                // "Hardware Issues" shows as "Hardware.." with toolText "Hardware Issues", while
                // "Network" (7 characters) is shown whole.
                if (keyStr.length() > 8) {
                    categoryObj.put(label, keyStr.substring(0, 8) + "..");
                    categoryObj.put("toolText", keyStr);
                } else {
                    categoryObj.put(label, keyStr);
                }
                keyMap.put(keyIndex, tempKeyStr);
                keyIndex++;

                categoryValArr.put(categoryObj);
            }
            // The categories section is left out when data had no keys besides urlMap.
            if (categoryValArr.length() > 0) {
                msColumnJson.put("categories", new JSONArray().put(new JSONObject().put("category", categoryValArr)));
            }

            // One dataset is built per series name. Without names, a single unnamed dataset is
            // built from index 0 of each list.
            int dataSetCnt = 1; // default count

            ArrayList dataSeriesNames = (ArrayList) chartDataProperties.get("dataSeriesNames");

            if (dataSeriesNames != null) {
                dataSetCnt = dataSeriesNames.size();
            }
            JSONArray dataSetJsonArr = new JSONArray();
            msColumnJson.put("dataset", dataSetJsonArr);
            for (int cnt = 0; cnt < dataSetCnt; cnt++) {

                JSONObject dataSetValObj = new JSONObject();

                if (dataSeriesNames != null) {
                    dataSetValObj.put("seriesName", dataSeriesNames.get(cnt));
                }
                // The colour list needs at least as many entries as there are datasets. This get
                // sits outside the try blocks, so a shorter list throws IndexOutOfBoundsException
                // from the method.
                if (dataSeriesColor != null && (dataSeriesNames != null || !data.isEmpty())) {
                    dataSetValObj.put("color", dataSeriesColor.get(cnt));
                }

                JSONArray dataArr = new JSONArray();
                // Datasets are appended only when there are categories, so with empty data the
                // dataset array stays empty.
                if (!data.isEmpty()) {
                    dataSetValObj.put("data", dataArr);
                    dataSetJsonArr.put(dataSetValObj);
                }
                int keyCnt = 0;

                // Walks the categories in header order and takes the cnt-th value of each list as
                // this series' point.
                for (Iterator iter = data.values().iterator(); iter.hasNext();) {

                    JSONObject dataJson = new JSONObject();
                    // The point is added before it is filled, so every category produces a point
                    // even if reading its value fails.
                    dataArr.put(dataJson);

                    ArrayList dataSetArr = (ArrayList) iter.next();
                    // A list shorter than the series count, or a non-String entry, makes the catch
                    // below set the value to "0". Example: list ["4"] with two series gives 4 for
                    // the first series and 0 for the second.
                    try {
                        dataJson.put(value, dataSetArr.get(cnt));
                        String val = (String) dataSetArr.get(cnt);
                        try {

                            // Links are added only for non-null, non-zero values, and only when
                            // urlMap was supplied.
                            if (linkingReq && val != null && !"0".equals(val) && urlMap != null) {
                                ArrayList urlArr = (ArrayList) urlMap.get(keyMap.get(keyCnt));

                                // The "n-" form is written first and replaced by the plain url
                                // when the Dashboard setting isNewWindow is exactly "false". Any
                                // other value keeps the prefix.
                                dataJson.put("link", "n-" + urlArr.get(cnt));
                                if ("false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isNewWindow", "Dashboard"))) {
                                    dataJson.put("link", urlArr.get(cnt));
                                }
                            }

                        } catch (Exception ex) {
                            // A missing url list for the category, or too few urls in it, leaves
                            // the point with its value but no link. Only the trace is printed, and
                            // the build continues.
                            ex.printStackTrace();
                        }
                    } catch (Exception e) {
                        dataJson.put(value, "0");
                    }
                    keyCnt++;
                }
            }
        }

        logger.log(Level.FINER, "Final MSColumnJson is", msColumnJson);

        return msColumnJson;

    }

    /**
     * Construct Stacked 3D bar chart with the specified data values and chart
     * properties
     *
     * @param chartDataProperties
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject constructStacked3DBarChartJSON(Map chartDataProperties) throws Exception {

        JSONObject stacked3DBarJson = new JSONObject();
        // chartDataProperties must be non-null. The bar data is removed from it so that it stays
        // out of the chart section.
        Map data = (Map) chartDataProperties.remove("3DBarDataProperties");

        // Without bar data the method returns another layout. It uses MS line defaults with no
        // caller overrides, plus categories and dataset from a StackedJsonDataProperties object.
        // If that object is absent, only the chart section is returned.
        if (data == null || data.isEmpty()) {

            Map chartProperties = getDefaultMSLineChartProperties();
            StackedJsonDataProperties prop = (StackedJsonDataProperties) chartDataProperties.remove("StackedDataProperties");

            stacked3DBarJson.put("chart", chartProperties);

            //categories,dataSet
            if (prop != null) {

                // This JSON must contain both "categories" and "dataset" arrays; getJSONArray
                // throws JSONException when either is missing.
                JSONObject stackedBarDataJSON = prop.getStackedBarDataJSON();
                stacked3DBarJson.put("categories", stackedBarDataJSON.getJSONArray("categories"));
                stacked3DBarJson.put("dataset", stackedBarDataJSON.getJSONArray("dataset"));

            }

            return stacked3DBarJson;
        }

        Map chartProperties = getDefaultBarChartProperties();
        // The overdue values are removed from the caller's map. columnColor, url, constantUrl and
        // sanitized are only read, so they also land in the chart section after the overlay.
        Map overDueData = (Map) chartDataProperties.remove("bar3DOverDueDataProperties");
        Object columnColor = chartDataProperties.get("columnColor");
        Object url = chartDataProperties.get("url");
        Object constantUrl = chartDataProperties.get("constantUrl"); //when "true", the url is used as is without the day index
        // dataSeriesName is removed before iterating so it is not taken as a category. The overdue
        // map gets the same treatment below.
        Object dataSeriesName = data.remove("dataSeriesName");
        Object overDueDataSeriesName = null;

        if (overDueData != null) {
            overDueDataSeriesName = overDueData.remove("dataSeriesName");
        }

        chartProperties.putAll(chartDataProperties);

        stacked3DBarJson.put("chart", chartProperties);

        logger.log(Level.FINE, "Data in constructStacked3DBarChart::: {0}", data);

        if (data != null) {

            String label = "label";
            String value = "value";
            // Both counters end equal to the category count and are then counted down, giving each
            // point a reversed index.
            int dayCnt = 0;
            int overDueDayCnt = 0;

            JSONArray categoryValArr = new JSONArray();

            for (Iterator it = data.keySet().iterator(); it.hasNext();) {
                JSONObject categoryObj = new JSONObject();
                String labelText = it.next().toString();
                // Labels are HTML-attribute encoded unless the caller sets a "sanitized" key. Only
                // the key's presence is checked, not its value.
                if (!chartDataProperties.containsKey("sanitized")) {
                    labelText = XSSEncoder.getInstance().encodeHTMLAttribute(labelText);//this is added to avoid double encoding for labelTxt
                }
                categoryObj.put(label, labelText);

                categoryValArr.put(categoryObj);
                dayCnt++;
                overDueDayCnt++;
            }
            stacked3DBarJson.put("categories", new JSONArray().put(new JSONObject().put("category", categoryValArr)));

            boolean linkingReq = true;
            if (chartProperties.containsKey("linkingDataReq")) {
                linkingReq = (boolean) chartProperties.get("linkingDataReq");
            }

            //Data addition
            JSONArray dataArr = new JSONArray();

            for (Iterator it = data.values().iterator(); it.hasNext();) {
                JSONObject dataJson = new JSONObject();

                // Decremented before use, so with 3 categories the points get indices 2, 1 and 0
                // in iteration order.
                dayCnt--;

                // Values must be Strings; any other type throws ClassCastException.
                String val = (String) it.next();

                dataJson.put(value, val);
                if (linkingReq && val != null && !"0".equals(val) && url != null) {
                    String tempUrl = "";
                    // Unless constantUrl is "true", the index and the overdue flag are appended.
                    // With url "u", the first of 3 points links to "u2&isOD=false".
                    if (!"true".equals(constantUrl)) {
                        tempUrl = "" + url + dayCnt + "&isOD=false";
                    } else {
                        tempUrl = url + "";
                    }
                    dataJson.put("link", "n-" + tempUrl);
                    if ("false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isNewWindow", "Dashboard"))) {
                        dataJson.put("link", tempUrl);
                    }
                } else {
                    // Zero, null or unlinked points show no value and an empty tooltip.
                    dataJson.put("showValue", "0").put("toolText", "");
                }

                // Every main point carries columnColor, and so does the dataset built below.
                dataJson.put("color", columnColor);
                dataArr.put(dataJson);

            }

            JSONArray dataSetArr = new JSONArray();
            dataSetArr.put(new JSONObject().put("seriesName", dataSeriesName).put("color", columnColor).put("data", dataArr));

            stacked3DBarJson.put("dataset", dataSetArr);

            //Data of OverDue tickets
            if (overDueData != null) {
                // The overdue series uses its own counter over the same category count. Its Nth
                // value therefore links to the same index as the Nth main value, but with
                // isOD=true.
                dataArr = new JSONArray();

                for (Iterator it = overDueData.values().iterator(); it.hasNext();) {

                    JSONObject dataJson = new JSONObject();

                    overDueDayCnt--;

                    String val = (String) it.next();

                    dataJson.put(value, val);
                    if (linkingReq && val != null && !"0".equals(val) && url != null) {
                        String tempUrl = "";
                        if (!"true".equals(constantUrl)) {
                            tempUrl = "" + url + overDueDayCnt + "&isOD=true";
                        } else {
                            tempUrl = url + "";
                        }
                        // The fixed colour F5C944 is set per point only on linked overdue points.
                        // The dataset added below uses the same colour.
                        dataJson.put("color", "F5C944");
                        dataJson.put("link", "n-" + tempUrl);
                        if ("false".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue("isNewWindow", "Dashboard"))) {
                            dataJson.put("link", "" + tempUrl);
                        }
                    } else {
                        dataJson.put("showValue", "0").put("toolText", "");
                    }

                    dataArr.put(dataJson);

                }

                // The overdue dataset is added after the main series.
                dataSetArr.put(new JSONObject().put("seriesName", overDueDataSeriesName).put("color", "F5C944").put("data", dataArr));

            }

        }

        logger.log(Level.FINER, "Final Stacked3DBarJson is ", stacked3DBarJson);

        return stacked3DBarJson;

    }

    /**
     * Construct column 3D chart with the specified category and column values
     * and chart properties
     *
     * @param chartProperties
     * @param request
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject constructColumn3DChartJSON(Map chartProperties, HttpServletRequest request) throws Exception {

        JSONObject column3DJson = new JSONObject();

        new SDResourceBundle(request);

        ArrayList<PieDataProperties> data = null;
        // Defaults are put over the caller's map, so on any shared key the default wins and the
        // caller's map itself is changed. A caller showValues "0" becomes "1". Keys the defaults
        // lack, such as linkingDataReq, survive.
        if (chartProperties != null && chartProperties.size() != 0) {
            chartProperties.putAll(getDefaultBarChartProperties());
            // The data list is removed after the merge; the defaults do not contain this key, so
            // it is still present at this point.
            data = (ArrayList) chartProperties.remove("Column3DDataProperties");
            logger.log(Level.FINE, "Data in constructPie2DChart::: {0}", data);
        } else {
            chartProperties = getDefaultBarChartProperties();
        }
        // paletteColors is set after the merge, replacing any caller value.
        chartProperties.put("paletteColors", "#a6ce39");

        column3DJson.put("chart", chartProperties);

        column3DJson.put("shouldShowPieOption", true);

        logger.log(Level.FINE, "Data in constructColumn3DChart::: {0} ", data);

        if (data != null) {

            // Unlike the pie chart, links stay off unless linkingDataReq is set to true.
            boolean linkingReq = false;

            if (chartProperties.containsKey("linkingDataReq")) {
                linkingReq = (boolean) chartProperties.get("linkingDataReq");
            }

            JSONArray dataArr = new JSONArray();

            // Same visibility rule as the pie chart: true when the list is empty or any value is
            // above zero.
            boolean shouldShowPieOption = data.isEmpty();

            for (PieDataProperties obj : data) {
                Map tempObj = obj.getPieDataInMap(linkingReq);
                if (Integer.parseInt(tempObj.get("value").toString()) > 0) {

                    shouldShowPieOption = true;

                }
                dataArr.put(tempObj);

            }

            column3DJson.put("data", dataArr);

            column3DJson.put("shouldShowPieOption", shouldShowPieOption);

        }

        logger.log(Level.FINER, "Final Column3DJson is", column3DJson);

        return column3DJson;

    }

    /**
     * Construct Doughnut 2D chart with the specified data and slice values and
     * chart properties
     *
     * @param chartProperties
     * @return JSONObject
     * @throws Exception
     */
    public JSONObject constructDoughnut2DChartJSON(Map chartProperties) throws Exception {

        JSONObject doughnut2D = new JSONObject();
        if (chartProperties != null && chartProperties.size() != 0) {
            // A non-empty map is expected to carry an "editedproperties" map. The layers are
            // caller keys, then the defaults on top, then the edited properties over both. A
            // caller captionFontSize "20" becomes "14" unless editedproperties also sets it.
            Map editedProperties = (Map) chartProperties.remove("editedproperties");
            chartProperties.putAll(getDefaultDoughnutChartProperties());
            chartProperties.putAll(editedProperties);
            // The data array is taken out after the merge so it appears only at the top level and
            // not inside chart. It is expected to be a prebuilt JSONArray.
            JSONArray data = (JSONArray) chartProperties.remove("data");
            doughnut2D.put("data", data);
        } else {
            // A null or empty map yields only the defaults and no data key.
            chartProperties = getDefaultDoughnutChartProperties();
        }

        doughnut2D.put("chart", chartProperties);

        return doughnut2D;
    }

    /**
     * returns default angular chart properties
     *
     * @return Map
     * @throws Exception
     */
    private Map getDefaultAngularChartProperties() throws Exception {
        // Every default getter builds a new map on each call, so callers may change the result
        // without touching later calls.
        Map map = new LinkedHashMap();
        map.put("origW", "286");
        map.put("origH", "210");
        map.put("animation", "1");
        map.put("bgColor", "AEC0CA,FFFFFF");
        map.put("fillAngle", "45");
        map.put("bgAlpha", "0,0");
        map.put("lowerLimit", "0");
        // The gauge scale runs from 0 to 20 by default, with the dial placed at 7 by the dial
        // defaults.
        map.put("upperLimit", "20");
        map.put("gaugeStartAngle", "180");
        map.put("gaugeEndAngle", "0");
        map.put("gaugeOuterRadius", "100");
        map.put("manageResize", "1");
        map.put("autoScale", "1");
        map.put("gaugeInnerRadius", "2");
        map.put("showTickValues", "1");
        map.put("showTickMarks", "1");
        map.put("showMajorTickMarks", "1");
        map.put("minorTMAlpha", "0");
        map.put("majorTMNumber", "10");
        map.put("majorTMColor", "8992a5");
        map.put("majorTMHeight", "6");
        map.put("majorTMThickness", "2");
        map.put("baseFontColor", "000000");
        map.put("placeValuesInside", "0");
        map.put("pivotFillMix", "fbca4a");
        map.put("pivotFillRatio", "60,40");
        map.put("pivotBorderThickness", "0");
        map.put("usePlotGradientColor", "0");
        map.put("pivotBorderColor", "000000");
        map.put("pivotRadius", "10");
        map.put("showShadow", "0");
        map.put("toolTipBgColor", "AEC0CA");
        map.put("showGaugeBorder", "1");
        map.put("displayValueDistance", "18");
        map.put("decimalPrecision", "2");
        map.put("tickMarkDecimalPrecision", "0");
        map.put("showPivotBorder", "0");
        map.put("showBorder", "0");
        map.put("baseFont", "Roboto");
        map.put("baseFontSize", "13");
        // baseFontColor was already set to 000000 above. This second put replaces the value, so
        // "#000" is what the map holds.
        map.put("baseFontColor", "#000");
        map.put("outCnvBaseFont", "Roboto");
        map.put("outCnvBaseFontSize", "13");
        map.put("outCnvBaseFontColor", "#000");
        map.put("legendItemFontSize", "13");
        map.put("legendItemFont", "Roboto");
        map.put("legendItemFontColor", "#000");
        map.put("labelFont", "Roboto");
        map.put("labelFontColor", "#000");
        map.put("labelFontSize", "13");
        map.put("captionFontSize", "13");
        map.put("captionFontColor", "#000");
        map.put("captionFont", "Roboto");
        map.put("subCaptionFontSize", "13");
        map.put("subCaptionFontColor", "#000");
        map.put("subCaptionFont", "Roboto");
        return map;
    }

    /**
     * returns default angular dial properties
     *
     * @return Map
     * @throws Exception
     */
    private Map getDefaultAngularDials() throws Exception {
        // Used for the main dial and as a fresh base for each extra dial.
        Map map = new LinkedHashMap();
        map.put("radius", "95");
        map.put("baseWidth", "8");
        map.put("topWidth", "1");
        map.put("color", "ffb200");
        map.put("fillRatio", "90, 10");
        map.put("borderColor", "FFFFFF");
        map.put("value", "7");
        map.put("borderAlpha", "0");
        map.put("bgColor", "F8B706");
        map.put("baseFont", "Roboto");
        map.put("baseFontSize", "13");
        map.put("baseFontColor", "#000");
        map.put("outCnvBaseFont", "Roboto");
        map.put("outCnvBaseFontSize", "13");
        map.put("outCnvBaseFontColor", "#000");
        map.put("legendItemFontSize", "13");
        map.put("legendItemFont", "Roboto");
        map.put("legendItemFontColor", "#000");
        map.put("labelFont", "Roboto");
        map.put("labelFontColor", "#000");
        map.put("labelFontSize", "13");
        map.put("captionFontSize", "13");
        map.put("captionFontColor", "#000");
        map.put("captionFont", "Roboto");
        map.put("subCaptionFontSize", "13");
        map.put("subCaptionFontColor", "#000");
        map.put("subCaptionFont", "Roboto");
        return map;
    }

    /**
     * returns default doughnut chart properties
     *
     * @return Map
     * @throws Exception
     */
    private Map getDefaultDoughnutChartProperties() throws Exception {
        Map map = new LinkedHashMap();

        map.put("autoScale", "1");
        map.put("captionAlignment", "left");
        map.put("captionFontSize", "14");
        map.put("centerLabelBold", "1");
        map.put("centerLabel", "$label");
        // Joins a localised resource string with " 100". The lookup uses the shared ResourcesUtil
        // bundle and not the request's bundle.
        map.put("defaultCenterLabel", ResourcesUtil.getInstance().getResourceBundle().getString("sdp.admin.servicecatalog.resource.sample") + " " + 100);
        map.put("drawCustomLegendIcon", "1");
        map.put("enableSlicing", "0");
        map.put("enableSmartLabels", "0");
        map.put("legendAllowDrag", "1");
        map.put("legendIconScale", "1");
        map.put("legendPosition", "right");
        map.put("manageResize", "1");
        map.put("plotHighlightEffect", "fadeout");
        map.put("showBorder", "0");
        map.put("showLabels", "0");
        map.put("showLegend", "1");
        map.put("showPercentValues", "1");
        map.put("showShadow", "0");
        map.put("showTooltip", "1");
        map.put("showValues", "0");
        map.put("slicingDistance", "1");
        map.put("startingAngle", "310");
        map.put("subcaptionFontBold", "0");
        map.put("subcaptionFontSize", "14");
        map.put("theme", "fint");
        map.put("use3DLighting", "0");
        map.put("showCanvasBorder", "0");

        // The bar defaults form the base and the doughnut values are laid over them, so shared
        // keys take the doughnut value. showShadow becomes "0" and captionFontSize "14", instead
        // of the bar's "1" and "13".
        Map barChart = getDefaultBarChartProperties();
        barChart.putAll(map);
        return barChart;
    }

    /**
     * Construct angular chart's trend points with the specified lowerLimit and
     * upperLimit
     *
     *
     * @param lowerLimit
     * @param upperLimit
     * @return Map
     * @throws Exception
     */
    private Map getDefaultAngularTrendPoints(int lowerLimit, int upperLimit) throws Exception {
        // Spaces the points by integer division of the range by 5 and keys them "1" to "n", as
        // constructAngularChartJSON expects. Example: limits 0 and 20 give step 4 and points 4, 8,
        // 12, 16 and 20.
        Map map = new LinkedHashMap();

        // Equal limits return an empty map.
        if (lowerLimit == upperLimit) {
            // no trend points when both limits are equal
        } else {
            int maxTrendPoints = 5;

            int diff = (upperLimit - lowerLimit);

            diff = diff / maxTrendPoints;

            // A range smaller than 5 gives a step of 0. The count then drops to 2 and the step
            // stays 0, so limits 0 and 3 give two points, both at 0.
            if (diff == 0) {
                maxTrendPoints = 2;
                diff = diff / maxTrendPoints;
            }
            int startVal = lowerLimit;
            for (int i = 1; i <= maxTrendPoints; i++) {

                // The first point sits one step above lowerLimit, so lowerLimit itself is never a
                // point. A reversed range counts down: 20 to 0 gives 16, 12, 8, 4 and 0.
                startVal = startVal + diff;

                AngularDataProperties adp = new AngularDataProperties();
                adp.point_startValue = Integer.toString(startVal);
                map.put(Integer.toString(i), adp);

            }
        }
        logger.log(Level.FINE, "Returning  in getDefaultAngularTrendPoints::: {0}", map);

        return map;
    }

    /**
     * Construct angular chart's trend points
     *
     * @return Map
     * @throws Exception
     */
    private Map getDefaultAngularTrendPoints() throws Exception {
        // A single blank point under key "1", used when a non-empty caller map holds no
        // trendPoints.
        Map map = new LinkedHashMap();
        AngularDataProperties adp;

        adp = new AngularDataProperties();
        map.put("1", adp);
        return map;
    }

    /**
     * Returns angular chart's style properties
     *
     * @return Map
     * @throws Exception
     */
    private Map getDefaultAngularStyles() throws Exception {

        // Two styles keyed "1" and "2", whose names match the entries of
        // getDefaultAngularStylesObjects. Those entries link each style to its target.
        Map map = new LinkedHashMap();
        AngularDataProperties adp;

        adp = new AngularDataProperties();
        adp.style_name = "LimitFont";
        adp.style_type = "font";
        adp.style_face = "Roboto";
        adp.style_size = "20";
        adp.style_color = "000000";
        adp.style_bold = "1";
        adp.style_applyTo = "TRENDVALUES";
        map.put("1", adp);

        adp = new AngularDataProperties();
        adp.style_name = "pivotGlow";
        adp.style_type = "glow";
        adp.style_face = "FFFFFF";
        adp.style_applyTo = "PIVOT";
        map.put("2", adp);

        return map;
    }

    /**
     * Returns angular chart's style application properties
     *
     * @return Map
     * @throws Exception
     */
    private Map getDefaultAngularStylesObjects() throws Exception {
        // Keys match getDefaultAngularStyles. A caller that replaces style "1" keeps this
        // LimitFont target unless applyStylesTo also overrides "1".
        Map map = new LinkedHashMap();
        AngularDataProperties adp;

        adp = new AngularDataProperties();
        adp.style_name = "LimitFont";
        adp.style_applyTo = "TRENDVALUES";
        map.put("1", adp);

        adp = new AngularDataProperties();
        adp.style_name = "pivotGlow";
        adp.style_applyTo = "PIVOT";
        map.put("2", adp);
        return map;
    }

    /**
     * returns default PieChart properties
     *
     * @return Map
     * @throws Exception
     */
    private Map getDefaultPieChartProperties() throws Exception {
        // Used by the pie chart only when the caller gives no palette; the caption defaults to
        // empty.
        Map map = new LinkedHashMap();

        map.put("caption", "");
        map.put("decimals", "0");
        map.put("enableSmartLabels", "1");
        map.put("bgColor", "FFFFFF");
        map.put("canvasBorderAlpha", "30");
        map.put("showCanvasBorder", "1");
        map.put("canvasBorderThickness", "1");
        map.put("canvasBorderColor", "#dddddd");
        map.put("showCanvasBg", "0");
        map.put("numDivLines", "0");
        map.put("showCanvasBase", "0");
        map.put("showBorder", "0");
        map.put("borderColor", "000000");
        map.put("borderThickness", "3");
        map.put("startingAngle", "0");
        map.put("animation", "1");
        map.put("showZeroPies", "1");
        map.put("use3DLighting", "0");
        map.put("showShadow", "1");
        map.put("pieYScale", "42");
        map.put("usePlotGradientColor", "0");
        map.put("pieSliceDepth", "20");
        map.put("showPlotBorder", "0");
        map.put("plotBorderColor", "FFFFFF");
        map.put("plotBorderThickness", "2");
        map.put("plotBorderAlpha", "10");
        map.put("enableRotation", "1");
        map.put("slicingDistance", "20");
        map.put("showFCMenuItem", "0");
        map.put("enableMultiSlicing", "0");
        map.put("showValues", "1");
        map.put("formatNumberScale", "0");
        map.put("showPercentInToolTip", "0");
        map.put("manageResize", "1");
        map.put("autoScale", "1");
        map.put("toolTipSepChar", "=");
        map.put("baseFont", "Roboto");
        map.put("baseFontSize", "13");
        map.put("baseFontColor", "#000");
        map.put("outCnvBaseFont", "Roboto");
        map.put("outCnvBaseFontSize", "13");
        map.put("outCnvBaseFontColor", "#000");
        map.put("legendItemFontSize", "13");
        map.put("legendItemFont", "Roboto");
        map.put("legendItemFontColor", "#000");
        map.put("labelFont", "Roboto");
        map.put("labelFontColor", "#000");
        map.put("labelFontSize", "13");
        map.put("captionFontSize", "13");
        map.put("captionFontColor", "#000");
        map.put("captionFont", "Roboto");
        map.put("subCaptionFontSize", "13");
        map.put("subCaptionFontColor", "#000");
        map.put("subCaptionFont", "Roboto");
        return map;
    }

    /**
     * returns default Bar Chart properties
     *
     * @return Map
     * @throws Exception
     */
    private Map getDefaultBarChartProperties() throws Exception {
        // These defaults form the base for the stacked bar, column and doughnut charts, so a
        // change here alters all three.
        Map map = new LinkedHashMap();

        map.put("caption", "");
        map.put("bgColor", "FFFFFF");
        map.put("showPlotBorder", "1");
        map.put("plotBorderColor", "728c2b");
        map.put("plotBorderAlpha", "30");
        map.put("plotBorderThickness", "1");
        map.put("canvasBorderAlpha", "30");
        map.put("showCanvasBorder", "1");
        map.put("canvasBorderThickness", "1");
        map.put("canvasBorderColor", "#dddddd");
        map.put("usePlotGradientColor", "0");
        map.put("formatNumberScale", "0");
        map.put("showValues", "1");
        map.put("showZeroPies", "1");
        // PYAxisName is preset to "Installed" for every chart built on these defaults, the
        // doughnut included.
        map.put("PYAxisName", "Installed");
        map.put("showBorder", "0");
        map.put("showFCMenuItem", "0");
        map.put("showCanvasBase", "0");
        map.put("showShadow", "1");
        map.put("showCanvasBg", "0");
        map.put("showAlternateHGridColor", "0");
        map.put("showAlternateVGridColor", "0");
        map.put("divlineAlpha", "20");
        map.put("divlineThickness", "1");
        map.put("divlineDashed", "1");
        map.put("divlineDashLen", "1");
        map.put("divlineGapLen", "1");
        map.put("showYAxisValues", "0");
        map.put("bgAlpha", "0,0");
        map.put("chartBottomMargin", "6");
        map.put("labelStep", "1");
        map.put("slantLabels", "1");
        map.put("showLegend", "1");
        map.put("manageResize", "1");
        map.put("autoScale", "1");
        map.put("toolTipSepChar", " = ");
        map.put("baseFont", "Roboto");
        map.put("baseFontSize", "13");
        map.put("baseFontColor", "#000");
        map.put("outCnvBaseFont", "Roboto");
        map.put("outCnvBaseFontSize", "13");
        map.put("outCnvBaseFontColor", "#000");
        map.put("legendItemFontSize", "13");
        map.put("legendItemFont", "Roboto");
        map.put("legendItemFontColor", "#000");
        map.put("labelFont", "Roboto");
        map.put("labelFontColor", "#000");
        map.put("labelFontSize", "13");
        map.put("captionFontSize", "13");
        map.put("captionFontColor", "#000");
        map.put("captionFont", "Roboto");
        map.put("subCaptionFontSize", "13");
        map.put("subCaptionFontColor", "#000");
        map.put("subCaptionFont", "Roboto");
        return map;
    }

    /**
     * returns default MSColumnChart properties
     *
     * @return Map
     * @throws Exception
     */
    private Map getDefaultMSColumnChartProperties() throws Exception {
        // Used only by constructMSColumn3DChartJSON, which lays all remaining caller entries over
        // these values.
        Map map = new LinkedHashMap();

        map.put("caption", "");
        map.put("bgColor", "FFFFFF");
        map.put("showAlternateHGridColor", "0");
        map.put("showAlternateVGridColor", "0");
        map.put("divlineAlpha", "20");
        map.put("divlineThickness", "1");
        map.put("divlineDashed", "1");
        map.put("divlineDashLen", "1");
        map.put("divlineGapLen", "1");
        map.put("legendBgColor", "#ffffff");
        map.put("legendBorderAlpha", "0");
        map.put("legendShadow", "0");
        map.put("formatNumberScale", "0");
        map.put("showValues", "1");
        map.put("PYAxisName", "Installed");
        map.put("numVisiblePlot", "5");
        map.put("showBorder", "0");
        map.put("showFCMenuItem", "0");
        map.put("showCanvasBase", "0");
        map.put("showCanvasBorder", "1");
        map.put("canvasBorderAlpha", "30");
        map.put("canvasBorderColor", "#dddddd");
        map.put("canvasBorderThickness", "1");
        map.put("showShadow", "1");
        map.put("showCanvasBg", "0");
        map.put("showxAxisLine", "0");
        map.put("showyAxisLine", "0");
        map.put("usePlotGradientColor", "0");
        map.put("showPlotBorder", "0");
        map.put("valueFontColor", "#ffffff");
        map.put("showYAxisValues", "1");
        map.put("bgAlpha", "0,0");
        map.put("labelDisplay", "AUTO");
        map.put("yAxisNameWidth", "5");
        map.put("labelPadding", "");
        map.put("xAxisNamePadding", "0");
        map.put("chartBottomMargin", "4");
        map.put("canvasBottomMargin", "3");
        map.put("legendPadding", "");
        map.put("legendPosition", "right");
        map.put("chartLeftMargin", "25");
        map.put("manageResize", "1");
        map.put("autoScale", "1");
        map.put("baseFont", "Roboto");
        map.put("baseFontSize", "13");
        map.put("baseFontColor", "#000");
        map.put("outCnvBaseFont", "Roboto");
        map.put("outCnvBaseFontSize", "13");
        map.put("outCnvBaseFontColor", "#000");
        map.put("legendItemFontSize", "13");
        map.put("legendItemFont", "Roboto");
        map.put("legendItemFontColor", "#000");
        map.put("labelFont", "Roboto");
        map.put("labelFontColor", "#000");
        map.put("labelFontSize", "13");
        map.put("captionFontSize", "13");
        map.put("captionFontColor", "#000");
        map.put("captionFont", "Roboto");
        map.put("subCaptionFontSize", "13");
        map.put("subCaptionFontColor", "#000");
        map.put("subCaptionFont", "Roboto");
        return map;
    }

    /**
     * Returns the MS Line chart properties
     *
     * @return Map
     * @throws Exception
     */
    private Map getDefaultMSLineChartProperties() throws Exception {

        // Used only in the stacked-bar branch without bar data. That branch applies no caller
        // overrides, so this map is the whole chart section there.
        Map map = new LinkedHashMap();

        map.put("caption", "");
        map.put("bgColor", "#ffffff");
        map.put("divlineAlpha", "20");
        map.put("legendBgColor", "#ffffff");
        map.put("showYAxisValues", "1");
        map.put("borderAlpha", "30");
        map.put("showAlternateHGridColor", "0");
        map.put("showAlternateVGridColor", "0");
        map.put("showBorder", "0");
        map.put("showShadow", "0");
        map.put("showCanvasBg", "0");
        map.put("showCanvasBorder", "1");
        map.put("canvasBorderAlpha", "30");
        map.put("canvasBorderColor", "#dddddd");
        map.put("canvasBorderThickness", "1");
        map.put("showCanvasBase", "0");
        map.put("usePlotGradientColor", "0");
        map.put("legendBorderAlpha", "0");
        map.put("legendShadow", "0");
        map.put("showAxisLines", "0");
        map.put("yAxisLineColor", "#dddddd");
        map.put("xAxisLineColor", "#dddddd");
        map.put("divlineThickness", "1");
        map.put("divlineDashed", "1");
        map.put("divlineDashLen", "1");
        map.put("divlineGapLen", "1");
        map.put("showXAxisLine", "1");
        map.put("xAxisLineThickness", "1");
        map.put("manageResize", "1");
        map.put("autoScale", "1");
        map.put("baseFont", "Roboto");
        map.put("baseFontSize", "13");
        map.put("baseFontColor", "#000");
        map.put("outCnvBaseFont", "Roboto");
        map.put("outCnvBaseFontSize", "13");
        map.put("outCnvBaseFontColor", "#000");
        map.put("legendItemFontSize", "13");
        map.put("legendItemFont", "Roboto");
        map.put("legendItemFontColor", "#000");
        map.put("labelFont", "Roboto");
        map.put("labelFontColor", "#000");
        map.put("labelFontSize", "13");
        map.put("captionFontSize", "13");
        map.put("captionFontColor", "#000");
        map.put("captionFont", "Roboto");
        map.put("subCaptionFontSize", "13");
        map.put("subCaptionFontColor", "#000");
        map.put("subCaptionFont", "Roboto");
        return map;
    }
}
