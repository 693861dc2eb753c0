/*
 * Works out the server home once, when the shared instance is first created, so later changes to
 * sdp.home have no effect. The other folders are found by appending names to that path.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;

/**
 * Knows where the server home is. The home is the one setting sdp.home (a system property);
 * conf/, the database and the other data live under it.
 */
public class SDDataManager {
	private static SDDataManager dataManager = null;

	private final String rootDir;

	private SDDataManager() {
		// Without sdp.home the working directory is used. getAbsolutePath resolves a relative home
		// against the working directory.
		String home = new File(System.getProperty("sdp.home", ".")).getAbsolutePath(); // No I18N
		// The trailing separator lets callers append names directly, as getConfDir does with
		// "conf".
		this.rootDir = home.endsWith(File.separator) ? home : home + File.separator;
	}

	public static synchronized SDDataManager getInstance() {
		if (dataManager == null) {
			dataManager = new SDDataManager();
		}
		return dataManager;
	}

	/** The server home, ending with a separator. */
	public String getRootDir() {
		return rootDir;
	}

	public String getConfDir() {
		return rootDir + "conf"; // No I18N
	}

	public boolean isDemoBuild() {
		return false;
	}

	/** The product's name, as mails show it. */
	public String getProductName() {
		return "Security"; // No I18N
	}
}
