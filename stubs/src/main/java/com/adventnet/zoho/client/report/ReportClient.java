/*
 * Stand-in for the outside analytics report client library, written from its callers
 * (ReportClientWrapper). It holds what it is given; no server is called by these jobs.
 */
package com.adventnet.zoho.client.report;

public class ReportClient {
	private String authToken;
	private String clientId;
	private String clientSecret;
	private String refreshToken;
	private String proxyHost;
	private int proxyPort;
	private String proxyUser;
	private String proxyPassword;
	private String proxyType;
	private String reportServerURL;
	private String iamServerURL;

	public ReportClient(String authToken) {
		this.authToken = authToken;
	}

	public ReportClient(String clientId, String clientSecret, String refreshToken) {
		this.clientId = clientId;
		this.clientSecret = clientSecret;
		this.refreshToken = refreshToken;
	}

	public void setProxy(String host, int port, String user, String password, String type) {
		this.proxyHost = host;
		this.proxyPort = port;
		this.proxyUser = user;
		this.proxyPassword = password;
		this.proxyType = type;
	}

	public void setReportServerURL(String url) {
		this.reportServerURL = url;
	}

	public void setIamServerURL(String url) {
		this.iamServerURL = url;
	}

	@Override
	public String toString() {
		return "ReportClient[authToken=" + authToken + ", clientId=" + clientId + ", clientSecret=" + clientSecret
				+ ", refreshToken=" + refreshToken + ", proxy=" + proxyHost + ":" + proxyPort + " " + proxyUser + "/"
				+ proxyPassword + " " + proxyType + ", server=" + reportServerURL + ", iam=" + iamServerURL + "]";
	}
}
