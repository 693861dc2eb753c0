/*
 * Each getter throws a ServiceDeskException instead of returning an MSP edition utility, so
 * callers must check ServiceDeskUtil.isMSPLicense() before asking.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.util.MSPDeskUtilStub;

/**
 * The MSP edition's account and billing utilities. They exist only under an MSP licence, which
 * this install never has (ServiceDeskUtil.isMSPLicense()), so asking for them fails.
 */
public class MSPFactory {

	/**
	 * The return types only fix what callers expect; no instance is ever produced here.
	 */
	public static AccountUtilStub getAccountUtil() throws Exception {
		throw new ServiceDeskException("The account utility needs the MSP edition"); // No I18N
	}

	public static MSPBillingUtilStub getMSPBillingUtil() throws Exception {
		throw new ServiceDeskException("The billing utility needs the MSP edition"); // No I18N
	}

	public static MSPDeskUtilStub getMSPDeskUtil() throws Exception {
		throw new ServiceDeskException("The MSP desk utility needs the MSP edition"); // No I18N
	}
}
