/*
 * Gathers numeric error codes as public static final int constants, with no methods or state, so
 * callers only read them. Values fall into ranges: 18001 to 18023, 20001 to 20210, 21000 and
 * 21010, 50000 to 50018, 60000 to 60013, 80000 to 80004, and a few in the 4000s. Each is a
 * compile-time constant copied into the code that uses it, so changing a number requires
 * recompiling those callers.
 */
package com.adventnet.servicedesk;

//the error codes
public class ServiceDeskErrorCode {
	/**
	 * Codes 18001 to 18023 run consecutively, with no gaps in this block.
	 */
	public static final int ER_WORKENGINE_NOT_FOUND_FOR_MODULE = 18001;

	public static final int ER_SCHEDULING_PROBLEM = 18002;

	public static final int ER_PERSISTENCEREMOTE_FAILURE = 18003;

	public static final int ER_NAMING_LOOKUP_FAILED = 18004;

	public static final int ER_ADD_TASK_FAILED = 18005;
	
	public static final int ER_UNSUPPORTED_OPERATION = 18006;
	
	public static final int ER_NO_DATA_EXISTS = 18007;
	
	public static final int ER_INVALID_ARGUMENT = 18008;
	
	public static final int ER_FETCHING_DATA = 18009;
	
	public static final int ER_OUTGOING_MAILSERVER_NAME = 18010;

	public static final int ER_GETTING_FROM_ADDRESS = 18011;

	public static final int ER_WRONGLY_FORMATTED_ADDRESS = 18012;

	public static final int ER_MAIL_SENDING_FAILED = 18013;

	public static final int ER_NO_ESCALATE_USER_DEFINED = 18014;

	public static final int ER_FETCHING_NOTIFY_CONTENT = 18015;

	public static final int ER_POPULATING_NOTIFICATION_TABLE = 18016;

	public static final int ER_POPULATING_NOTIFY_WORKORDER_TABLE = 18017;

	public static final int ER_POPULATING_NOTIFY_CONTRACT_TABLE = 18018;
	
	public static final int ER_POPULATING_NOTIFY_PO_TABLE = 18019;
	
	public static final int ER_GETTING_TO_ADDRESSES = 18020;
	
	public static final int ER_LICENSE_WSCOUNT_VIOLATION = 18021;
	
	public static final int ER_TOBE_DEL_TOPIC_CHOSEN = 18022;
	
	public static final int ER_TOBE_DEL_SUB_TOPIC_CHOSEN = 18023;

	// ERROR CODECS FOR ROBO MODULES

	public static final int NO_ROBOIQ_PLUGIN_INSTANCE = 20001;

	/**
	 * Unlike the 18000 block, these codes leave uneven gaps (20001, then 20005, then 20010, up to
	 * 20210), so values such as 20002 are unassigned.
	 */
	public static final int NO_ROBO_TASK_EXIST = 20005;

	public static final int NO_ROBO_TECHNICIAN_EXIST = 20010;

	public static final int NO_LOGIN_NAME_TO_RESET_PASSWORD = 20020;

	public static final int DOMAIN_DOES_NOT_EXISTS = 20030;

	public static final int NO_USER_DOMAIN = 20035;

	public static final int AD_SERVER_NAME_IS_NULL = 20040;

	public static final int AD_LOGIN_NAME_IS_NULL = 20045;

	public static final int ROBOIQ_FAILED = 20060;

	public static final int NULL_PASSWORD_RETURNED = 20070;

	public static final int NO_TASK_DATA = 20080;

	public static final int TASK_ID_NULL = 20085;

	public static final int NO_SUCCESS_OPTIONS = 20090;

	public static final int NO_FAILURE_OPTIONS = 20095;

	public static final int ONSUCCESS_TASK_FAILED = 20110;

	public static final int ONFAILURE_TASK_FAILED = 20120;

	public static final int MANDATORY_CLOSE_FIELDS_VIOLATION = 20210;

	/**
	 * Error code to represent all unknown errors, exceptions like
	 * NullPointerException which is caught by catch(Exception) statement.
	 * It can be used to handle these cases uniformly wherever one needs.
	 */
	public static final int UNKNOWN_ERROR = 21000;

	public static final int DEPENDENCYMARKING_ERROR = 21010;

