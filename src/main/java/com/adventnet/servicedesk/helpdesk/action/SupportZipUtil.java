/*
 * getInstance(userName) builds a timestamped zip name that is safe to use as a file name and
 * stores it in the shared static fileName. createSupportZip then writes every regular file under
 * the home's logs and conf folders into that zip inside the support folder, with entry paths
 * relative to the home. The caller passes the name back in, so the two calls must happen in that
 * order. A call made for another user in between replaces the shared name.
 */
package com.adventnet.servicedesk.helpdesk.action;

import com.adventnet.servicedesk.server.utils.SDDataManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds the support file: a zip of the server's logs and configuration, kept under
 * &lt;home&gt;/support.
 */
public class SupportZipUtil {
	private static Logger logger = Logger.getLogger(SupportZipUtil.class.getName());
	private static SupportZipUtil supportZipUtil = null;
	private static final String[] FOLDERS = {"logs", "conf"}; // No I18N

	/** Name of the zip chosen by the last getInstance(userName). */
	public static String fileName = null;

	public static synchronized SupportZipUtil getInstance() {
		if (supportZipUtil == null) {
			supportZipUtil = new SupportZipUtil();
		}
		return supportZipUtil;
	}

	/** Chooses the file name of the user's support zip. */
	public static synchronized SupportZipUtil getInstance(String userName) {
		// Every character other than letters, digits, underscore, dot and hyphen becomes "_", so
		// "a b/c" becomes "a_b_c". A null user gives an empty part, as in
		// "SupportFile__<stamp>.zip".
		String user = userName == null ? "" : userName.replaceAll("[^A-Za-z0-9_.-]", "_"); // No I18N
		// The timestamp goes only down to the second, so two calls for the same user within one
		// second produce the same name.
		fileName = "SupportFile_" + user + "_" + new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".zip"; // No I18N
		return getInstance();
	}

	public static File getSupportDir() {
		return new File(SDDataManager.getInstance().getRootDir(), "support"); // No I18N
	}

	public void createSupportZip(String comment, String fileName, String userName) throws IOException {
		File home = new File(SDDataManager.getInstance().getRootDir());
		File zip = new File(getSupportDir(), fileName);
		// mkdirs creates the support folder on first use. Its result is not checked, so a failure
		// shows up when the output stream is opened.
		zip.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			if (comment != null && comment.length() > 0) {
				out.setComment(comment);
			}
			// Only logs and conf are walked, so the zip being written under support is never added
			// to itself.
			for (String folder : FOLDERS) {
				Path dir = new File(home, folder).toPath();
				// A missing folder is skipped, so a home without conf still produces a zip.
				if (!Files.isDirectory(dir)) {
					continue;
				}
				try (Stream<Path> files = Files.walk(dir)) {
					// Files.walk also returns directories, so only regular files get entries. Each
					// folder's stream is closed by its own try-with-resources block.
					for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
						// Entry names are relative to the home and use "/" as the separator, for
						// example "logs/server.log", so the zip unpacks the same way on every
						// platform.
						out.putNextEntry(new ZipEntry(home.toPath().relativize(file).toString().replace(File.separatorChar, '/')));
						Files.copy(file, out);
						out.closeEntry();
					}
				}
			}
		}
		logger.log(Level.INFO, "Support file {0} created for {1}", new Object[]{zip, userName}); // No I18N
	}
}
