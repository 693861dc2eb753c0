// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.customview;

/** What CustomViewManager.getData answers: its model is a CVTableModel. */
public class ViewData {
	private final Object model;

	public ViewData(Object model) {
		this.model = model;
	}

	public Object getModel() {
		return model;
	}
}
