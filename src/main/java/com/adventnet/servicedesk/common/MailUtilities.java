/*
 * Reads mail server settings from cached database tables, test-connects to an incoming JavaMail
 * store or an Exchange Web Services inbox, and reports the outcome as integer result codes.
 * tryFolderConnection and tryIncomingEWSServer return a HashMap whose "connresult" entry is 1 on
 * success and a negative code (JavaMail) or a 3xx/400 code (EWS) on failure. testIncomingServer,
 * testIncomingEWSServer, checkIncomingConnectivity, getPendingMailCount and getMailErrorMessage
 * build on those codes. The other members cache configuration rows, keep recent notification
 * Message-IDs in an LRU cache for isNotificationMail, build SMTP authenticators, and put JSON
 * alert messages on a request.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.ErrorCodes;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.sun.mail.imap.IMAPSSLStore;
import com.sun.mail.imap.IMAPStore;
import com.sun.mail.pop3.POP3SSLStore;
import com.sun.mail.pop3.POP3Store;

import java.net.ConnectException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.mail.AuthenticationFailedException;
import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.URLName;
import javax.servlet.http.HttpServletRequest;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.misc.TraceFlags;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.credential.ExchangeCredentials;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.misc.ITraceListener;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;

import org.json.JSONObject;

/**
 * This is an utility class. Peforms some common utility realted to
 * Mail(Outgoing and Incoming)
 */

public class MailUtilities 
{
	/**
	 * These fields hold the last store and folder opened by tryFolderConnection on the shared
	 * instance. closeResources closes whatever they reference at the time it is called, so
	 * tryFolderConnection and getPendingMailCount hold the instance's lock while they use them.
	 */
	Folder folder = null;
	Store store = null;
	/**
	 * Shared instance, created on the first getInstance call and reused afterwards; the store and
	 * folder fields belong to it.
	 */
	private static MailUtilities mailutilities = null;
	private Logger logger = Logger.getLogger(MailUtilities.class.getName());

	/**
	 * Private, so instances are obtained only through getInstance.
	 */
	private MailUtilities() 
	{

	}

	public static MailUtilities getInstance() {
		if (mailutilities == null) {
			mailutilities = new MailUtilities();

		}
		return mailutilities;
	}

	//Check incoming mail server(javamail or ews) connectivity
	public JSONObject checkIncomingConnectivity(HttpServletRequest request, String mailOption) throws Exception {
		SDResourceBundle bnd = new SDResourceBundle(request);
		String message = null;
		boolean isSuccess;
		// Any mailOption other than "javamail", null included, takes the EWS branch.
		if ("javamail".equalsIgnoreCase(mailOption)) {
			// JavaMail codes from tryFolderConnection: 1 success, -10 settings unreadable, -31
			// authentication rejected, -32 unknown host, -35 connection refused, -33 certificate
			// validation, -30 other store error, -40 mailbox folder could not be opened.
			int conRes = testIncomingServer();
			isSuccess = conRes == 1;
			if (isSuccess) {
				// The tryConnection attribute is set only on success.
				request.setAttribute("tryConnection", "Connection Successful.");
				message = bnd.getString("sdp.admin.email.saveandcheck.success");
			} else if (conRes == -10) {
				message = bnd.getString("sdp.admin.email.saveandcheck.failure.settings");
			} else if (conRes == -20) {
				message = bnd.getString("sdp.admin.email.saveandcheck.failure.mailbox");
			} else if (conRes == -30) {
				message = bnd.getString("sdp.admin.email.saveandcheck.failure.mailbox");
			} else if (conRes == -31) {
				message = bnd.getString("sdp.admin.email.saveandcheck.failure.authentication");
			} else if (conRes == -32 || conRes == -35) {
				message = bnd.getString("sdp.admin.email.saveandcheck.failure.hostunreachable");
			} else if (conRes == -33) {
				message = bnd.getString("sdp.admin.email.saveandcheck.failure.popsmailbox");
			} else if (conRes == -40) {
				message = bnd.getString("sdp.admin.email.saveandcheck.failure.cannotreadmailbox");
			} else {
				// Codes without their own branch get the generic failure text, two HTML line
				// breaks, and the sdp.error text.
				message = bnd.getString("sdp.admin.email.saveandcheck.failure.unknown") + "<br><br>" + bnd.getString("sdp.error");
			}
		} else {
			// EWS codes from tryIncomingEWSServer: 301 HTTP 401, 302 HTTP 404, 303 unknown host,
			// 304 no route to host, 305 a request that failed with a null cause, 400 anything
			// else.
			int conRes = testIncomingEWSServer();
			isSuccess = conRes == 1;
			if (isSuccess) {
				message = bnd.getString("sdp.admin.email.saveandcheck.success");
				request.setAttribute("tryConnection", "Connection Successful.");
			} else if (conRes == 301) {
				message = bnd.getString("sdp.admin.email.saveandcheck.failure.authentication");
			} else if (conRes == 302) {
				message = bnd.getString("sdp.admin.email.saveandcheck.failure.url");
			} else if (conRes == 303) {
				message = bnd.getString("sdp.admin.email.saveandcheck.failure.hostunreachable");
			} else if (conRes == 304) {
				message = bnd.getString("sdp.admin.email.saveandcheck.failure.connectivity");
			} else if (conRes == 305) {
				message = bnd.getString("sdp.admin.email.saveandcheck.failure.url");
			} else if (conRes == 400) {
				message = bnd.getString("sdp.admin.email.saveandcheck.failure.mailbox");
			} else {
				message = bnd.getString("sdp.admin.email.saveandcheck.failure.unknown") + "<br><br>" + bnd.getString("sdp.error");
			}
		}

		// Gives, for example, {"type":"failure","message":<authentication text>} for code -31.
		return new JSONObject().put("type", isSuccess ? "success" : "failure")
							   .put("message", message);
	}

