/*
 * Records the integration's synchronisation status by logging it and writing two ZRConfiguration
 * parameters through ConfigurationInterface.
 */
package com.calvodex.zrmeinteg.sync;

import com.calvodex.zrmeinteg.config.ConfigurationInterface;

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
		// The status is written before the message, so if the second write fails the new status
		// stays with the previous message.
		ConfigurationInterface.setConfigDetails("AASyncStatus", status); // No I18N
		ConfigurationInterface.setConfigDetails("AASyncMessage", message); // No I18N
	}
}
