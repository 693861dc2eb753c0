/*
 * Holds the settings of one angular chart trend point or style in public fields and renders them
 * as ordered maps. These are a trend-point map marked at its start value, a style definition whose
 * keys depend on the style type, and an entry applying the style to a chart object. Optional
 * fields that are unset are left out of the maps rather than written as null.
 */
package com.calvodex.servicedesk.dashboard.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One trend point or style of an angular (gauge) chart. ConstructFusionChart sets the fields and
 * reads them back as the chart's trendpoints, styles definition and styles application entries.
 */
public class AngularDataProperties {

	public String point_startValue = "0"; // No I18N
	public String style_name = null;
	public String style_type = null;
	public String style_face = null;
	public String style_size = null;
	public String style_color = null;
	public String style_bold = null;
	public String style_applyTo = null;

	public Map getTrendPointDataMap() {
		Map map = new LinkedHashMap();
		map.put("startValue", point_startValue); // No I18N
		// The trend point uses its start value as its label too, so a start of "75" is drawn at 75
		// and labelled 75.
		map.put("displayValue", point_startValue); // No I18N
		map.put("useMarker", "1"); // No I18N
		map.put("markerColor", "8992a5"); // No I18N
		return map;
	}

	/**
	 * Empty when the style has no name. A font style takes style_face as its font, any other type
	 * as its colour.
	 */
	public Map getStyleDataInMap() {
		Map map = new LinkedHashMap();
		if (style_name != null) {
			map.put("name", style_name); // No I18N
			map.put("type", style_type); // No I18N
			if ("font".equals(style_type)) { // No I18N
				putIfSet(map, "font", style_face); // No I18N
				putIfSet(map, "size", style_size); // No I18N
				putIfSet(map, "color", style_color); // No I18N
				putIfSet(map, "bold", style_bold); // No I18N
			} else {
				// For any non-font style the face field supplies the colour, so style_color is
				// never read in this branch.
				putIfSet(map, "color", style_face); // No I18N
			}
		}
		return map;
	}

	/**
	 * Empty unless both the style name and the object it applies to are set.
	 */
	public Map getStyleApplyToDataInMap() {
		Map map = new LinkedHashMap();
		if (style_name != null && style_applyTo != null) {
			map.put("toObject", style_applyTo); // No I18N
			map.put("styles", style_name); // No I18N
		}
		return map;
	}

	private static void putIfSet(Map map, String key, String value) {
		if (value != null) {
			map.put(key, value);
		}
	}
}