	/**
	 * Loads the enabled incoming server row and its port settings, configures JavaMail properties,
	 * connects the store and opens the mailbox folder READ_WRITE, keeping both in the instance
	 * fields. When closeResource is false they stay open and are also returned as storeObj and
	 * folderObj, and the caller must later call closeResources. Because the method is synchronized
	 * on the instance, no other synchronized call can replace the fields while it runs.
	 */
	public synchronized HashMap tryFolderConnection(boolean closeResource) 
	{
		HashMap connMap = new HashMap();
		int conRes = 0;
		boolean isIMAP = false;
		String host = null;
		String username = null;
		String password = null;
		String mailbox = null;
		String protocol = null;
		String tls = "false";
		int port = 0;
		MailAuthType authType;
		try 
		{
			// When no row is enabled, getRow yields null and the branch below throws, so the catch
			// reports -10.
			Criteria isEnabledCriteria = new Criteria(Column.getColumn("IncomingMailServer", "ISENABLED"), true, QueryConstants.EQUAL);
			Row incomingRow = getIncomingMailServerDetails().getDataObject("IncomingMailServer", isEnabledCriteria)
					.getRow("IncomingMailServer");
			if (incomingRow != null) {
				Long authTypeId = (Long) incomingRow.get("AUTHTYPEID");
				authType = MailAuthType.fromId(authTypeId);
				host = (String) incomingRow.get("HOSTNAME");
				username = (String) incomingRow.get("USERNAME");
				// The folder name comes from CommonMailProperties, not from the server row.
				mailbox  = (String)  DBUtilities.getInstance().getResultObject("CommonMailProperties", null, "MAILBOX");
				Long portid = (Long) incomingRow.get("PORTID");
				logger.log(Level.INFO, "portid : " + portid);
				// The same criteria serves three single-column lookups against the one
				// MailPortDetails row named by PORTID.
				Criteria ct = new Criteria(Column.getColumn("MailPortDetails", "PORTID"), portid,
						QueryConstants.EQUAL);
				protocol = (String) DBUtilities.getInstance().getResultObject("MailPortDetails", ct,
						"EMAILTYPE");
				connMap.put("protocol", protocol);
				// PORT is stored as a Long; if the lookup returns null, intValue throws and the
				// catch reports -10.
				port = ((Long) DBUtilities.getInstance().getResultObject("MailPortDetails", ct, "PORT"))
						.intValue();
				logger.log(Level.INFO, "protocol : " + protocol);
				tls = DBUtilities.getInstance()
						.getResultObject("MailPortDetails", ct, "TLSENABLED")
						.toString();
				logger.log(Level.INFO," tlsenabled : "+ tls);
				// For any auth type other than BASIC or OAUTH the password stays null.
				if (authType.equals(MailAuthType.BASIC)) {
					password = (String) incomingRow.get("USERPWD");
				}
				else if (authType.equals(MailAuthType.OAUTH)) {
					// For OAuth the current access token for the stored credential stands in as
					// the password, which XOAUTH2 below sends as a bearer token.
					password = OauthMailUtil.getInstance().getAccessTokenValue((Long) incomingRow.get("OAUTHCREDENTIALID"));
				}
				
			} 
			else {
				// Thrown on purpose so that a missing row takes the same -10 path as every other
				// settings failure.
				throw new NullPointerException("Incoming Row is empty!");
			}
		}
		catch (Exception etn) 
		{
			// On this path the map holds only connresult; protocol may already have been added if
			// the failure came later.
			logger.log(Level.INFO, "Error in getting mail fetching information.");
			etn.printStackTrace();
			conRes = -10;
			connMap.put("connresult", conRes);
			return connMap;
		}
		logger.log(Level.INFO, "host : " + host);
		logger.log(Level.FINE, "username : " + username);
		logger.log(Level.INFO, "mailbox : " + mailbox);
		logger.log(Level.INFO, "protocol : " + protocol);
		logger.log(Level.INFO, "port : " + port);
		// System.getProperties is the JVM-wide property set, so the values set here remain in
		// place for later calls and for other code in the same JVM.
		Properties props = System.getProperties();
		String SSL_FACTORY = "javax.net.ssl.SSLSocketFactory";
		// Only the SSL variants get socket factory and port properties; plain pop3 and imap rely
		// on the port passed to connect. Fallback "false" stops JavaMail from retrying without
		// SSL.
		if (protocol.equalsIgnoreCase("pop3s")) 
		{
			props.setProperty("mail.pop3.socketFactory.class", SSL_FACTORY);
			props.setProperty("mail.pop3.socketFactory.fallback", "false");
			props.setProperty("mail.pop3.socketFactory.port", (new Integer(port)).toString());
			props.setProperty("mail.pop3.port", (new Integer(port)).toString());
		} 
		
		else if (protocol.equalsIgnoreCase("imaps")) 
		{
			props.setProperty("mail.imap.socketFactory.class", SSL_FACTORY);
			props.setProperty("mail.imap.socketFactory.fallback", "false");
			props.setProperty("mail.imap.socketFactory.port", (new Integer(port)).toString());
			props.setProperty("mail.imap.port", (new Integer(port)).toString());
			// STARTTLS is switched on or off only for imaps, following TLSENABLED from
			// MailPortDetails.
			if(tls.equalsIgnoreCase("true")) {
			  props.setProperty("mail.imap.starttls.enable", "true");
			}
			else{
			  props.setProperty("mail.imap.starttls.enable", "false");
			}
			// For OAuth the SASL mechanism is forced to XOAUTH2, so the password argument, which
			// holds the access token, is sent as an OAuth2 token.
			if (authType.equals(MailAuthType.OAUTH)) {
				props.setProperty("mail.imaps.auth.mechanisms", "XOAUTH2");
			}
		}
		try 
		{
			// Properties stored in the database are applied after the defaults above and can
			// override them. A failure here is only logged and the connection attempt still
			// proceeds.
			checkAndAddMailProperties(protocol, props);
		} 
		
		catch (Exception e) 
		{
			logger.log(Level.SEVERE, "Exception while setting additional mail properties.  Hence not setting any additional mail properties.", e);
		}
		// getDefaultInstance returns the JVM-wide default session, created on its first call, so
		// the debug flag set below applies to that shared session.
		Session session = Session.getDefaultInstance(props, null);
		try {
			// A null MAILDEBUG value fails when it is unboxed; the catch logs it and leaves the
			// session's debug setting unchanged.
			Boolean isDebuggerEnabled = (Boolean) getCommonMailProperties().get("maildebug");
			session.setDebug(isDebuggerEnabled);
		} 
		catch (Exception e)
		{
			logger.log(Level.INFO, "Exception while fetching the maildebug value from commonmailproperties "+e.getMessage());
		}
		
		try 
		{
			// The URLName has an empty file part. connect below passes host, port and credentials
			// again explicitly.
			URLName url = new URLName(protocol,host,port,"",username,password);
			if (protocol.equalsIgnoreCase("pop3s")) 
			{
				store = new POP3SSLStore(session,url);
				isIMAP = false;
			}
			
			else if (protocol.equalsIgnoreCase("imaps")) 
			{
				store = new IMAPSSLStore(session,url);
				isIMAP = true;
			} 
			else if (protocol.equalsIgnoreCase("pop3")) 
			{
				store = new POP3Store(session,url);
				isIMAP = false;
			} 
			else if (protocol.equalsIgnoreCase("imap")) 
			{
				store = new IMAPStore(session,url);
				isIMAP = true;
			}
			logger.log(Level.INFO, "Obtained mail store from session.");
			// Example: a wrong password raises AuthenticationFailedException, which is handled
			// before the general MessagingException and gives -31.
			store.connect(host, port, username, password);
		} 
		catch (AuthenticationFailedException afe) 
		{
			logger.log(Level.INFO, "Check if the username and password are correct");
			afe.printStackTrace();
			closeResources();
			conRes = -31;
			connMap.put("connresult", conRes);
			return connMap;
		} 
		catch (MessagingException mexcep) 
		{
			closeResources();
			logger.log(Level.INFO, "Exception when connecting to store.");
			conRes = -30;
			mexcep.printStackTrace();
			// A PKIX message means certificate path validation failed. That case returns -33 at
			// once, before the host checks.
			if (mexcep.toString().contains("PKIX")) {
				conRes = -33;// Certificate Validation error
				connMap.put("connresult", conRes);
				return connMap;
			} 
			// Example: an unresolvable hostname has UnknownHostException as its cause and gives
			// -32; a refused port gives ConnectException and -35; any other store error stays -30.
			if (mexcep.getCause() instanceof UnknownHostException) {
				conRes = -32;
			}
			if (mexcep.getCause() instanceof ConnectException) {
				conRes = -35;
			}
			connMap.put("connresult", conRes);
			return connMap;
		}

		try {
			// A folder that does not exist, or that cannot be opened for writing, ends up in the
			// catch below with -40.
			folder = store.getFolder(mailbox);
			folder.open(Folder.READ_WRITE);
			conRes = 1;
			connMap.put("connresult", conRes);
			// A successful map holds connresult, protocol, session, isIMAP, storeObj, mailbox and
			// folderObj.
			connMap.put("session", session);
			connMap.put("isIMAP", isIMAP);
			connMap.put("storeObj", store);
			connMap.put("mailbox", mailbox);
			connMap.put("folderObj", folder);
		}
		catch (MessagingException folderExcep) 
		{
			logger.log(Level.INFO, "Exception when trying to open folder.");
			folderExcep.printStackTrace();
			closeResources();
			conRes = -40;
			connMap.put("connresult", conRes);
			return connMap;
		}
		// With closeResource true, the storeObj and folderObj in the returned map are already
		// closed.
		if(closeResource)
		{
			closeResources();	
		}
		
		return connMap;
	}
	