	/**
	 * Declaration order differs from numeric order here: STATUS_COMMENTS_MISSING is 50001 yet
	 * precedes INVALID_CHANGEID at 50000, and 50002 is unassigned.
	 */
	public static final int STATUS_COMMENTS_MISSING = 50001;

	public static final int INVALID_CHANGEID = 50000;
	
	public static final int CHANGE_STAGE_CAN_NOT_DELETE = 50003;
	
	public static final int CHANGE_STATUS_CAN_NOT_DELETE = 50004;
	
	public static final int CHANGE_STATUS_IN_USE = 50005;
	
	public static final int CHANGE_STATUS_GENERAL_ERROR = 50006;
	
	public static final int CHANGE_ROLE_CAN_NOT_DELETE = 50007;
	
	/**
	 * 50014 is declared between 50007 and 50008, so reading this block top to bottom does not give
	 * ascending codes.
	 */
	public static final int CHANGE_STATUS_INVALID_VALUE = 50014;
	
	public final static int CHANGE_ROLE_CAN_NOT_ASSIGN = 50008;
	
	public final static int CHANGE_VIEW_NOT_PERMITTED = 50009;
	
	public final static int CHANGE_EDIT_NOT_PERMITTED = 50010;
	  
	/**
	 * CHANGE_PERMISSION_INVALID equals CHANGE_ROLE_CAN_NOT_ASSIGN (50008), so code comparing
	 * values cannot tell them apart; it is the only value in this class shared by two names.
	 */
	public static final int CHANGE_PERMISSION_INVALID = CHANGE_ROLE_CAN_NOT_ASSIGN;
	
	public static final int CHANGE_ROLE_CAN_NOT_SAVE = 50011;
	
	public static final int CHANGE_MANDATORY_CHECK_FAILED = 50012;

	/**
	 * The 80000 block runs consecutively from 80000 to 80004.
	 */
	public static final int OPERATION_NEGATE = 80000;

	public static final int ADDITIONAL_SCRIPT_ARGUMENTS = 80001;

	public static final int INVALID_DATA = 80002;

	public static final int LIFE_CYCLE_NEGATE = 80003;

	public static final int INVALID_SCRIPT_COMMANDS = 80004;

	// Approval Errors

	public static final int APPR_APPROVAL_NOT_NOTIFIED = 60000;

	/**
	 * Approval codes continue consecutively from 60000 through 60012 here, and
	 * APPR_CHANGE_APPROVAL_VIEW_NOT_PERMITTED adds 60013 further down.
	 */
	public static final int APPR_APPROVAL_NOT_EXISTS = 60001;

	public static final int APPR_INVALID_APPROVER = 60002;

	public static final int APPR_APPROVAL_ACTIONTAKEN = 60003;

	public static final int APPR_APPROVALLEVEL_ACTIONTAKEN = 60004;
	
	public static final int APPR_ASSOCIATED_ENTITY_ACTIONTAKEN = 60005;
	
	public static final int APPR_PO_APPROVER_EXCEEDS_LIMIT = 60006;
	
	public static final int APPR_POOWNER_CANNOT_BE_APPROVER = 60007;
	
	public static final int APPR_PROWNER_CANNOT_BE_APPROVER = 60008;
	
	public static final int APPR_ALREADY_PO_CREATED_FOR_PR = 60009;
	
	public static final int APPR_TRASHEDREQUEST_APPROVAL = 60010;

	public static final int APPR_CHANGE_AUTH_ERROR = 60011;
	
	public static final int APPR_AUTH_INVALID_APPROVER = 60012;
	
	/**
	 * Though declared after the approval block, this value of 50018 falls numerically among the
	 * change codes near 50000.
	 */
	public static final int CHANGE_WF_INVALID_VALUE = 50018;
	
	/**
	 * UNAUTHORIZED, INVALID_REQUESTID, REQUESTER_RESTRICTED_FOR_SITE and UPLOAD_FAILED use
	 * four-digit values (4002, 4007, 4999, 4018), far below every other range in the class.
	 */
	public static final int UNAUTHORIZED = 4002; 	
	
	public static final int INVALID_REQUESTID=4007;
	
	public static final int REQUESTER_RESTRICTED_FOR_SITE=4999;
	
	public static final int APPR_CHANGE_APPROVAL_VIEW_NOT_PERMITTED = 60013;

	public static final int UPLOAD_FAILED = 4018;
}
