// Stand-in for the vendor security filter framework's response header rule (com.adventnet.iam.security):
// one header the filter adds to every response of its context.
package com.adventnet.iam.security;

public class ResponseHeaderRule {
	private final String headerName;
	private final String headerValue;

	public ResponseHeaderRule(String headerName, String headerValue) {
		this.headerName = headerName;
		this.headerValue = headerValue;
	}

	public String getHeaderName() {
		return headerName;
	}

	public String getHeaderValue() {
		return headerValue;
	}
}
