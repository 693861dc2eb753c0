/*
 * Declares the account and site operations for a multi-account setup, together with the constants
 * shared by its callers. Methods map between accounts, sites, requesters, technicians, user groups
 * and support mail addresses, create, update and delete accounts from a Struts ActionForm or
 * DataObject, extend SelectQuery objects with account filters, and export accounts and sites as
 * JSON. Most lookups come as overload families that add a technician filter, an inactive-site flag
 * or an array of accounts to the simplest form. Most results are raw Map, Vector or ArrayList
 * types, so their element types are fixed by implementations rather than by the compiler.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.persistence.DataObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionForm;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every method here is implicitly public and abstract, and every field is implicitly public,
 * static and final. Most methods declare throws Exception, so callers must catch or rethrow it.
 * appendAccountCriteriaForResouce, getMSPOrganization, getMSPDefaultSite, both getAccountsAsJSON
 * overloads, getValueKeyMap and isUserAuthorizedForAccount declare no checked exception.
 */
public  interface AccountUtilStub {
	
	/**
	 * This is a compile-time String constant, so javac copies its value into every class that
	 * reads it. Changing it means recompiling those callers, or they keep the old text.
	 */
	public static final String MSP_DEFAULT_SITE_NAME = "Common Site";
	/**
	 * ALL_ACCOUNTS and ALL_ACCOUNTS_LONG hold the same value, 0, in String and Long form, so a
	 * change to one must be made to the other. ALL_ACCOUNTS is inlined into callers like any
	 * String constant.
	 */
	public static final String ALL_ACCOUNTS = "0";
	/**
	 * This field is a boxed Long, so it is not a compile-time constant and is not inlined. Compare
	 * against it with equals: an ID that is a distinct Long object holding 0 need not be the same
	 * reference.
	 */
	public static final Long ALL_ACCOUNTS_LONG = 0L;
	/**
	 * EMPTY_SITE_CONFIG is an int compile-time constant, so its value 0 is inlined into callers.
	 */
	public static final int EMPTY_SITE_CONFIG = 0;
	/**
	 * ACCOUNT_CRITERIA is an int compile-time constant, so callers keep the inlined value until
	 * they are recompiled.
	 */
	public static final int ACCOUNT_CRITERIA = 600;
	
	/**
	 * Method to check whether the given account and given user are associated
	 * @param accountID
	 * @param userID
	 * @return
	 */
	public  boolean isUserPermittedForAccount(Long accountID,String userID) throws Exception;
	
	
	/**
	 * get all sites for a given account
	 * @param accountID
	 * @return
	 */
	 
	public  Map getSitesForAccount(Long accountID) throws Exception;
	
	 
	

	/**
	 * This overload of getSitesForAccount adds only the inactive-site flag and has no technician
	 * parameter. The four overloads all return a raw Map, whose key and value types the signature
	 * does not fix.
	 */
	public  Map getSitesForAccount(Long accountID, boolean isInActiveSitesReqd) throws Exception;

	 
	/**
	 * get all sites for a given account
	 * @param accountID
	 * @param technicianID
	 * @return
	 */
	 
	public  Map getSitesForAccount(Long accountID,Long technicianID) throws Exception;
	
	

	/**
	 * get all sites for a given account - based on technician as well
	 * @param accountID
	 * @param technicianID
	 * @return
	 */
	 
	public  Map getSitesForAccount(Long accountID, Long technicianID, boolean isInactiveSitesReqd ) throws Exception;

	/**
	 * get all sites for the given accounts
	 * @param accountID
	 * @return
	 */
	 
	public  Map getSitesForAccounts(Long[] accountID, Long technicianID, boolean isInActiveReqd) throws Exception;
	
	 
	/**
	 * get all sites for the given account
	 * @param accountID
	 * @param technicianID
	 * @param fetchSites, int value
	 * @return
	 */	 
	public  Map getSitesForAccounts(Long[] accountID, Long technicianID, boolean isInActiveReqd, int fetchSites) throws Exception;


	/**
	* Method to delete an account
	* @param accountID
	* @param userID
	*/
	public  void deleteAccount(Long accountID, Long userID) throws Exception;


	/**
	 * Get the Account Name
	 * @param orgID
	 * @return
	 */
	public  String getAccountName(Long orgID) throws Exception;

	 
	/**
	 * Method to update the attachments of an account
	 * @param accountID
	 */
	public  void updateAccAttachments(Long accountID) throws Exception;

	 
	/**
	 * Method to add Account Data
	 * @param inputForm
	 * @return
	 */
	public  DataObject addAccountInfo(ActionForm inputForm, Long userID) throws Exception;
	 
	/**
	 * Method to get details based on Account ID
	 * @param accountID
	 * @return
	 */
	public  DataObject getAccountDetails(Long accountID) throws Exception;
	