	/**
	 * Copies database-configured JavaMail properties for the protocol into props. Rows with a null
	 * name or value are skipped, a later row with the same name overwrites an earlier one, and a
	 * null iterator adds nothing.
	 */
	public void checkAndAddMailProperties(String protocol,Properties props) throws Exception
	{
		Iterator iter = ServiceDeskUtil.getInstance().getAdditionalMailProperties(protocol);
		if(iter!=null)
		{
		   while(iter.hasNext())
		   {
			Row tempRow = (Row)iter.next();
			String propName = (String)tempRow.get("PROPNAME");
			String propValue = (String)tempRow.get("PROPVALUE");					
			if(propName!=null && propValue!=null)
			{
				logger.log(Level.FINE,"Property to be added : {0}, value : {1}",new String[]{propName,propValue});
				props.setProperty(propName,propValue);
			}
		  }
		}
	}

	/**
	 * Closes whichever folder and store the fields reference, but only if they are open or
	 * connected, so repeated calls do nothing more. Both closes share one try block, so an
	 * exception from closing the folder skips closing the store; exceptions are logged, not
	 * rethrown.
	 */
	public void closeResources() 
	{
		try 
		{

			logger.log(Level.INFO, "Before closing folder in closeResources");
			if (folder != null) 
			{
				if (folder.isOpen()) 
				{
					logger.log(Level.INFO, "folder is open so closing...");
					// false means messages flagged as deleted are not expunged on close.
					folder.close(false);
				}
			}
			
			logger.log(Level.INFO, "before closing store");
			if (store != null) 
			{
				if (store.isConnected()) 
				{
					logger.log(Level.INFO, "store is connected so closing...");
					store.close();
				}
			}
		} 
		catch (Exception xcep) 
		{
			logger.log(Level.INFO, "Exception when closing folder/store");
			xcep.printStackTrace();
		}
	}

