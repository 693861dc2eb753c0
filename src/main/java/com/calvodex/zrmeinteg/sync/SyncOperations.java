package com.calvodex.zrmeinteg.sync;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The analytics integration's synchronisation state.
 */
public class SyncOperations {
	private static SyncOperations syncOperations = null;
	private static Logger logger = Logger.getLogger(SyncOperations.class.getName());

	public static synchronized SyncOperations getInstance() {
		if (syncOperations == null) {
			syncOperations = new SyncOperations();
		}
		return syncOperations;
	}

	/** Records the status ("Failed", ...) and its message in ZRConfiguration as AASyncStatus and AASyncMessage. */
	public void updateAASyncStatus(String status, String message) throws Exception {
		logger.log(Level.INFO, "Analytics sync status: {0}", status); // No I18N
		setConfigValue("AASyncStatus", status); // No I18N
		setConfigValue("AASyncMessage", message); // No I18N
	}

	private void setConfigValue(String name, String value) throws Exception {
		DataObject configDO = DataAccessUtil.getInstance().get("ZRConfiguration", new Criteria(Column.getColumn("ZRConfiguration", "PARAMNAME"), name, 0)); // No I18N
		Row row = configDO.getRow("ZRConfiguration"); // No I18N
		if (row == null) {
			row = new Row("ZRConfiguration"); // No I18N
			row.set("PARAMNAME", name); // No I18N
			row.set("PARAMVALUE", value); // No I18N
			configDO.addRow(row);
			ResourcesUtil.getInstance().add(configDO);
		} else {
			row.set("PARAMVALUE", value); // No I18N
			configDO.updateRow(row);
			ResourcesUtil.getInstance().update(configDO);
		}
	}
}
