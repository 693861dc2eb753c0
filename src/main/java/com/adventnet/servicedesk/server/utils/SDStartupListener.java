package com.adventnet.servicedesk.server.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.utils.CSRFDetectionUtil;
import com.calvodex.servicedesk.utils.CacheStatistics;
import com.calvodex.servicedesk.utils.StoreActionsUtil;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

import org.h2.tools.RunScript;

/**
 * Start and stop of the program. At start: opens the database under the server home, creates and
 * seeds it from the db/*.sql resources (in name order) when its tables are missing, registers CSRF
 * detection on every database write, clears the cache and records the start (StoreActionsUtil).
 * At stop: stores the action counts and the stop time, pushes the cache statistics and closes the
 * database. For each request it binds the request into MSPThreadLocal under "15".
 */
public class SDStartupListener implements ServletContextListener, ServletRequestListener {
	private static Logger logger = Logger.getLogger(SDStartupListener.class.getName());

	@Override
	public void contextInitialized(ServletContextEvent event) {
		try {
			String dbFile = new File(SDDataManager.getInstance().getRootDir(), "data" + File.separator + "sdp").getAbsolutePath(); // No I18N
			RelationalAPI.initialize("jdbc:h2:file:" + dbFile + ";NON_KEYWORDS=YEAR,MONTH;DB_CLOSE_ON_EXIT=FALSE", "sa", ""); // No I18N
			createDatabase();
			DataAccess.setModificationListener((tables, operation, fromPrePersistence) -> CSRFDetectionUtil.getInstance().recordDBModification(tables, operation, fromPrePersistence));
			CacheManager.getCacheRepository().clearCache();
			StoreActionsUtil.getInstance().startService();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "The program could not start", e); // No I18N
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void contextDestroyed(ServletContextEvent event) {
		try {
			StoreActionsUtil.getInstance().stopService();
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while stopping the action statistics", e); // No I18N
		}
		CacheStatistics.getInstance().pushCacheStatisticsDataToDB();
		RelationalAPI.shutdown();
	}

	@Override
	public void requestInitialized(ServletRequestEvent event) {
		HashMap map = new HashMap();
		map.put("15", event.getServletRequest()); // No I18N
		MSPThreadLocal.set(map);
	}

	@Override
	public void requestDestroyed(ServletRequestEvent event) {
		MSPThreadLocal.set(new HashMap());
	}

	/** Runs every db/*.sql resource in name order when the database has no tables yet. */
	private void createDatabase() throws Exception {
		try (Connection con = RelationalAPI.getInstance().getConnection()) {
			try (ResultSet rs = con.getMetaData().getTables(null, "PUBLIC", "GLOBALCONFIG", null)) { // No I18N
				if (rs.next()) {
					return;
				}
			}
			ClassLoader loader = SDStartupListener.class.getClassLoader();
			for (String name : sqlResources(loader)) {
				logger.log(Level.INFO, "Applying {0}", name); // No I18N
				try (Reader reader = new InputStreamReader(loader.getResourceAsStream(name), StandardCharsets.UTF_8)) {
					RunScript.execute(con, reader);
				}
			}
		}
	}

	private List<String> sqlResources(ClassLoader loader) throws Exception {
		List<String> names = new ArrayList<String>();
		Enumeration<URL> dirs = loader.getResources("db"); // No I18N
		while (dirs.hasMoreElements()) {
			URL dir = dirs.nextElement();
			if ("jar".equals(dir.getProtocol())) { // No I18N
				JarFile jar = ((JarURLConnection) dir.openConnection()).getJarFile();
				for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements();) {
					String name = e.nextElement().getName();
					if (name.startsWith("db/") && name.endsWith(".sql") && name.indexOf('/', 3) < 0) { // No I18N
						names.add(name);
					}
				}
			} else {
				String[] files = new File(dir.toURI()).list();
				for (String file : files == null ? new String[0] : files) {
					if (file.endsWith(".sql")) { // No I18N
						names.add("db/" + file); // No I18N
					}
				}
			}
		}
		Collections.sort(names);
		return names;
	}
}
