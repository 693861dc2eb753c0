/*
 * Holds the label, value and optional link of one pie slice or column and renders them as an
 * ordered map. The link is left out when it is absent or linking is off.
 */
package com.calvodex.servicedesk.dashboard.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One slice of a pie chart, or one column of a single-series column chart.
 */
public class PieDataProperties {

	private String label;
	private String value;
	private String link;

	public PieDataProperties(String label, String value, String link) {
		this.label = label;
		this.value = value;
		this.link = link;
	}

	/**
	 * label and value; link only when linking is wanted and the slice has one.
	 */
	public Map getPieDataInMap(boolean linkingReq) {
		Map map = new LinkedHashMap();
		map.put("label", label); // No I18N
		map.put("value", value); // No I18N
		if (linkingReq && link != null) {
			map.put("link", link); // No I18N
		}
		return map;
	}
}
