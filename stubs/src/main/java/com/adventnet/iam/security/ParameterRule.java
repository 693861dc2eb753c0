// Stand-in for the vendor security filter framework's parameter rule (com.adventnet.iam.security):
// what one request parameter (or an uploaded file's name) may hold.
package com.adventnet.iam.security;

public class ParameterRule {
	String name;
	private String allowedValueRegex;
	private int maxLength = 255;
	String dataType = "String"; // No I18N
	boolean allowEmpty;
	int maxOccurrences = 1;

	/** A regex name from the rules file's regexes, or else the regex itself. */
	public void setAllowedValueRegex(String allowedValueRegex) {
		this.allowedValueRegex = allowedValueRegex;
	}

	public String getAllowedValueRegex() {
		return allowedValueRegex;
	}

	public void setMaxLength(int maxLength) {
		this.maxLength = maxLength;
	}

	public String getDataType() {
		return dataType;
	}

	/** Checks one value; throws the violation it finds. */
	void validate(String paramName, String value, SecurityFilterProperties props) {
		if (value.isEmpty()) {
			if (!allowEmpty) {
				throw new IAMSecurityException("EMPTY_VALUE_NOT_ALLOWED", paramName, this); // No I18N
			}
			return;
		}
		if (value.length() > maxLength) {
			throw new IAMSecurityException("MORE_THAN_MAX_LENGTH", paramName, this); // No I18N
		}
		try {
			switch (dataType.toLowerCase()) {
			case "int": Integer.parseInt(value); break; // No I18N
			case "long": Long.parseLong(value); break; // No I18N
			case "double": Double.parseDouble(value); break; // No I18N
			case "boolean": // No I18N
				if (!"true".equals(value) && !"false".equals(value)) { // No I18N
					throw new IAMSecurityException("DATATYPE_NOT_MATCHED", paramName, this); // No I18N
				}
				break;
			default:
			}
		} catch (NumberFormatException e) {
			throw new IAMSecurityException("UNABLE_TO_PARSE_DATA_TYPE", paramName, this); // No I18N
		}
		if (allowedValueRegex != null && !props.getRegex(allowedValueRegex).matcher(value).matches()) {
			throw new IAMSecurityException("PATTERN_NOT_MATCHED", paramName, this); // No I18N
		}
	}
}