	/**
	 * Method to update Account info
	 * @param inputForm
	 * @param accountDO
	 * @return
	 */
	public  DataObject updateAccountInfo(ActionForm inputForm, DataObject accountDO, HttpServletRequest request) throws Exception;
	

	/**
	 * loadImage returns nothing, so callers learn of success only by the absence of an exception.
	 * The uploaded File and its realName travel together with the request that supplied them.
	 */
	public  void loadImage(File file, String realName, HttpServletRequest request) throws Exception;
	
	/**
	 * Method to get the default Site for a given AccountID
	 * @param accountIDValue
	 * @return
	 */
		public  Long getDefaultSiteForAccount(Long accountIDValue) throws Exception;
	 
	/**
	 * Get the default site for the given account from the database
	 * @param accountID
	 * @return
	 * @throws Exception
	 */
		public  Long getDefaultSiteForAccountFromDB(Long accountID) throws Exception;

	
	/**
	 * 	Method to create the default site
	 * @return
	 */
	public  Long createDefaultSiteForAccount(Long accountIDValue) throws Exception;
	
	/**
	 * Returns the default Site Id for a given Account 
	 * 
	 * @param accountIDValue Account ID for which default Site Id has to be created
	 * @param defaultSiteName Default Site Name to be created
	 * @return
	 * @throws Exception
	 */
	
	public  Long createDefaultSiteForAccount(Long accountIDValue, String defaultSiteName) throws Exception;
	
	/**
	 * Method to change the given Site
	 * @param siteID
	 * @param siteName
	 * @throws Exception
	 */
	public  void changeSite(String siteID, String siteName) throws Exception;

	/**
	 * This overload of getAllAccounts takes no user argument. The overloads below add a userID and
	 * then an accountTabID. All of them return a raw Map.
	 */
	public  Map getAllAccounts() throws Exception;

	 
	/**
	 * getAllAccounts_ReadOnly is the companion of getAllAccounts with the same parameter list. The
	 * signature alone does not say whether its Map rejects writes, so callers should not depend on
	 * mutating it.
	 */
	public  Map getAllAccounts_ReadOnly() throws Exception;

	 
	/**
	* @param userID
	*	To get all Account List within the Criteria that of Requester Access 
	* @return
	*/ 
	public  Map getAllAccounts(Long userID) throws Exception;
	 
	 /**
	  * getAllAccounts_ReadOnly(Long) takes a userID, the same argument as getAllAccounts(Long
	  * userID).
	  */
	 public  Map getAllAccounts_ReadOnly(Long userID) throws Exception;

	
	/**
	 * To get all Account List based on parameters
	 * @param userID
	 * @param accountTabID
	 * @return
	 * @throws Exception
	 */
	public  Map getAllAccounts(Long userID, int accountTabID) throws Exception;
	/**
	 *	@param 	userID
	 *	@return 	 List -	which has All Requester Accounts and also the Accounts the Technician is Associated
	 *	@throws Exception 
	 */
		public  ArrayList getUserAccounts(Long userID) throws Exception;
	 
	//getUserAccounts_ReadOnly - returns read-only set - general purpose use - you cant 
	//modify the return-set 
	public Set getUserAccounts_ReadOnly(Long userID) throws Exception;

	
	 
	/**
	 * getUserAccountNames returns an ArrayList and so allows index access and duplicates.
	 * getUserAccounts_ReadOnly returns a Set for the same userID argument.
	 */
	public  ArrayList getUserAccountNames(Long userID) throws Exception;

	/**
	 * getAccountForSite maps a site ID to an account ID, the opposite direction from the
	 * getSitesForAccount family.
	 */
	public  Long getAccountForSite(Long siteID) throws Exception;
	 
	/**
	 * This overload adds technicianId to the inactive-site flag of
	 * getSitesForAllAccounts(boolean).
	 */
	public  Map getSitesForAllAccounts(Long technicianId, boolean includeInactiveSites) throws Exception;
	 
	/**
	 * This overload covers all accounts without a technician argument, so only the inactive-site
	 * flag controls what it returns.
	 */
	public  Map getSitesForAllAccounts(boolean includeInactiveSites) throws Exception;

	 
	/* Returns the account ID of the requester, not the account name */
	public  Long getRequesterAccount(Long requesterID) throws Exception;
	
	/**
	 * getAccountsForSites - by siteIds
	 * @param siteIds
	 * @return
	 * @throws Exception
	 */
	public  Map getAccountsForSites(Long[] siteIds) throws Exception;
	