	/**
	 * Reads GlobalConfig from the cache. A missing row counts as "false", and Boolean.parseBoolean
	 * treats any text other than a case-insensitive "true" as false.
	 */
	public boolean isSMTPAuthRequired() throws Exception {
		String data = "false";
		DataObject globalDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		Criteria ct1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "SMTPOutgoingMail",
				QueryConstants.EQUAL);
		Criteria ct2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "REQUIRE_AUTHENTICATION",
				QueryConstants.EQUAL);

		ct1 = ct1.and(ct2);
		Object obj = globalDO.getValue("GlobalConfig", "PARAMVALUE", ct1);
		if (obj != null) {
			data = obj.toString();
		} 
		logger.log(Level.FINE, " Is SMTP Authentication Required : {0}", data);
		return Boolean.parseBoolean(data);
	}

	/**
	 * Inserts or updates the single SMTPOutgoingMail/REQUIRE_AUTHENTICATION row with "true" or
	 * "false". The row is read directly from the database rather than from the GlobalConfig cache
	 * that isSMTPAuthRequired uses.
	 */
	public void setSMTPAuthentication(boolean isRequired) throws Exception {
		try {
			String gconCategory = "SMTPOutgoingMail";
			String gconParameter = "REQUIRE_AUTHENTICATION";
			String data = isRequired + "";
			String table = "GlobalConfig";
			SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
			sq.addSelectColumn(Column.getColumn(table, "*"));
			Criteria ct1 = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), gconCategory,
					QueryConstants.EQUAL);
			Criteria ct2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), gconParameter,
					QueryConstants.EQUAL);
			ct1 = ct1.and(ct2);
			sq.setCriteria(ct1);
			DataObject dObject = DataAccessUtil.getInstance().get(sq);
			if (dObject.isEmpty()) {
				Row row = new Row(table);
				row.set("CATEGORY", gconCategory);
				row.set("PARAMETER", gconParameter);
				row.set("PARAMVALUE", data);
				dObject.addRow(row);
				ResourcesUtil.getInstance().add(dObject);
			} else {
				Row row = dObject.getFirstRow(table);
				row.set("PARAMVALUE", data);
				dObject.updateRow(row);
				ResourcesUtil.getInstance().update(dObject);
				ResourcesUtil.getInstance().update(dObject);
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception occured while setting SMTPAuthentication");
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns the whole IncomingMailServer table from the cache. On a miss it loads the table and
	 * caches it under INCOMING_MAIL_SERVER, registered with that table name.
	 */
	public DataObject getIncomingMailServerDetails() throws Exception 
	{
		DataObject mailDO = (DataObject)CacheUtil.getFromCache("INCOMING_MAIL_SERVER");
		if(mailDO == null)
		{
			mailDO = DataAccessUtil.getInstance().get("IncomingMailServer", (Criteria)null);
			List tableNames = new ArrayList();
			tableNames.add("IncomingMailServer");			
			CacheUtil.addToCache("INCOMING_MAIL_SERVER", mailDO,tableNames);			
		}
		return mailDO;
	}
	
	/**
	 * Same load-on-miss caching as getIncomingMailServerDetails, for the IncomingEWSServer table.
	 */
	public DataObject getIncomingEWSServerDetails() throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("IncomingEWSServer");
		DataObject mailDO = (DataObject)CacheUtil.getFromCache("INCOMING_EWS_SERVER");
		if(mailDO == null)
		{
			mailDO = DataAccessUtil.getInstance().get("IncomingEWSServer", (Criteria)null);
			CacheUtil.addToCache("INCOMING_EWS_SERVER", mailDO,tableNames);	
		}
		return mailDO;
	}

	/**
	 * Same load-on-miss caching for MailPortDetails, under MAIL_PORT_DETAILS.
	 */
	public DataObject getMailPortDetails() throws Exception 
	{
		DataObject portDO = (DataObject)CacheUtil.getFromCache("MAIL_PORT_DETAILS");
		if(portDO == null)
		{
			portDO = DataAccessUtil.getInstance().get("MailPortDetails", (Criteria)null);
			List tableNames = new ArrayList();
			tableNames.add("MailPortDetails");			
			CacheUtil.addToCache("MAIL_PORT_DETAILS", portDO,tableNames);					
		}
		return portDO;
	}

	/**
	 * Same load-on-miss caching for OutgoingMailServer; getSMTPAuthenticator reads the enabled row
	 * from it.
	 */
	public DataObject getOutgoingMailServerDetails() throws Exception 
	{
		DataObject mailDO = (DataObject)CacheUtil.getFromCache("OUTGOING_MAIL_SERVER");
		if(mailDO == null)
		{
			mailDO = DataAccessUtil.getInstance().get("OutgoingMailServer", (Criteria)null);
			List tableNames = new ArrayList();
			tableNames.add("OutgoingMailServer");			
			CacheUtil.addToCache("OUTGOING_MAIL_SERVER", mailDO,tableNames);			
		}
		return mailDO;
	}
	
	/**
	 * Same load-on-miss caching for OutgoingEWSServer.
	 */
	public DataObject getOutgoingEWSServerDetails() throws Exception
	{
		List tableNames = new ArrayList();
		tableNames.add("OutgoingEWSServer");
		DataObject mailDO = (DataObject)CacheUtil.getFromCache("OUTGOING_EWS_SERVER");
		if(mailDO == null)
		{
			mailDO = DataAccessUtil.getInstance().get("OutgoingEWSServer", (Criteria)null);
			CacheUtil.addToCache("OUTGOING_EWS_SERVER", mailDO,tableNames);	
		}
		return mailDO;
	}
	
	/**
	 * Same load-on-miss caching for OutgoingMailAliases.
	 */
	public DataObject getOutgoingMailAliases() throws Exception 
	{
    DataObject aliasDO = (DataObject) CacheUtil.getFromCache("OUTGOING_MAIL_ALIASES");
		if(aliasDO == null)
		{
			aliasDO = DataAccessUtil.getInstance().get("OutgoingMailAliases", (Criteria)null);
			List tableNames = new ArrayList(1);
			tableNames.add("OutgoingMailAliases");			
			CacheUtil.addToCache("OUTGOING_MAIL_ALIASES", aliasDO,tableNames);			
		}
		return aliasDO;
	}
	
  /**
   * Records a sent Message-ID with its send time. If the LRU cache does not exist yet, it is first
   * filled from the Notification table, so a first add does not leave a cache that holds only this
   * one entry.
   */
  public void addToMessageIdCache(String messageId, Long sentTime) throws Exception
  {
      String cacheKey = "MESSAGE_ID_CACHE";
      // String literals are interned, so this block and the one in getMessageIdCache lock the same
      // object.
      synchronized (cacheKey)
      {
          Integer cacheSize = CacheUtil.getLRUCacheSize(cacheKey);
          if(cacheSize == null)
          {
              getMessageIdCache();
          }
          CacheUtil.addToLRUCache(cacheKey, messageId, sentTime, null);
      }
  }
  
  /**
   * Returns the smallest send time in the Message-ID cache, memoized under MESSAGEID_LEAST_TIME.
   * The value is recomputed only when the cache is non-empty and no longer holds the memoized
   * time. Example: the memoized 90 was evicted and the values are now {100, 250, 180}, so the loop
   * finds 100 and stores it.
   */
  public Long fetchLeastTimeFromCache() throws Exception
  {
    LinkedHashMap cachedObject = getMessageIdCache();
    Long cachedSentTime = (Long) CacheUtil.getFromCache("MESSAGEID_LEAST_TIME");
    if(cachedObject!=null && !cachedObject.containsValue(cachedSentTime) && !cachedObject.isEmpty() )
    {
      cachedSentTime = null;
      Iterator iter = cachedObject.entrySet().iterator();
      for(; iter.hasNext();)
      {
        Map.Entry e = (Map.Entry)iter.next();
        Long time = (Long)e.getValue();
        if(cachedSentTime == null)
        {
          cachedSentTime = time;
        }else if(cachedSentTime > time)
        {
          cachedSentTime = time;
        }
      }
      CacheUtil.addToCache("MESSAGEID_LEAST_TIME", cachedSentTime, null);
    }
    return cachedSentTime;
  }
  
  /**
   * Decides whether messageId belongs to a stored notification. A null id gives false, and an id
   * present in the LRU cache gives true. Otherwise the send time is compared with the oldest
   * cached time: a newer mail gives false without a query, and only an older one is looked up in
   * the database. Example: with an oldest time of 1000, sentTime 1500 gives false and 800 triggers
   * the query. An equal time gives false.
   */
  public boolean isNotificationMail(String messageId,Long sentTime) throws Exception
  {
    if(messageId==null)
    {
      return false;
    }
    
    boolean isNotificationMail = false;
    String cacheKey = "MESSAGE_ID_CACHE";
    if(CacheUtil.checkLRUCacheContainsKey(cacheKey, messageId))
    {
      return true;
    }
    Long cachedSentTime = fetchLeastTimeFromCache();
    if(cachedSentTime==null)
    {
      // With no known oldest time, any positive sentTime counts as newer and the result is false.
      cachedSentTime = 0L;
    }
    if(sentTime > cachedSentTime)
    {
      isNotificationMail = false;
    }
    else if(sentTime < cachedSentTime)
    {
      try 
			{
				// A lookup failure is logged and the result stays false.
				DataObject notDO = DataAccessUtil.getInstance().get("Notification", new Criteria(Column.getColumn("Notification","MESSAGEID"),messageId,QueryConstants.EQUAL));
			if (!notDO.isEmpty()) 
				{
					if (notDO.containsTable("Notification")) 
					{
					isNotificationMail = true;
					}
				}
			}
			catch (Exception e) 
			{
				e.printStackTrace();
			logger.log(Level.INFO," Exception while trying to check isNotificationMail.");
		}
    }
    
    return isNotificationMail;
  }
	
  /**
   * Lazily fills the LRU cache MESSAGE_ID_CACHE from the Notification table, checking the size
   * again inside the lock so that concurrent first calls load it only once. It returns the cache
   * contents as a LinkedHashMap of Message-ID to notification date.
   */
  public LinkedHashMap getMessageIdCache() throws Exception
  {
      String cacheKey = "MESSAGE_ID_CACHE";
      Integer cacheSize = CacheUtil.getLRUCacheSize(cacheKey);
      if(cacheSize==null)
      {
          synchronized (cacheKey)
          {
              cacheSize = CacheUtil.getLRUCacheSize(cacheKey);
              if(cacheSize==null)
              {
                  int cacheCount = 1000;
                  // The initial 1000 is always replaced by the cache's configured maximum size,
                  // which becomes the row limit below.
                  cacheCount = CacheUtil.getLRUCacheMaxSize(cacheKey);
                  SelectQueryImpl sqlImpl = new SelectQueryImpl(new Table("Notification"));
                  sqlImpl.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONID"));
                  sqlImpl.addSelectColumn(Column.getColumn("Notification", "MESSAGEID"));
                  sqlImpl.addSelectColumn(Column.getColumn("Notification", "NOTIFICATIONDATE"));
                  sqlImpl.setRange(new Range(0, cacheCount));
                  // Descending NOTIFICATIONID order, combined with the range, loads the newest
                  // notifications up to the cache size.
                  sqlImpl.addSortColumn(new SortColumn(Column.getColumn("Notification", "NOTIFICATIONID"), false));
                  DataObject messageDO = DataAccessUtil.getInstance().get(sqlImpl);
                  
                  Iterator iter = messageDO.getRows("Notification");
                  for(;iter.hasNext();)
                  {
                    Row messageRow = (Row)iter.next();
                    CacheUtil.addToLRUCache(cacheKey, (String)messageRow.get("MESSAGEID"), (Long)messageRow.get("NOTIFICATIONDATE"), null);
                  }
              }
          }
      }
      return CacheUtil.getLRUCacheAsLinkedHashMap(cacheKey);
  }
	/**
	 * Lock used only by getIncomingMailAliases.
	 */
	private static Integer syncInt = new Integer(1);

	/**
	 * Load-on-miss caching with a second cache check inside the lock, so concurrent callers load
	 * IncomingMailAliases only once.
	 */
	public DataObject getIncomingMailAliases() throws Exception 
	{
		String cacheName="INCOMING_MAIL_ALIASES";
		DataObject dobj=(DataObject)CacheUtil.getFromCache(cacheName);
  		if(dobj==null)
  		{
  			synchronized(syncInt)
  			{
  				dobj=(DataObject)CacheUtil.getFromCache(cacheName);
  				if(dobj==null)
  				{
  					Criteria crit=null;
  					dobj = DataAccessUtil.getInstance().get("IncomingMailAliases",crit);
  					ArrayList tableNames=new ArrayList(1);
					String tableName = "IncomingMailAliases";
					tableNames.add(tableName);
  					CacheUtil.addToCache(cacheName,dobj,tableNames);
  				}
  			}
  		}
		return dobj;	
	}
	
	/**
	 * Maps the first CommonMailProperties row to fixed keys, with the column values left as stored
	 * (MAILDEBUG as Boolean, and so on). An empty table leaves row null, and the first put then
	 * throws.
	 */
	public HashMap getCommonMailProperties() throws Exception 
	{
		HashMap propsMap = new HashMap();
		ArrayList tableNames = new ArrayList();
		tableNames.add("CommonMailProperties");
		DataObject propsDO = (DataObject) CacheUtil.getFromCache("COMMONMAILPROPERTIES",tableNames,true);
		if(propsDO == null){
			propsDO = ResourcesUtil.getInstance().get("CommonMailProperties",(Criteria)null);
			CacheUtil.addToCache("COMMONMAILPROPERTIES",propsDO,tableNames);
		}
		Row row = propsDO.getRow("CommonMailProperties",(Criteria)null);	
		propsMap.put("fetchinterval",row.get("MAILFETCHINTERVAL"));
		propsMap.put("mailbox",row.get("MAILBOX"));
		propsMap.put("disablenewrequest",row.get("DISABLENEWREQUEST"));
		propsMap.put("exceptionlist",row.get("EXCEPTIONLIST"));
		propsMap.put("maildebug",row.get("MAILDEBUG"));
		return propsMap;	
	}

	/**
	 * Enum:Selected incoming server "ews" or "javamail"
	*/
	public String getSelectedIncomingServer() throws Exception
	{
		String incomingServer = null;
		ArrayList tableNames = new ArrayList();
		tableNames.add("IncomingMailServer");
		tableNames.add("IncomingEWSServer");
		incomingServer = (String)CacheUtil.getFromCache("SELECTED_INCOMINGSERVER",tableNames,true);
		if(incomingServer == null)
		{
			// Both tables are queried. When both have an enabled row, "ews" wins because it is
			// checked last. When neither does, the result is null, so the next call runs the
			// queries again.
			Criteria cri = new Criteria(new Column("IncomingMailServer", "ISENABLED"), true, QueryConstants.EQUAL);
			DataObject mailAPIDO = DataAccessUtil.getInstance().get("IncomingMailServer", cri);
			if(!mailAPIDO.isEmpty())
			{
				incomingServer = "javamail";
			}
			cri = new Criteria(new Column("IncomingEWSServer", "ISENABLED"), true, QueryConstants.EQUAL);
			DataObject ewsAPIDO = DataAccessUtil.getInstance().get("IncomingEWSServer", cri);
			if(!ewsAPIDO.isEmpty())
			{	
				incomingServer = "ews";
			}
			CacheUtil.addToCache("SELECTED_INCOMINGSERVER",incomingServer,tableNames);
		}
		return incomingServer;
	}

	/**
	 *Enum:Selected outgoing server "ews" or "javamail"
	*/
	public String getSelectedOutgoingServer() throws Exception
	{
		String outgoingServer = null;
		ArrayList tableNames = new ArrayList();
		tableNames.add("OutgoingMailServer");
		tableNames.add("OutgoingEWSServer");
		outgoingServer = (String)CacheUtil.getFromCache("SELECTED_OUTGOINGSERVER",tableNames,true);
		if(outgoingServer == null)
		{
			// Same selection rule as the incoming case: "ews" overrides "javamail" when both are
			// enabled, and null when neither is.
			Criteria cri = new Criteria(new Column("OutgoingMailServer", "ISENABLED"), true, QueryConstants.EQUAL);
			DataObject mailAPIDO = DataAccessUtil.getInstance().get("OutgoingMailServer", cri);
			if(!mailAPIDO.isEmpty())
			{
				outgoingServer = "javamail";
			}
			cri = new Criteria(new Column("OutgoingEWSServer", "ISENABLED"), true, QueryConstants.EQUAL);
			DataObject ewsAPIDO = DataAccessUtil.getInstance().get("OutgoingEWSServer", cri);
			if(!ewsAPIDO.isEmpty())
			{	
				outgoingServer = "ews";
			}
			CacheUtil.addToCache("SELECTED_OUTGOINGSERVER",outgoingServer,tableNames);
		}
		return outgoingServer;
	}
	
	/**
	 * Updates the settings only when a CommonMailProperties row already exists; MAILBOX is left
	 * untouched. A non-numeric interval throws NumberFormatException, and Boolean.valueOf turns
	 * anything but "true" into false.
	 */
	public void setCommonMailProperties(String interval, String disablenewRequest, String exceptionList,String mailDebug) throws Exception
	{
			DataObject dobj = DataAccessUtil.getInstance().get("CommonMailProperties",(Criteria)null);
			if(!dobj.isEmpty()){
				Row propRow = dobj.getRow("CommonMailProperties",(Criteria)null);
				propRow.set("MAILDEBUG",Boolean.valueOf(mailDebug));
				propRow.set("MAILFETCHINTERVAL",new Long(interval));
				propRow.set("DISABLENEWREQUEST",Boolean.valueOf(disablenewRequest));
				propRow.set("EXCEPTIONLIST",exceptionList);
				dobj.updateRow(propRow);
				ResourcesUtil.getInstance().update(dobj);
			}
	}
	
	/**
	 * Runs the EWS probe and closes the service it opened on success, leaving only the result
	 * code.
	 */
	public int testIncomingEWSServer()
	{
		HashMap connMap = tryIncomingEWSServer();
		if (connMap.get("service") != null)
		{
			((ExchangeService) connMap.get("service")).close();
		}
		return (Integer)connMap.get("connresult");
	}

	/**
	 * Builds an ExchangeService from the enabled IncomingEWSServer row, authenticates with an
	 * OAuth header or web credentials, and proves access by searching the Inbox. A successful map
	 * holds connresult 1 and the open service, which the caller must close; a failure map holds
	 * only the code.
	 */
	public HashMap tryIncomingEWSServer()
	{
    HashMap connMap = new HashMap();
		int conRes = 0;
		ExchangeService service  = new ExchangeService();
		try 
		{
			Criteria isEnabledCriteria = new Criteria(Column.getColumn("IncomingEWSServer", "ISENABLED"), true, QueryConstants.EQUAL);
			Row incomingRow = getIncomingEWSServerDetails().getDataObject("IncomingEWSServer", isEnabledCriteria)
					.getRow("IncomingEWSServer");
					
			if (incomingRow != null) 
			{
				String ewsURL = (String) incomingRow.get("SERVERURL");
				String ewsUsername  = (String) incomingRow.get("USERNAME");
				String ewsPassword  = (String) incomingRow.get("USERPWD");
				logger.log(Level.INFO, "ewsurl::"+ewsURL);
				// A malformed URL throws URISyntaxException and falls through to the catch,
				// normally ending as 400.
				service.setUrl(new URI(ewsURL));
				if (MailAuthType.oauthId().equals((Long) incomingRow.get("AUTHTYPEID")))
				{
					OauthMailUtil.getInstance().setHeader(service, (Long) incomingRow.get("OAUTHCREDENTIALID"));
				}
				else
				{
					ExchangeCredentials credentials;
					int domainIndex = ewsUsername.indexOf("\\");
					if(domainIndex != -1)
					{
						String domain = ewsUsername.substring(0, domainIndex);
						ewsUsername = ewsUsername.substring(domainIndex +1);
						credentials = new WebCredentials(ewsUsername, ewsPassword, domain);
					}
					else
					{
						credentials = new WebCredentials(ewsUsername, ewsPassword);
					}
					service.setCredentials(credentials);
				}
	
				// A null MAILDEBUG fails on unboxing and is reported through the catch as a
				// failure code.
				Boolean isDebuggerEnabled = (Boolean) getCommonMailProperties().get("maildebug");
				if(isDebuggerEnabled){
		    		service.setTraceEnabled(true);
					service.setTraceFlags(EnumSet.allOf(TraceFlags.class));
					
					// Routes every EWS trace message to this class's logger at INFO.
					service.setTraceListener(new ITraceListener() {
						public void trace(String traceType, String traceMessage) 
						{	
							logger.log(Level.INFO, "Type:"+traceType+" Message:"+traceMessage);
						}
					});
				}
				
				// ItemView(1) limits the search to one item; the call only has to succeed, and its
				// result is not used.
				FindItemsResults<Item> findResults = service.findItems(WellKnownFolderName.Inbox, new ItemView(1));
				findResults.getTotalCount();
			} 
			else {
				throw new NullPointerException("EWS Server Not configured! No row found!");
			}
			conRes = 1;
			connMap.put("connresult",conRes);
			connMap.put("service",service);
		} 
		catch (Exception ex) 
		{ 
			ex.printStackTrace();
			service.close();
			// The first match wins. 305 additionally requires the top-level message to contain
			// "The request failed. null" while the root is a NullPointerException.
			String rootCause = getRootException(ex).toString();
			if(rootCause.contains("(401)Unauthorized"))
			{
				conRes = 301;
			}
			else if(rootCause.contains("(404)Not Found"))
			{
				conRes = 302;	
			}
			else if(rootCause.contains("java.net.UnknownHostException"))
			{
				conRes = 303;	
			}
			else if(rootCause.contains("java.net.NoRouteToHostException"))
			{
				conRes = 304;	
			}
			else if(rootCause.contains("NullPointerException") && ex.getMessage() != null && ex.getMessage().contains("The request failed. null"))
			{
				conRes = 305;	
			}
			else
			{
				conRes = 400;	
			}
			connMap.put("connresult", conRes);
		}
		return connMap;
	}

	/**
	 * Runs the JavaMail probe with closeResource true, so nothing is left open afterwards.
	 */
	public int testIncomingServer() 
	{
		HashMap connMap = tryFolderConnection(true);
		return ((Integer)connMap.get("connresult")).intValue();
	}

  /**
   * Sets mail.smtp.auth to true first. BASIC may then switch it back off and return null; OAUTH
   * adds XOAUTH2. For any other auth type the method returns null with auth still on. Throws when
   * no outgoing server is enabled.
   */
  public SMTPAuthenticator getSMTPAuthenticator(Properties props) throws Exception 
	{
		SMTPAuthenticator authenticator = null;
		Criteria isEnabledCriteria = new Criteria(Column.getColumn("OutgoingMailServer", "ISENABLED"), true, QueryConstants.EQUAL);
		Row row = getOutgoingMailServerDetails().getDataObject("OutgoingMailServer", isEnabledCriteria).getRow("OutgoingMailServer");
		if (row == null) {
			throw new NullPointerException("No Outgoing Mail Server Row Found/Enabled");
		}
		props.setProperty("mail.smtp.auth", "true");
		MailAuthType type = MailAuthType.fromId((Long) row.get("AUTHTYPEID"));
		if (type.equals(MailAuthType.BASIC)) {
			authenticator = getBasicSMTPAuthenticator(props);
		} 
		else if (type.equals(MailAuthType.OAUTH)) {
			props.setProperty("mail.smtp.auth.mechanisms", "XOAUTH2");
			authenticator = getOauthSMTPAuthenticator((Long) row.get("SERVERID"), (Long) row.get("OAUTHCREDENTIALID"));
			
		}
		return authenticator;
	}

	/**
	 * Uses the LOGINNAME stored for the server and the current access token as the password.
	 */
	public SMTPAuthenticator getOauthSMTPAuthenticator(Long serverId, Long credId) throws Exception
	{
		Criteria serverIdCriteria = new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), serverId, QueryConstants.EQUAL);
		Row row = DataAccessUtil.getInstance().get("SMTPAuthLoginInfo", serverIdCriteria).getRow("SMTPAuthLoginInfo");
		if(row != null)
		{
			String loginName = (String) row.get("LOGINNAME");
			String password = OauthMailUtil.getInstance().getAccessTokenValue(credId);
			return new SMTPAuthenticator(loginName, password);
		}
		throw new NullPointerException("No SMTPAuthLoginInfo row found for id: " + serverId);
	}

	/**
	 * If authentication is required, joins OutgoingMailServer to SMTPAuthLoginInfo on SERVERID and
	 * then to PasswordInfo on PASSWORDID, limited to BASIC servers but not to enabled ones. It
	 * takes the first login name and password found; either stays null when its table is missing
	 * from the result.
	 */
	public SMTPAuthenticator getBasicSMTPAuthenticator(Properties props) throws Exception
	{
		if (MailUtilities.getInstance().isSMTPAuthRequired()) {
			String tableName = "OutgoingMailServer";
			String tableName1 = "SMTPAuthLoginInfo";
			String tableName2 = "PasswordInfo";
			SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
			sq.addSelectColumn(Column.getColumn(tableName, "SERVERID"));
			sq.addSelectColumn(Column.getColumn(tableName, "HOSTNAME"));
			sq.addSelectColumn(Column.getColumn(tableName, "ALTERNATEHOSTNAME"));
			sq.addSelectColumn(Column.getColumn(tableName, "PORTID"));

			sq.addSelectColumn(Column.getColumn(tableName1, "SERVERID"));
			sq.addSelectColumn(Column.getColumn(tableName1, "LOGINNAME"));
			sq.addSelectColumn(Column.getColumn(tableName1, "PASSWORDID"));

			sq.addSelectColumn(Column.getColumn(tableName2, "PASSWORDID"));
			sq.addSelectColumn(Column.getColumn(tableName2, "DOMAINPASSWORD"));

			Criteria basicAuthCriteria = new Criteria(Column.getColumn(tableName, "AUTHTYPEID"), MailAuthType.basicId(), QueryConstants.EQUAL);
			sq.setCriteria(basicAuthCriteria);

			String baseColumns[] = { "SERVERID" };
			Join j1 = new Join(tableName, tableName1, baseColumns, baseColumns, 1);
			sq.addJoin(j1);

			baseColumns = new String[] { "PASSWORDID" };
			Join j2 = new Join(tableName1, tableName2, baseColumns, baseColumns, 1);
			sq.addJoin(j2);

			DataObject outgoingDO = DataAccessUtil.getInstance().get(sq);
			String userName = null;
			String passWord = null;
			if (outgoingDO.containsTable("SMTPAuthLoginInfo")) {
				userName = (String) outgoingDO.getFirstValue("SMTPAuthLoginInfo", "LOGINNAME");
			}
			if (outgoingDO.containsTable("PasswordInfo")) {
				passWord = (String) outgoingDO.getFirstValue("PasswordInfo", "DOMAINPASSWORD");
			}
			return new SMTPAuthenticator(userName, passWord);
		}

		// Authentication not required: the flag is turned back off and no authenticator is
		// returned.
		props.setProperty("mail.smtp.auth", "false");
		return null;
	}
	
	/**
	 * Returns the number of messages in the incoming mailbox, or null when the server cannot be
	 * reached or counted. Being synchronized on the same instance as tryFolderConnection, it keeps
	 * the opened store and folder fields stable until closeResources runs in the finally block.
	 */
	public synchronized Long getPendingMailCount()
	{
	  Long pendingMailCount = null;
	  try
	  {
	    String mailServer = MailUtilities.getInstance().getSelectedIncomingServer();
  	  // Any selection other than "javamail", null included, goes to the EWS branch.
  	  if("javamail".equals(mailServer))
  		{
  		  HashMap connMap = tryFolderConnection(false);
  	    int conRes = ((Integer)connMap.get("connresult")).intValue();
        if(conRes == 1)
        {
          Folder folder = (Folder)connMap.get("folderObj");
          try
          { 
            // getMessageCount counts every message in the folder, read or unread.
            int count = folder.getMessageCount();
            pendingMailCount = new Long(count);
          }
          catch(Exception e)
          {
            e.printStackTrace();
          }
          finally
          {
            MailUtilities.getInstance().closeResources();
          }  
        }
  		}
  		else{
  			try
      {
  		    HashMap ewsMap = tryIncomingEWSServer();
  		    int connRes = (Integer)ewsMap.get("connresult");
  		    if(connRes == 1)
  		    {
  		  	  ExchangeService service = (ExchangeService)ewsMap.get("service");
  		  	  try
  		  	  {
  		  	    // The view returns at most two items, while getTotalCount reports the size of the
  		  	    // whole Inbox.
  		  	    int offset = 0;  
  		  	    int number_of_emails_to_fetch = 2;
  		  	    ItemView view = new ItemView(number_of_emails_to_fetch, offset);
  		  	    FindItemsResults<Item> inboxEmailResults = service.findItems(WellKnownFolderName.Inbox, view);
  		  	    int total_msg_count = inboxEmailResults.getTotalCount();
  		  	    pendingMailCount =  new Long(total_msg_count);
  		  	  }
  		  	  finally
  		  	  {
  		  	    service.close();
  		  	  }
  	      }
      }
        catch(Exception ex)
        {
      	    ex.printStackTrace();
        }
  		}
	  }
	  catch(Exception ex)
    {
	    ex.printStackTrace();
    }
	  
	  return pendingMailCount;
	}
	
	/**
	 * Follows getCause until it reaches an exception with no cause; an exception without a cause
	 * is returned as is.
	 */
	public static Throwable getRootException(Throwable exception)
    {
      Throwable localException = exception;
      while (localException.getCause() != null)
      {
        localException = localException.getCause();
      }
      return localException;
    }
	
	
	/**
	 * Converts a result code into a message from the current user's resource bundle. EWS codes
	 * reuse the JavaMail keys (301 → 31, 303 → 32, 304 → 35, 400 → 30), and 302 and 305 share key
	 * 302. If loading the bundle fails, a fixed English text is returned.
	 */
	public String getMailErrorMessage(int errorCode) 
	{
		try 
		{
			SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
			switch (errorCode) 
			{
				case -40 : return bnd.getString("sdp.admin.testmail.incoming.40");
				case -35 : return bnd.getString("sdp.admin.testmail.incoming.35");
				case -33 : return bnd.getString("sdp.admin.testmail.incoming.33");
				case -32 : return bnd.getString("sdp.admin.testmail.incoming.32");
				case -31 : return bnd.getString("sdp.admin.testmail.incoming.31");
				case -30 : return bnd.getString("sdp.admin.testmail.incoming.30");
				case -10 : return bnd.getString("sdp.admin.testmail.incoming.10");
				case 301 : return bnd.getString("sdp.admin.testmail.incoming.31");
				case 302 : return bnd.getString("sdp.admin.testmail.incoming.302");
				case 303 : return bnd.getString("sdp.admin.testmail.incoming.32");
				case 304 : return bnd.getString("sdp.admin.testmail.incoming.35");
				case 305 : return bnd.getString("sdp.admin.testmail.incoming.302");
				case 400 : return bnd.getString("sdp.admin.testmail.incoming.30");
				default : return bnd.getString("sdp.admin.testmail.error");
			}
		}
		catch (Exception ex) 
		{
			ex.printStackTrace();
			return "Unknown Error occurred. Please refer to logs";
		}

	}
	
	/**
	 * True when either the EWS or the JavaMail fetch is marked running; EWS is checked first.
	 */
	public boolean isMailServerRunning() throws Exception
	{
		if(isMailServerRunning("ews") || isMailServerRunning("javamail"))
		{
			return true;
		}
		return false;
	}
	
	//Method to check if the EWS or JavaMail mail fetch service is running.
	public boolean isMailServerRunning(String mailServerType) throws Exception 
	{
		// Only the enabled row's ISRUNNING counts; an unknown type or an empty table gives false.
		Boolean isRunning = false;
		if ("ews".equals(mailServerType)) 
		{
			DataObject mailDO = getIncomingEWSServerDetails();
			if (!mailDO.isEmpty())
			{
				Criteria enabledCriteria = new Criteria(Column.getColumn("IncomingEWSServer", "ISENABLED"), true, QueryConstants.EQUAL);
				Row isRunningRow = mailDO.getRow("IncomingEWSServer", enabledCriteria);
				if (isRunningRow != null) 
				{
					isRunning = (Boolean) isRunningRow.get("ISRUNNING");
				}
			}
		} 
		else if ("javamail".equals(mailServerType)) 
		{
			DataObject mailDO = getIncomingMailServerDetails();
			if (!mailDO.isEmpty()) 
			{
				Criteria enabledCriteria = new Criteria(Column.getColumn("IncomingMailServer", "ISENABLED"), true, QueryConstants.EQUAL);
				Row isRunningRow = mailDO.getRow("IncomingMailServer", enabledCriteria);
				if (isRunningRow != null) 
				{
					isRunning = (Boolean) isRunningRow.get("ISRUNNING");
				}
			}
		}
		return isRunning;
	}
	
	/**
	 * Sets ISRUNNING to false on every row of the chosen table, since the update has no criteria.
	 * An unknown type changes nothing, and a failed update is only logged.
	 */
	public void stopMailServer(String mailServerType)
	{
		UpdateQuery updateQuery = null;
		if("ews".equals(mailServerType))
		{
			updateQuery = new UpdateQueryImpl("IncomingEWSServer");//No I18N
			updateQuery.setUpdateColumn("ISRUNNING", false);
		}
		else if("javamail".equals(mailServerType))
		{
			updateQuery = new UpdateQueryImpl("IncomingMailServer");//No I18N
			updateQuery.setUpdateColumn("ISRUNNING", false);
		}
		try 
		{
			if (updateQuery != null) 
			{
				ResourcesUtil.getInstance().update(updateQuery);
			}
		} 
		catch (Exception ex) 
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Whitespace-only text counts as empty: "  " gives true, " a " gives false.
	 */
	public static boolean isNullOrEmpty(String object) {
		if (object == null) {
			return true;
		}
		return "".equals(object.trim());
	}

	/**
	 * Returns the form field suffixes for an OAuth prefix followed by the five shared OAuth
	 * fields. Example: "incEwsOauth" gives 8 names, and an unknown prefix gives only the shared
	 * five. A null prefix makes the string switch throw NullPointerException.
	 */
	public static List<String> getOauthPropNames(String prefix) {
		List<String> oauthPropKeys = new ArrayList<>();
		switch (prefix) {
			case "incJavaOauth": {
				oauthPropKeys.addAll(Arrays.asList("Host", "Username", "Email", "Proto", "Port", "Tls"));
				break;
			}
			case "incEwsOauth" : {
				oauthPropKeys.addAll(Arrays.asList("ConnectUrl", "Username", "Email"));
				break;
			}
			case "outJavaOauth": {
				oauthPropKeys.addAll(Arrays.asList("Host", "AltHost", "SenderName", "Email", "Username", "Proto", "Port", "Tls"));
				break;
			}
			case "outEwsOauth" : {
				oauthPropKeys.addAll(Arrays.asList("ConnectUrl", "Username", "SenderName", "Email"));
				break;
			}
		}
		oauthPropKeys.addAll(Arrays.asList("ClientId", "ClientSecret", "AuthUrl", "TokenUrl", "Scope"));
		return oauthPropKeys;
	}

	/**
	 * Reads request parameters named prefix + suffix, for example "incEwsOauthClientId".
	 * Properties rejects null values, so every such parameter must be present in the request.
	 */
	public static Properties extractOauthPropsFromRequest(HttpServletRequest request, String prefix) {
		Properties oauthProps = new Properties();
		for (String suffix: getOauthPropNames(prefix)) {
			String propName = prefix + suffix;
			oauthProps.setProperty(propName, request.getParameter(propName));
		}
		return oauthProps;
	}

	/**
	 * Returns the row in tableName whose colName equals the id of authType, or null when the
	 * DataObject does not contain that table.
	 */
	public static Row getRowByAuthType(DataObject dataObject , String tableName, String colName, MailAuthType authType) throws Exception {
		if(dataObject.containsTable(tableName)) {
			Criteria authTypeCriteria = new Criteria(Column.getColumn(tableName, colName), MailAuthType.getId(authType), QueryConstants.EQUAL);
			return dataObject.getRow(tableName, authTypeCriteria);
		}
		return null;
	}
	

	public static void setSuccessAlert(HttpServletRequest request, String message) throws Exception {
		setAlert(request, "success", message);
	}

	/**
	 * Looks up the string form of errorCode. If props has a key equal to it, that property's value
	 * becomes the alert. Otherwise defaultMessage plus the error message is shown with the
	 * contact-support line. Each path logs or shows the underlying error message.
	 */
	public void setFailureAlert(HttpServletRequest request, int errorCode, Properties props, String defaultMessage) throws Exception {
		ErrorCodes.AdventNetErrorCode aec = (ErrorCodes.AdventNetErrorCode) ErrorCodes.getErrorCodeMap("AdventNetErrorCode").get(errorCode);
		String myCode = aec.getErrorString();
		for (String code: props.stringPropertyNames()) {
			if (myCode.equals(code)) {
				setFailureAlert(request, props.getProperty(code));
				logger.log(Level.SEVERE, (props.getProperty(code)) + " : " + (aec.getErrorMessage()));
				return;
			}
		}
		defaultMessage = defaultMessage + " : " + (aec.getErrorMessage());
		setFailureAlert(request, defaultMessage, true);
	}

	
	public static void setFailureAlert(HttpServletRequest request, String message) throws Exception {
		setFailureAlert(request, message, false);
	}

	/**
	 * contactSupport appends two HTML line breaks and the sdp.error text.
	 */
	public static void setFailureAlert(HttpServletRequest request, String message, boolean contactSupport) throws Exception {
		if (contactSupport) {
			message = message + "<br><br>" + (new SDResourceBundle(request).getString("sdp.error"));
		}
		setAlert(request, "failure", message);
	}

	public static void setInfoAlert(HttpServletRequest request, String message) throws Exception {
		setAlert(request, "info", message);
	}

	public static void setWarningAlert(HttpServletRequest request, String message) throws Exception {
		setAlert(request, "warning", message);
	}

	public static void setAlert(HttpServletRequest request, String type, String message) throws Exception {
		setAlert(request, new JSONObject().put("type", type).put("message", message));
	}

	/**
	 * Newlines become <br> before the message is JS-encoded, and the result is stored as the
	 * AlertMessage request attribute, replacing any alert set earlier in the same request.
	 */
	public static void setAlert(HttpServletRequest request, JSONObject jsonObject) throws Exception {	
		String message = jsonObject.getString("message");
		message = XSSEncoder.getInstance().encodeJS(message.replace("\n", "<br>"));
		jsonObject.put("message", message);
		request.setAttribute("AlertMessage", jsonObject);
	}
}
