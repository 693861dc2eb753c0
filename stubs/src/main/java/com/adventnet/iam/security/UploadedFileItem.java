// Stand-in for the vendor security filter framework's uploaded file (com.adventnet.iam.security):
// one file of a multipart request, parsed by commons-fileupload, with the violation found on it.
package com.adventnet.iam.security;

import org.apache.commons.fileupload.disk.DiskFileItem;

public class UploadedFileItem {
	private final DiskFileItem diskFileItem;
	private IAMSecurityException exception;

	public UploadedFileItem(DiskFileItem diskFileItem) {
		this.diskFileItem = diskFileItem;
	}

	public String getFieldName() {
		return diskFileItem.getFieldName();
	}

	/** The file's name without any folder the client sent with it. */
	public String getFileName() {
		String name = diskFileItem.getName();
		return name == null ? null : name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
	}

	public void addSecurityException(IAMSecurityException exception) {
		if (this.exception == null) {
			this.exception = exception;
		}
	}

	public IAMSecurityException getException() {
		return exception;
	}

	public DiskFileItem getDiskFileItem() {
		return diskFileItem;
	}
}
