// Stand-in for the vendor security filter framework's upload rule (com.adventnet.iam.security):
// what a file uploaded in a multipart request may be.
package com.adventnet.iam.security;

import java.util.Arrays;

public class UploadFileRule {
	final String fieldName;
	private final String contentTypeName;
	private final long maxSizeKB;
	private final String[] allowedExtensions;
	private ParameterRule fileNameRule;
	boolean continueOnError;
	private boolean allowEmptyFile = true;

	/**
	 * @param contentTypeName name of a content-type regex in the properties (null: any type)
	 * @param maxSizeKB largest size in KB (0 or less: no limit)
	 * @param allowedExtensions lower-case extensions allowed (null: any)
	 * @param unused1 unused2 two more settings the callers leave null; this stand-in does not use them
	 */
	public UploadFileRule(String fieldName, String contentTypeName, long maxSizeKB, String[] allowedExtensions, Object unused1, Object unused2) {
		this.fieldName = fieldName;
		this.contentTypeName = contentTypeName;
		this.maxSizeKB = maxSizeKB;
		this.allowedExtensions = allowedExtensions;
	}

	public void setFileNameRule(ParameterRule fileNameRule) {
		this.fileNameRule = fileNameRule;
	}

	public void setContinueOnError(boolean continueOnError) {
		this.continueOnError = continueOnError;
	}

	public void setAllowEmptyFile(boolean allowEmptyFile) {
		this.allowEmptyFile = allowEmptyFile;
	}

	/** Checks one uploaded file; throws the violation it finds. */
	void validate(UploadedFileItem item, SecurityFilterProperties props) {
		String name = item.getFileName();
		if (fileNameRule != null) {
			fileNameRule.validate(item.getFieldName(), name == null ? "" : name, props);
		}
		long size = item.getDiskFileItem().getSize();
		if (size == 0 && !allowEmptyFile) {
			throw new IAMSecurityException("EMPTY_FILE_NOT_ALLOWED", item.getFieldName(), null); // No I18N
		}
		if (maxSizeKB > 0 && size > maxSizeKB * 1024) {
			throw new IAMSecurityException("FILE_SIZE_MORE_THAN_ALLOWED_SIZE", item.getFieldName(), null); // No I18N
		}
		if (allowedExtensions != null) {
			int dot = name == null ? -1 : name.lastIndexOf('.');
			String ext = dot == -1 ? "" : name.substring(dot + 1).toLowerCase();
			if (!Arrays.asList(allowedExtensions).contains(ext)) {
				throw new IAMSecurityException("INVALID_FILE_EXTENSION", item.getFieldName(), null); // No I18N
			}
		}
		if (contentTypeName != null) {
			String regex = props.getContentTypes(contentTypeName);
			String type = item.getDiskFileItem().getContentType();
			if (regex == null || type == null || !type.matches(regex)) {
				throw new IAMSecurityException("UNMATCHED_FILE_CONTENT_TYPE", item.getFieldName(), null); // No I18N
			}
		}
	}
}
