/*
 * At the end of every servlet request, sets the credential held by AuthUtil to null, whatever set
 * it during the request.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.authentication.util.AuthUtil;

import javax.servlet.ServletRequestEvent;
import javax.servlet.ServletRequestListener;

/**
 * Unbinds the credential of a technician key (SDPAPIUtil.loadTechCredentials) when the request
 * ends, so it never outlives the request on the server's thread.
 */
public class SDPAPIRequestListener implements ServletRequestListener {
	@Override
	public void requestDestroyed(ServletRequestEvent event) {
		AuthUtil.setUserCredential(null);
	}
}
