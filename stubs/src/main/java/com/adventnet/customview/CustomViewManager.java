// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.customview;

import com.adventnet.model.table.CVTableModel;
import com.adventnet.persistence.DataAccessException;

/** Runs the select of a CustomViewRequest. */
public class CustomViewManager {
	public CustomViewManager() {
	}

	public ViewData getData(CustomViewRequest request) throws DataAccessException {
		return new ViewData(CVTableModel.of(request.getSelectQuery()));
	}
}