	/**
	 * getSiteId is the one site lookup keyed by names rather than numeric IDs. It takes both the
	 * account name and the site name, which lets one site name appear under several accounts.
	 */
	public  Long getSiteId(String accountName, String siteName) throws Exception;

	 
	/**
	 * getSiteVectorWithAccountName takes a Vector of sites and returns a Vector.
	 * getSiteHashWithAccountName below does the same job for a Map input.
	 */
	public  Vector getSiteVectorWithAccountName(Vector sites) throws Exception;

	 
	/**
	 * getSiteHashWithAccountName is the Map-based counterpart of getSiteVectorWithAccountName and
	 * uses raw types on both sides.
	 */
	public  Map getSiteHashWithAccountName(Map sites) throws Exception;

	 
	/**
	 * getRequesterAccountName returns a String account name, while getRequesterAccount above takes
	 * the same kind of ID and returns a Long account ID.
	 */
	public  String getRequesterAccountName(Long requesterId) throws Exception;
	
	/* @return a MAP with <Site-Id>, <Account-Name>-<Site-Name> pair */
	public  Map getSiteAccountList(Long[] accountIDs, boolean viewInactiveSites, Integer start, String siteName, boolean isAsc) throws Exception;
	
	
	
	/**
	 * To get account details in map
	 * @param orgID
	 * @return
	 * @throws Exception
	 */
		public  LinkedHashMap getAccountDetailsinMapForRequest(Long orgID) throws Exception;	

	/**
	* @return a MAP with <SITE_ID, ACCOUNTNAME>s pair
	*/
	 
	public  Map getSiteIDWithAccountSiteName() throws Exception;

	
	/**
	 * getAccountTechs(Long, Long) is one of the few generic signatures here: a Map from Long keys
	 * to String values for one account and one site.
	 */
	public  Map<Long, String> getAccountTechs(Long accountId, Long siteId) throws Exception;

	
	/**
	 * This overload takes an array of account IDs with a single siteId and returns the same typed
	 * Map<Long, String>.
	 */
	public  Map<Long, String> getAccountTechs(Long[] accountId, Long siteId) throws Exception;

	
	/**
	 * getAccountTechsIterator takes the same arguments as the array form of getAccountTechs but
	 * returns a raw Iterator instead of a Map.
	 */
	public  Iterator getAccountTechsIterator(Long[] accountId, Long siteId) throws Exception;


	/**
	 * getAllSiteDetails takes no filter arguments and returns a raw Vector, which is synchronized.
	 */
	public  Vector getAllSiteDetails() throws Exception;
	
	/**
		 * To Create Sites within the Account and Return Site ID
		 * @param siteName
		 * @param accountID
		 * @return
		 */
	public  Long createSite(String siteName, Long accountID) throws Exception;
	
	/**
	 * Gets the AccountId for the given MSP name
	 * @param MspName
	 * @return
	 * @throws Exception
	 */
	public  Long getMSPAccountId(String MspName) throws Exception;
	
	/**
	 * Gets the AccountId for the given MSP name
	 * @param MspName
	 * @return
	 * @throws Exception
	 */
	public  Long getMSPAccountIdLowerCase(String MspName) throws Exception;
	
	/**
	 * Method to include multiple account containing table
	 * Method takes first Join User and adds account entity in it.
	 * 
	 * @param userComponentId
	 * @return
	 */
	public  SelectQueryImpl appendAccountCriteriaForResouce(Long userComponentId, SelectQuery selQuery);

	/**
	 * getMSPOrganization takes no arguments and declares no checked exception, so it can be called
	 * where Exception cannot be thrown.
	 */
	public  Long getMSPOrganization();

	/**
	 * getMSPDefaultSite, like getMSPOrganization, declares no throws clause.
	 */
	public  Long getMSPDefaultSite();
	
	/**
	 * Method to filter the Account For the Templates Depending on the Application Config
	 *
	 * @param accountId
	 * @param componentName
	 * @return
	 * @throws Exception
	 */

	public  ArrayList getAccountsForTemplates(Long accountId, String componentName) throws Exception;
	
	/**
	 * Method to get the Accounts wise Usergroup
	 *
	 * @param accountIDs
	 * @return
	 * @throws Exception
	 */
	public  Map getUsergroupsForAccounts(Long[] accountIDs) throws Exception;
	
	/**
	 * 
	 * @param sq
	 * @param request
	 * @return
	 * @throws Exception
	 */
	public  SelectQuery appendAccountInAnnouncementList(SelectQuery sq, HttpServletRequest request) throws Exception;
	
	/**
	 * 	 
	 * @param accountIDs
	 * @param includeInactiveSites
	 * @return
	 * @throws Exception
	 */
	public  Map getSiteNames(Long[] accountIDs, boolean includeInactiveSites) throws Exception;

	 
	/**
	 * This method takes the accountDO (dataobject) and return
	 * the account name in it.
	 *
	 * @param accountDO - to obtain the account name from
	 * @return
	 * @throws Exception
	 */
	public  String getAccountNameFromDO(DataObject accountDO) throws Exception;
	
