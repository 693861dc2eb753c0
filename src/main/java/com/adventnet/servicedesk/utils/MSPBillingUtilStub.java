/*
 * Declares the billing and contract operations for accounts and work orders: currency, allowances,
 * consumed units, contract association, billable state, and role-based visibility of costs and
 * billable time. It also defines the status codes and the ActionOnWorkOrder enum that these
 * methods exchange. Callers pass Long IDs for accounts, contracts, templates, requests and work
 * orders, and most methods declare throws Exception.
 */
package com.adventnet.servicedesk.utils;

import java.util.HashMap;

public interface MSPBillingUtilStub {

	/**
	 * Contract states in string form. CONTRACT_ACTIVE and CONTRACT_INACTIVE below are separate int
	 * codes, so code that switches between the two forms must map them explicitly.
	 */
	public static final String ACTIVE = "ACTIVE";
	public static final String INACTIVE = "INACTIVE";
	public static final String NOCONTRACT = "NOCONTRACT";
	public static final String FUTURE_CONTRACT = "FUTURECONTRACT";
	/**
	 * These int codes are compile-time constants inlined into callers. getWOContractStatus returns
	 * an int, so these codes are its likely vocabulary.
	 */
	public static final int CONTRACT_ACTIVE 		= 1;
	public static final int CONTRACT_INACTIVE		= 2;
	public static final int BILL_NOT_PAID = 3;
	public static final int ALLOWANCE_COMPLETED =4;
	public static final int VALID_STATUS = 0;
	public static final int MARKREQAS = 500;
	public static final int ASSOCIATE_CONTRACT = 501;
	/**
	 * BILLABLE and NONBILLABLE are boxed Longs, not compile-time constants, so compare them with
	 * equals rather than ==.
	 */
	public static final Long BILLABLE = 1l;
	public static final Long NONBILLABLE = 2l;

	public String getCurrency(Long accountid) throws Exception;

	public boolean isBillingEnabledforRequest(Long orgid) throws Exception;

	public boolean isBillingEnabledforArcRequest(Long orgid) throws Exception;

	public Long getRemainingAllowance(Long contractid) throws Exception;

	public String getBillFileInfo(Long approvalid) throws Exception;

	public int getWOContractStatus(Long templateId) throws Exception;

	public String getPlanType(Long contractid) throws Exception;

	public void addConsumedUnits(Long contractid, Long woid, Long unitsSpent) throws Exception;

	public void addConsumedUnitsForRequest(Long requestId) throws Exception;

	/**
	 * actionOnWorkOrder tells the implementation which work-order action, such as MERGE or DELETE,
	 * is releasing the consumed units.
	 */
	public void removeConsumedUnitsForRequest(Long requestId, ActionOnWorkOrder actionOnWorkOrder) throws Exception;

	public boolean isRequestInContract(Long accountid) throws Exception;

	public boolean isIncidentBasedRequest(Long requestId) throws Exception;

	/**
	 * isBillable returns a boxed Boolean, unlike the other checks. A null result would throw
	 * NullPointerException if a caller unboxes it into a boolean.
	 */
	public Boolean isBillable(Long woId) throws Exception;

	public boolean isAllowedToViewTotalCost();

	public void addContractIdToWO(Long requestID) throws Exception;

	public String getContractNameFromContractId(Long id) throws Exception;

	public Long getContractId(Long requestId) throws Exception;

	public Long getDefaultContId(Long accountId) throws Exception;

	public HashMap<Long, String> getAllContractsForAccount(Long accountId) throws Exception;

	public void associateContractToRequest(Long requestId, Long contractId) throws Exception;

	public boolean isActiveContract(Long contractId) throws Exception;

	public void handleWLConversionUnderMergeRequests(Long requestId, Long targetId) throws Exception;

	public boolean isWorkOrderBilled(Long workOrderId) throws Exception;

	public Long getLastAccountWorkOrderId(Long accountId) throws Exception;

	/**
	 * ActionOnWorkOrder is implicitly static as a member of an interface. Adding or reordering
	 * constants changes their ordinal values, which matters to any code that stores or compares
	 * ordinals.
	 */
	public static enum ActionOnWorkOrder {
		MERGE,
		DELETE,
		CONVERT,
		REOPEN,
		RESTORE;
	}

	public String getBillingStatusString(Long contractId) throws Exception;
	
	public boolean isArcRequestInContract(Long workorderId) throws Exception;
	
	public boolean canAssociateBillingContractWithRoleCheck(Long accountId) throws Exception;
	
	public boolean isUserAllowedToViewWorkLogBillableTime() throws Exception;
	
	public boolean isUserRestrictedToViewOnlyBillableTime() throws Exception;

}
