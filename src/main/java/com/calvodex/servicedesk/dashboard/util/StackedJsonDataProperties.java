/*
 * Collects category labels and named series of values, then writes them as one JSON object with a
 * categories array and a dataset array. Series keep the order in which they were added.
 */
package com.calvodex.servicedesk.dashboard.util;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The categories and series of a multi-series line or stacked chart.
 */
public class StackedJsonDataProperties {

	private final Iterable<String> categories;
	private final Map<String, Iterable<String>> dataSets = new LinkedHashMap<String, Iterable<String>>();

	public StackedJsonDataProperties(Iterable<String> categories) {
		this.categories = categories;
	}

	/**
	 * values hold one value per category, in category order.
	 */
	public void addDataSet(String seriesName, Iterable<String> values) {
		// Adding a series under a name already used replaces its values but keeps its original
		// position, since dataSets is a LinkedHashMap.
		dataSets.put(seriesName, values);
	}

	/**
	 * {"categories":[{"category":[{"label":..}]}], "dataset":[{"seriesName":.., "data":[{"value":..}]}]}
	 */
	public JSONObject getStackedBarDataJSON() {
		JSONArray categoryArr = new JSONArray();
		// categories and each series are iterated only here, so their contents are read when the
		// JSON is built, not when they are passed in.
		for (String category : categories) {
			categoryArr.put(new JSONObject().put("label", category)); // No I18N
		}
		JSONArray dataSetArr = new JSONArray();
		for (Iterator<Map.Entry<String, Iterable<String>>> it = dataSets.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, Iterable<String>> entry = it.next();
			JSONArray dataArr = new JSONArray();
			for (String value : entry.getValue()) {
				dataArr.put(new JSONObject().put("value", value)); // No I18N
			}
			dataSetArr.put(new JSONObject().put("seriesName", entry.getKey()).put("data", dataArr)); // No I18N
		}
		JSONObject json = new JSONObject();
		json.put("categories", new JSONArray().put(new JSONObject().put("category", categoryArr))); // No I18N
		json.put("dataset", dataSetArr); // No I18N
		return json;
	}
}
