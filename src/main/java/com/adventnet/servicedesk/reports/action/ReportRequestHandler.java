package com.adventnet.servicedesk.reports.action;

import java.io.File;
import java.nio.file.Files;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Streams a file on disk to the response as a download under a name the caller chooses.
 */
public class ReportRequestHandler {

	/** Sends the file as a download named fileName. */
	public void sendAttachement(String filePath, HttpServletRequest request, HttpServletResponse response, String fileName)
			throws Exception {
		File file = new File(filePath);
		// The MIME type is taken from the download name, not from the file path. Names the
		// container does not map fall back to application/octet-stream.
		String type = request.getServletContext().getMimeType(fileName);
		response.setContentType(type != null ? type : "application/octet-stream"); // No I18N
		response.setContentLengthLong(file.length());
		// Double quotes are removed from the name so that it cannot close the quoted filename
		// parameter early.
		response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName.replace("\"", "") + "\""); // No I18N
		Files.copy(file.toPath(), response.getOutputStream());
	}
}