	/**
	 * This method creates a new account or 
	 * returns the Identifier of the existing account with the name
	 * passed
	 * 
	 * @param accountName
	 * @return
	 * @throws Exception
	 */
	
	public  Long getOrCreateAccount(String accountName) throws Exception;
	
	/**
	 * Returns the sites for the given user
	 * 
	 * @param userID
	 * @return
	 */
	
	public  Vector getUserSites(Long userID) throws Exception;
	
	
	/**
	 * Gets the default TemplateId defined for the account
	 * @param accID
	 * @return
	 * @throws Exception
	 */
	
	public  Long getDefaultTemplateForAccount(Long accID) throws Exception;

	/**
	 * This method takes emailId as parameter, and returns its associated accountId.
	 * @param emailId
	 * @return
	 */
	
	public  Long getAccountForSupportEmailId(String emailId) throws Exception;
	
	/**
	 * getAccountBasedUrlForAccountID returns the URL as a plain String keyed by account ID.
	 */
	public  String getAccountBasedUrlForAccountID(Long accId) throws Exception;
	 
	/**
	 * This method would return the accountId for the given login that is
	 * allowed to login in this particular domain
	 * 
	 * @param loginName
	 * @param loginDomain
	 * @return
	 */
	
	public  Long getAccountIdForLoginName(String loginName, String loginDomain) throws Exception;
	
	
	/**
	 * This method would return the Advisory for the given account
	 * 
	 * @param accountID
	 * @return
	 * @throws Exception
	 */
	
	public  String getAdvisoryForAccount(Long accountID) throws Exception;
	
	
	/**
	 * To get the account mapped to the current thread
	 * 
	 * @return
	 * @throws Exception
	 */
	
	
	public  Long getThreadLocalAccount() throws Exception;

	 

	/**
	 * getAccountJSON returns one JSONObject per account. The two methods after it return JSONArray
	 * for sites.
	 */
	public  JSONObject getAccountJSON(Long accountID) throws Exception;
	
	/**
	 * This overload of getSiteJSONForAccount takes only the account ID. The next one adds
	 * includeManageForRequester.
	 */
	public  JSONArray getSiteJSONForAccount(Long accountID) throws Exception;
	
	/**
	 * includeManageForRequester is the only argument that separates this overload from the
	 * one-argument form.
	 */
	public  JSONArray getSiteJSONForAccount(Long accountID, boolean includeManageForRequester) throws Exception;

	/**
	 * getAccountsAsJSON declares no checked exception, unlike the other JSON methods here.
	 */
	public  JSONArray getAccountsAsJSON(boolean forRequester);
	
	/**
	 * The setId flag is the only difference from the single-argument getAccountsAsJSON.
	 */
	public  JSONArray getAccountsAsJSON(boolean forRequester, boolean setId);
	
	/*
	 * Function to find values matching keys
	 */	
	public  HashMap getValueKeyMap(HashMap map);

	/**
	 * getAccManagersForAccount returns a Hashtable, which is synchronized and rejects null keys
	 * and null values. Any account-manager entry therefore has non-null parts.
	 */
	public  Hashtable getAccManagersForAccount(Long accId) throws Exception;


	/**
	 * Method to check whether the given account and given user are associated
	 * @param accountIDValue
	 * @param technicianIDValue
	 * @return boolean
	 */

	public  boolean isUserPermittedForChangeTemplate(Long accountIDValue,String technicianIDValue) throws Exception;

	 
	/**
	 * Function to check whether current requester belongs to the current account
	 * 
	 * @param requesterEmailId
	 * @return boolean
	 */

	public  boolean isUserAuthorizedForAccount(String requesterEmailId);


	/**
	 * To get all account sites into HashMap
	 * @return
	 */
	
	public  HashMap getSiteAccountMap() throws Exception;


	 
	/**
	 * Method to validate and get Account Id for the API through Entity in Component configuration
	 *
	 * @param jsonobj - received through API
	 * @param assetId - Asset ID depends on adding or editing
	 * @param userID - logged on user
	 * @return
	 * @throws Exception
	 */
	public  Long validateAndGetAccountIdForAPI(JSONObject jsonobj, Long assetId, Long userID) throws Exception;
	
	 
	 /*****
	  * Method to get the Account Point of Contact
	  * @param accountId
	  * @return
	  */
	 public  Long getPointOfContactForAccount(Long accountId) throws Exception;
	
	/**
	 * Checks whether the Account is MSP account
	 * @param accId
	 * @return boolean
	 */
	public  boolean isMSPOrganization(Long accId) throws Exception;

	 
	/**
	 * Checks Whether the Technicians Hidden/Restricted For the Given Account
	 * @param accID
	 * @param technicianID
	 * @return boolean
	 */
	
	public  boolean isTechRestrictedForAccount(Long accID,Long technicianID) throws Exception;

	}
