package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.CommonListForm;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.MSPDeskUtilStub;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.AccountUtilStub;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

public class NotificationStringParser {

	private static NotificationStringParser nsp = null;
	
	private static Logger logger = Logger.getLogger(NotificationStringParser.class.getName());
	
	private static String tokenizerString = "$";
	
	private static String []mspSignArray = {"RequestReply_E-Mail","RequestForward_E-Mail","Approval_Request","PR_NOT_TECH","PR_NOT_REQ","Approval_Change","Notify_ApproveSolution"}; 

	private static List mspSignatureList =  Arrays.asList(mspSignArray); 

	/**
	 * Option strings treated as server URLs, which getCommonListForm leaves out of subject option
	 * lists.
	 */
	private static HashSet notificationURL = new HashSet();
	
	static{		
		notificationURL.add("$ServerAliasURL");
		notificationURL.add("<a href='$ServerAliasURL'>$ServerAliasURL</a>");
	}
	
	/**
	 * Protected so that a registered subclass can be created in place of this class.
	 */
	protected NotificationStringParser(){
		
	}
	
	
	/**
	 * Extends the server URL set for every later call. A null set is ignored.
	 */
	public static void addNotificationURLs(HashSet url){
		if(url != null){
			notificationURL.addAll(url);
		}
	}
	
	/**
	 * Lazily creates the shared parser. A subclass registered under "NOTIFY_STRINGPARSER" is used
	 * when getUtilClassInstance gives one; otherwise the base class is used. It is synchronized so
	 * that only one instance is ever stored.
	 */
	public static synchronized NotificationStringParser getInstance() throws Exception{
		if( nsp == null ){
			ServiceDeskUtil.getInstance();
			nsp = (NotificationStringParser)ServiceDeskUtil.getUtilClassInstance("NOTIFY_STRINGPARSER", null);
			if(nsp == null){
				nsp = new NotificationStringParser();
			}
		}
		return nsp;
	}
	
	/**
	 * Method gets the string for the notification. This string will be having the proper values as specified in the request dataobject.
	 * 
	 * @param dObject The request data object or incident data object which contains values of various attributes of the request / incident.
	 * @param notifString The string which has to be parsed. The string must contain variable names. The variable names will be replaced with correct values.
	 * @return String The final string, which will be having exact values.
	 * @throws Exception Any exception generated while performing this operation.
	 */
	public String getNotificationString(DataObject dObject, String notifString) throws Exception{
		return getNotificationString(dObject, notifString,false);
	}

	
	/**
	 * Method gets the string for the notification. This string will be having the proper values as specified in the request dataobject.
	 * 
	 * @param dObject The request data object or incident data object which contains values of various attributes of the request / incident.
	 * @param notifString The string which has to be parsed. The string must contain variable names. The variable names will be replaced with correct values.
	 * @param isConversation Specifies whether this is for conversation delivery or not.
	 * @return String The final string, which will be having exact values.
	 * @throws Exception Any exception generated while performing this operation.
	 */
	public String getNotificationString (DataObject dObject, String notifString, boolean isConversation) throws Exception
	{
		return getNotificationString(dObject,notifString,isConversation,null);
	}
	
	/**
	 * Method gets the string for the notification. This string will be having the proper values as specified in the request dataobject.
	 * 
	 * @param dObject The request data object or incident data object which contains values of various attributes of the request / incident.
	 * @param notifString The string which has to be parsed. The string must contain variable names. The variable names will be replaced with correct values.
	 * @param isConversation Specifies whether this is for conversation delivery.
	 * @param userID The user who has to be associated with this notification.
	 * @return String The final string, which will be having exact values.
	 * @throws Exception Any exception generated while performing this operation.
	 */
	public String getNotificationString(DataObject dObject, String notifString, boolean isConversation, Long userID) throws Exception {
		 return  getNotificationString(dObject, notifString, isConversation, userID, null);
	}
	
	
	/**
	 * Method gets the string for the notification. This string will be having the proper values as specified in the request dataobject.
	 * 
	 * @param dObject The request data object or incident data object which contains values of various attributes of the request / incident.
	 * @param notifString The string which has to be parsed. The string must contain variable names. The variable names will be replaced with correct values.
	 * @param isConversation Specifies whether this is for conversation delivery.
	 * @param userID The user who has to be associated with this notification.
	 * @param notifyType notification type 
	 * @return String The final string, which will be having exact values.
	 * @throws Exception Any exception generated while performing this operation.
	 */
	 public String getNotificationString(DataObject dObject, String notifString, boolean isConversation, Long userID,String notifyType) throws Exception {
		 logger.log(Level.FINE,"String to be parsed : {0}",notifString);
		 // A null template or an empty data object gives "". When a template is given, dObject
		 // must not be null.
		 if((notifString != null) && (!dObject.isEmpty())){
				StringTokenizer st = new StringTokenizer(notifString,tokenizerString, true);
				logger.log(Level.FINE,"Token count : {0}",new Integer(st.countTokens()));
				String str = null;
				StringBuffer sb = new StringBuffer();
				if(!st.hasMoreTokens()){
					return sb.toString();
				}
				else{
					// add the postal address of each site when the data object has none
					if( !ServiceDeskUtil.isMSPLicense() || notifyType == null || !notifyType.equals("Account") ){
						if(dObject.getRow("AaaPostalAddress") == null){
							Iterator siteDetails  = dObject.getRows("SDOrganization");
							while(siteDetails.hasNext()){
								Row site = (Row)siteDetails.next();
								Long siteId = (Long)site.get("ORG_ID");
								if(siteId != null){
									DataObject siteDObject = ServiceDeskUtil.getInstance().getSiteDetails(siteId);
									if(siteDObject.getRow("AaaPostalAddress") != null){
										// This changes the caller's data object, and the copied
										// postal address rows stay after the call. The copy is
										// skipped only under an MSP licence when notifyType is
										// "Account".
										dObject.addRow(siteDObject.getRow("AaaPostalAddress"));
									}
								}
							}
						}
					}
					
					boolean isPreviousToken = false;
					// One key is used for the whole call, so every $RequestCloseLink in the same
					// string gets the same key.
					Long passedKey = System.currentTimeMillis();
					// Tokens alternate between text and a single "$", so a "$" only sets
					// isPreviousToken and the next text token is treated as a variable. Worked
					// example: "Hi $FirstName! Fee $$5 $" splits into "Hi ", "$", "FirstName! Fee
					// ", "$", "$", "5 ", "$" and renders as "Hi <first name>! Fee $$5 $". A
					// doubled dollar is not an escape: "$$Title" becomes "$" followed by the
					// resolved title.
					while(st.hasMoreTokens()){
						str = st.nextToken();
						logger.log(Level.FINE,"Token : {0} ",str);
						if(str.equals(tokenizerString)){
							if(isPreviousToken){
								sb.append(tokenizerString);
							}//dollar and dollar - dollar as such needed. adding here is just to make the logic work
							if(!st.hasMoreTokens()){//for last word - if ends wid $
								sb.append(str);
								break;
							}
							else{
								isPreviousToken = true;
							}
						}
						else{
							if(isPreviousToken){
								getAppenedString(str, sb, dObject, isConversation, passedKey, userID, notifyType);
							}													
							else{
								sb.append(str);//direct String, not having a $
							}
							isPreviousToken = false;
						}
	
					}
				}
				// The rendered text is left out of the log whenever the template uses the login
				// name, password or requester mail, since the result would then hold those values.
				if(!notifString.contains("$LoginPassword") && !notifString.contains("$LoginName") && !notifString.contains("$RequesterMail")){
					logger.log(Level.FINE,"Return value for parsed string : {0}",sb.toString());
				}
				return sb.toString();
			}	
		 return "";
	 }

	
	/**
	 * Method gets the value as specified in the request dataobject for the string specified. This method is called from notification factory to get various
	 * values as specified.
	 * 
	 * @param dObject The request data object or incident data object which contains values of various attributes of the request / incident.
	 * @param str The string which will the attribute name.  
	 * @return String The exact value of the string.
	 * @throws Exception Any exception generated while performing this operation.
	 */

	public String getParsedString(DataObject dObject, String str) throws Exception{
		String temp = null;
		temp = getColumnForOption(str);
		temp = getValue(dObject, temp);
		return temp;
	}
	
	/**
	 * Method gets the value as specified in the request dataobject for the string specified. This method is called from notification factory to get various
	 * values as specified.
	 * 
	 * @param dObject The request data object or incident data object which contains values of various attributes of the request / incident.
	 * @param str The string which will the attribute name.  
	 * @param module The module for which the value is fetched.
	 * @return String The exact value of the string.
	 * @exception Exception Any exception generated while performing this operation.
	 */

	protected String getParsedString(DataObject dObject, String str,String module) throws Exception{
		String temp = null;
		temp = getColumnForOption(str,module);
		temp = getValue(dObject, temp);
		return temp;
	}
	
	
	/**
	 * Method to get a notification string for contract and Purchase. These are the specific notifications.
	 * @param dObject Data object from which this string has to be parsed.
	 * @param notifString The string to be parsed.
	 * @param module The module for which this is being parsed.
	 * @return The parse string.
	 * @throws Exception Any exception that occurs during operation is thrown as is.
	 */
	public String getPO_ContractNotificationString(DataObject dObject, String notifString,String module) throws Exception {
		 logger.log(Level.FINE,"String to be parsed : {0}",notifString);
		 if((notifString != null) && (!dObject.isEmpty())){
				StringTokenizer st = new StringTokenizer(notifString,tokenizerString, true);
				logger.log(Level.FINE,"Token count : {0}",new Integer(st.countTokens()));
				String str = null;
				StringBuffer sb = new StringBuffer();
				if(!st.hasMoreTokens()){
					return sb.toString();
				}
				else {					
					// contract notification start here..
					boolean isPreviousToken = false;
					// Only the loop for the given module consumes tokens. Any other module value
					// gives an empty result, and a null module throws.
					if(module.equals("Contract")){
						while(st.hasMoreTokens()){
							str = st.nextToken();
							logger.log(Level.FINE,"Token : {0} ",str);
							if(str.equals(tokenizerString)){
								if(isPreviousToken){
	
									sb.append(tokenizerString);
	
								}//dollar and dollar - dollar as such needed. adding here is just to make the logic work
								if(!st.hasMoreTokens()){//for last word - if ends wid $
									sb.append(str);
									break;
								}
								else{
									isPreviousToken = true;
								}
							}
							else{
								if(isPreviousToken){								
									// Each branch cuts the token at the exact length of its
									// variable name, for example 12 for "ContractName", and
									// appends whatever follows it as text.
									String temp = null;
									if(str.startsWith("VendorName")){
										int i = 10;
										temp = getParsedString(dObject, str.substring(0, i),"Contract");
										sb.append(temp);
										appendIfNeeded(str, i, sb);
									}
									else if(str.startsWith("Assets")){
										int i = 6;
										temp = getParsedString(dObject, str.substring(0, i),"Contract");
										sb.append(temp);
										appendIfNeeded(str, i, sb);
									}
									else if(str.startsWith("Status")){
										int i = 6;
										temp = getParsedString(dObject, str.substring(0, i),"Contract");
										sb.append(temp);
										appendIfNeeded(str, i, sb);
									}
									else if(str.startsWith("Description")){
										int i = 11;
										temp = getParsedString(dObject, str.substring(0, i),"Contract");
										sb.append(temp);
										appendIfNeeded(str, i, sb);
									}
									else if(str.startsWith("ContractID")){
										int i = 10;
										temp = getParsedString(dObject, str.substring(0, i),"Contract");
										sb.append(temp);
										appendIfNeeded(str, i, sb);
									}
									else if(str.startsWith("ContractName")){
										int i = 12;
										temp = getParsedString(dObject, str.substring(0, i),"Contract");
										sb.append(temp);
										appendIfNeeded(str, i, sb);
									}
									else if(str.startsWith("ActiveFrom")){
										int i = 10;
										temp = getParsedString(dObject, str.substring(0, i),"Contract");
										sb.append(temp);
										appendIfNeeded(str, i, sb);
									}
									else if(str.startsWith("SupportDetails")){
										int i = 14;
										temp = getParsedString(dObject, str.substring(0, i),"Contract");
										sb.append(temp);
										appendIfNeeded(str, i, sb);
									}
									else if(str.startsWith("ActiveTill")){
										int i = 10;
										temp = getParsedString(dObject, str.substring(0, i),"Contract");
										sb.append(temp);
										appendIfNeeded(str, i, sb);
									}
									else if(str.startsWith("MaintenanceCost")){
										int i = 15;
										temp = getParsedString(dObject, str.substring(0, i),"Contract");
										sb.append(temp);
										appendIfNeeded(str, i, sb);
									}
									else if(str.startsWith("UDF_")){
										// Contract UDF names are taken as nine characters, for
										// example "UDF_CHAR3". Only UDF_CHAR10 to UDF_CHAR12 take
										// ten.
										int i = 9;
										if(str.startsWith("UDF_CHAR10") || str.startsWith("UDF_CHAR11") || str.startsWith("UDF_CHAR12")){
											i = 10;
										}
										temp = getParsedString(dObject, str.substring(0, i),"Contract");
										sb.append(temp);
										appendIfNeeded(str, i, sb);
									}
									else if(!parseContractDetails(str,sb,dObject)){
										sb.append(tokenizerString);
										logger.log(Level.FINE,"String : {0}",str);
										sb.append(str);
									}
								}													
								else {
									sb.append(str);//direct String, not having a $
								}
								isPreviousToken = false;
							}
		
						}
					}
					//contract notification end here..
					
					//PO notification start here..
					if(module.equals("PurchaseOrder")){
						while(st.hasMoreTokens()){
							str = st.nextToken();
							logger.log(Level.FINE,"Token : {0} ",str);
							if(str.equals(tokenizerString)){
								if(isPreviousToken){
	
									sb.append(tokenizerString);
	
								}//dollar and dollar - dollar as such needed. adding here is just to make the logic work
								if(!st.hasMoreTokens()){//for last word - if ends wid $
									sb.append(str);
									break;
								}
								else{
									isPreviousToken = true;
								}
							}
							else{
								if(isPreviousToken){								
									String temp = null;
									if(str.startsWith("Status")){
										int i = 6;
										temp = getParsedString(dObject, str.substring(0, i),"PurchaseOrder");
										sb.append(temp);
										appendIfNeeded(str, i, sb);
									}
									else if(str.startsWith("CreatedDate")){
										int i = 11;
										temp = getParsedString(dObject, str.substring(0, i),"PurchaseOrder");
										sb.append(temp);
										appendIfNeeded(str, i, sb);
									}
									else if(str.startsWith("RequiredBy")){
										int i = 10;
										temp = getParsedString(dObject, str.substring(0, i),"PurchaseOrder");
										sb.append(temp);
										appendIfNeeded(str, i, sb);
									}
									else if(str.startsWith("PO#")){
										int i = 3;
										temp = getParsedString(dObject, str.substring(0, i),"PurchaseOrder");
										sb.append(temp);
										appendIfNeeded(str, i, sb);
									}
									else if(str.startsWith("TotalPrice")){
										int i = 10;
										temp = getParsedString(dObject, str.substring(0, i),"PurchaseOrder");
										sb.append(temp);
										appendIfNeeded(str, i, sb);
									}
									else if(str.startsWith("ItemName")){
										int i = 8;
										temp = getParsedString(dObject, str.substring(0, i),"PurchaseOrder");
										sb.append(temp);
										appendIfNeeded(str, i, sb);
									}
									else if(str.startsWith("VendorName")){
										int i = 10;
										temp = getParsedString(dObject, str.substring(0, i),"PurchaseOrder");
										sb.append(temp);
										appendIfNeeded(str, i, sb);
									}
									else if(str.startsWith("VendorAddress")){
										int i = 13;
										temp = getParsedString(dObject, str.substring(0, i),"PurchaseOrder");
										sb.append(temp);
										appendIfNeeded(str, i, sb);
									}
									else if(str.startsWith("Owner")){
										int i = 5;
										temp = getParsedString(dObject, str.substring(0, i),"PurchaseOrder");
										sb.append(temp);
										appendIfNeeded(str, i, sb);
									}
									else if(str.startsWith("UDF_")){
										// Same width rule as for contracts: nine characters, or
										// ten for UDF_CHAR10 to UDF_CHAR12.
										int i = 9;
										if(str.startsWith("UDF_CHAR10")   || str.startsWith("UDF_CHAR11")    || str.startsWith("UDF_CHAR12") ){
											i = 10;
										}
										temp = getParsedString(dObject, str.substring(0, i),"PurchaseOrder");
										sb.append(temp);
										appendIfNeeded(str, i, sb);
									}
									else{//some unknown string is coming in starting with $
										sb.append(tokenizerString);
										logger.log(Level.FINE,"String : {0}",str);
										sb.append(str);
									}
								}													
								else {
									sb.append(str);//direct String, not having a $
								}
								isPreviousToken = false;
							}
		
						}
					}
					//PO notification end here..
				}
				logger.log(Level.FINE,"Return value for parsed string : {0}",sb.toString());
				// Unlike getNotificationString, this result is passed through
				// StringUtil.getCleanHTML before it is returned.
				return StringUtil.getInstance().getCleanHTML(sb.toString());
			}
		 
		 return "";
	}

	/**
	 * Extension point for extra contract variables. Return true only after appending the value to
	 * sb; false makes the caller echo "$" and the token.
	 */
	public boolean parseContractDetails(String str,StringBuffer sb,DataObject dObject) throws Exception{
		return false;
	}
	/**
	 * Method retrieves the value of the specified attribute from the data object passed. This method is generally called from the notification factory and hence
	 * will vary according to the modules.
	 * 
	 * @param dObject The request data object or incident data object which contains values of various attributes of the request / incident.
	 * @param tableColumn The name of the attribute separated by a dot. The first part of this attribute is the table name and the second part will be the
	 * column name. 
	 * @return String The exact value of the attribute.
	 * @exception Exception Any exception generated while performing this operation.
	 */
	 public String getValue (DataObject dObject, String tableColumn) throws Exception
	 {
		logger.log(Level.FINE,"Table name : {0}",tableColumn);
		if((dObject != null) && (tableColumn != null)){
			int index = tableColumn.indexOf(".");
	
			// Names without a dot come back unchanged. So an option that getColumnForOption could
			// not map is shown as its own name in the notification.
			if(index == -1){
				return tableColumn;
			}
			
			String table = tableColumn.substring(0,index);
			String column = tableColumn.substring(index+1);
			
			String returnValue = "";
			try{
				if((table.equals("AAAPOSTALADDRESS"))&&(column.equals("ADDRESS"))){
					Long orgID = (Long) dObject.getFirstValue("SDOrganization","ORG_ID");
					String address = ServiceDeskUtil.getInstance().getOrgAddress(orgID, ", ");
					if(address != null){
						// The organisation address is HTML-encoded and prefixed with a line break
						// and a tab-separated colon.
						returnValue = returnValue + "<br>" + "\t:\t"+XSSEncoder.getInstance().encodeHTML(address);
					}
				}else if((table.equals("Resources"))&&(column.equals("RESOURCENAME"))){
					logger.log(Level.FINE,"Table name, column name : {0} : {1}",new Object[]{table, column});
					Iterator itr = dObject.get(table,column);
					if(itr != null){
						while(itr.hasNext()){
							Object obj = itr.next();
							if(obj != null){
								returnValue = returnValue + obj.toString()+",";
							}
						}
						// Each value is followed by a comma, and the last comma is cut. Worked
						// example: "PC1,PC2," becomes "PC1,PC2".
						if(returnValue.lastIndexOf(",")>=0){
							returnValue = returnValue.substring(0,returnValue.lastIndexOf(","));
						}
					}
				}
				else if((table.equals("PURCHASEORDERITEM"))&&(column.equals("ITEMS"))){					
					Iterator poItem = dObject.getRows("PurchaseOrderItem");
					Iterator compDO = dObject.getRows("ComponentDefinition");	
					
					// String to Display as table.
					 returnValue = returnValue + "<br><br>"+"Ordered Items List :";
					 returnValue = returnValue + "<br>"+" ----------------------------------------------------------------------------------------------------------------------------- ";
					 returnValue = returnValue + "<br>"+"S.No\t\tItem Name\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\tQuantity";
					 						 
					int itemCount = 1;
					// Item rows and component rows are paired by position, and the list stops at
					// whichever iterator runs out first. The item name is HTML-encoded, but the
					// quantity is not.
					while(poItem.hasNext() && compDO.hasNext()){
						Row poItemRow = (Row)poItem.next();
						Row compRow = (Row)compDO.next();					
						Integer item		= (Integer)poItemRow.get("COMPONENTID");
						Double price		= (Double)poItemRow.get("PRICE");
						Integer quantity	= (Integer)poItemRow.get("QUANTITYORDERED");
						String itemName		= (String)compRow.get("COMPONENTNAME");
						Double tempDouble = new Double(quantity.toString());
						Double temp = new Double(price.doubleValue() * tempDouble.doubleValue());
						returnValue = returnValue + "<br>"+itemCount+"\t\t\t"+XSSEncoder.getInstance().encodeHTML(itemName)+"\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t\t"+quantity;
						itemCount++;
					}
					returnValue = returnValue + "<br>"+" ----------------------------------------------------------------------------------------------------------------------------- <br>";
				}
				else if((table.equals("Resources"))&&(column.equals("RESOURCENAME"))){
					logger.log(Level.FINE,"Table name, column name : {0} : {1}",new Object[]{table, column});
					Iterator itr = dObject.get(table,column);
					if(itr != null){
						while(itr.hasNext()){
							Object obj = itr.next();
							if(obj != null){
								returnValue = returnValue + obj.toString()+",";
							}
						}
						if(returnValue.lastIndexOf(",")>3){
							returnValue = returnValue.substring(0,returnValue.lastIndexOf(","));
						}
					}
				}else if((table.equals("QueueDefinition"))&&(column.equals("QUEUENAME"))){
					logger.log(Level.FINE,"Table name, column name : {0} : {1}",new Object[]{table, column});
					Iterator itr = dObject.get(table,column);
					if(itr != null){
						while(itr.hasNext()){
							Object obj = itr.next();
							if(obj != null){
								// Queue names are joined with "   ; ", and null values are
								// skipped.
								if(returnValue.length() == 0){	
									returnValue = obj.toString();
								}
								else{
									returnValue = returnValue + "   ; " + obj.toString();
								}
							}
						}
					}
				}else if((table.equals("DateUnAvailability"))&&(column.equals("LEAVEDATE"))){
					// Leave dates are shown as first value "to" last value. With a single row,
					// both ends are the same date.
					Object startDate = dObject.getFirstValue(table,column);
					Object endDate = dObject.getFirstValue(table,column);
					logger.log(Level.FINE,"Start Date, End Date : {0} : {1}",new Object[]{startDate, endDate});
					Iterator itr = dObject.get(table,column);
					if(itr != null){
						while(itr.hasNext()){
							endDate = itr.next();
						}
					}
					
					startDate=NotificationFactory.formateDate((Long) startDate,ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId()));
					endDate=NotificationFactory.formateDate((Long) endDate,ServiceDeskUtil.getDateFormatForUser(ServiceDeskUtil.getInstance().getUserId()));
					returnValue = startDate.toString()+" to "+endDate.toString();
				}else if ((table.equals("SolutionInfo")) && (column.equals("LASTUPDATEDTIME")))  {

					Long lastUpdatedTime = (Long)dObject.getFirstValue(table, column);
					Long createdTime = (Long)dObject.getFirstValue(table, "CREATEDTIME");
					String temp = "";
					// A negative last-updated time means the solution was never updated, so the
					// created time is shown instead.
					if(lastUpdatedTime >= 0){
						temp = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), lastUpdatedTime, "N/A");
					}
					else{
						temp = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), createdTime, "N/A");	
					}
					returnValue = temp;
				}
				else if( (table.equals("WorkOrder_Fields")) && (column.startsWith("UDF_DATE")) ){
					Object obj = null;
					try{
						obj = dObject.getFirstValue(table, column);
					}
					catch(Exception e){
						logger.log(Level.WARNING,"column {0} not available in {1}",new Object[]{column, table});
					}
					if(obj != null){
						obj = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long)obj, "N/A");
						returnValue = obj.toString();
					}
				}
				else if((table.equals("ApprovalStatusDefinition")) && (column.equals("STATUSNAME"))){
					SDResourceBundle bnd = new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId());
					AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
					// The stored status is turned into its display name using the current user's
					// resource bundle.
					returnValue = sdpBridge.getApprovalStatusDisplayName((String)dObject.getFirstValue(table,column), bnd);
				}
				else if(dObject.containsTable(table)){
					Object obj = null;
					try{
						obj = dObject.getFirstValue(table,column);
					}
					catch(Exception e){
						logger.log(Level.WARNING,"column {0} not available in {1}",new Object[]{column, table});
					}
					if(obj != null){
						Boolean isDateColumn = Boolean.FALSE;
						// The helper is loaded only in a service desk build; otherwise no column
						// counts as a date.
						if(ServiceDeskUtil.getInstance().isServiceDeskBuild()){
							NotificationUtilInterface nui = (NotificationUtilInterface)Class.forName("com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil").newInstance();
							isDateColumn = nui.isDateColumn(column);
						}
						// Date columns are only recognised in a service desk build. Names
						// containing "DATE" are formatted as a date, and the rest as date and
						// time.
						if(isDateColumn){
							if(column.indexOf("DATE") >= 0){
								obj = ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), (Long)obj, "N/A");
							}else {
								obj = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long)obj, "N/A");
							}
						}
						else if(column.startsWith("UDF_DOUBLE")){
							obj = ServiceDeskUtil.getInstance().getNumberInDecimalFormat((Double)obj);
						}
						returnValue = obj.toString();
					}
				}
			}
			catch(DataAccessException e){
				// Only DataAccessException is swallowed here; whatever was built so far is
				// returned, usually "". Other exceptions reach the caller.
				logger.log(Level.SEVERE,"Exception while fetching value.",e);
			}
			return (returnValue);
		}
		return "";
	}

	/**
	 * Method gets all options for a given notification type.
	 * @param request The HttpServletRequest object, used for getting the locale. If it is null, then the server's default locale is used and resources are taken from server's resources file.
	 * @param notifType The type of notification. 
	 * @return The list of options for the specified notification type.
	 * @throws Exception Any exception that occured during operation.
	 */
	public ArrayList getOptionsForType (HttpServletRequest request, String notifType) throws Exception{
		return getOptionsForType(request,notifType,false);
	}
	
	/**
	 * Returns the common list of options to be displayed in the notification page for subject or content configuration.
	 * @param request The HttpServletRequest object, used for getting the locale. If it is null, then the server's default locale is used and resources are taken from server's resources file.
	 * @param notifType The type of the notification.
	 * @param forSubject true if called from Subject customization page
	 * @return List of CommonListForms that can be displayed in the notification page for configuration.
	 * @throws Exception Any exception that occured during operation.
	 */
	public ArrayList getOptionsForType (HttpServletRequest request, String notifType, boolean forSubject) throws Exception{		
		ArrayList list = new ArrayList();
		logger.log(Level.FINE,"Notification type : {0}",notifType);
		Object[] udf_Lables = null;
		Object[] udf_Columns = null;
		if(notifType != null){
			String serverURL = "$ServerAliasURL";
			try{
				// When HTML notifications are on, the URL option is offered as a link. If the
				// setting cannot be read, the plain form is kept.
				if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
					serverURL = "<a href='$ServerAliasURL'>$ServerAliasURL</a>";
				}
			} 
			catch(Exception e){
				logger.log(Level.SEVERE,"Exception while fetching HTML email configuration.",e);
			}
			ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
			String[] options = null;
			String[] values = null;
			// Options added through getCommonListForm go into this HashMap, which keeps no order.
			// Types served by getTemplateVariables get an ordered map instead.
			HashMap map = new HashMap<String, String>();

			String link=bnd.getString("sdp.common.link");

			if(notifType.equals("RequesterLogin_E-Mail")){
				options = new String[]{serverURL,"$ProductName","$RequesterName","$FirstName","$MiddleName","$LastName","$LoginName","$LoginPassword"};
				values = new String[]{bnd.getString("sdp.admin.notificationrules.customize.notify.template.serverurl"),bnd.getString("sdp.admin.notificationrules.customize.notify.template.productname"),bnd.getString("sdp.requests.common.reqname"),bnd.getString("sdp.requests.common.firstName"),bnd.getString("sdp.requests.common.middleName"),bnd.getString("sdp.requests.common.LastName"),bnd.getString("sdp.changepassword.loginname"),bnd.getString("sdp.admin.notificationrules.customize.notify.template.password")};				
				getCommonListForm(options, values, forSubject,map);
				list = ServiceDeskUtil.getAsArrayList(map);						
			}
			else if(notifType.equals("RequestRejection_E-Mail")){
				options = new String[]{serverURL,"$Title","$RequesterName","$FirstName","$MiddleName","$LastName"};
				values = new String[]{bnd.getString("sdp.admin.notificationrules.customize.notify.template.serverurl"),bnd.getString("sdp.common.subject"),bnd.getString("sdp.requests.common.reqname"),bnd.getString("sdp.requests.common.firstName"),bnd.getString("sdp.requests.common.middleName"),bnd.getString("sdp.requests.common.LastName")};			
				getCommonListForm(options, values, forSubject,map);
				list = ServiceDeskUtil.getAsArrayList(map);						
			}
			else if(notifType.equals("Contract_Notification")){ 

				map = getTemplateVariables(notifType, request);
				list = ServiceDeskUtil.getAsArrayList(map);
			}
			else if("notifyProhibitedSWToUsers".equals(notifType)) {
				map= getTemplateVariables(notifType, request);
				list = ServiceDeskUtil.getAsArrayList(map);
			}
			else if(notifType.equals("Purchase_Notification")){
				
				map = getTemplateVariables(notifType, request);
				list = ServiceDeskUtil.getAsArrayList(map);
			}
			else if(notifType.equals("PROpenNotification") || notifType.equals("PRPendingApprovalNotification") || notifType.equals("PRApprovedNotification") || notifType.equals("PRRejectedNotification") || notifType.equals("PRCloseNotification") || notifType.equals("PRCancelNotification") || notifType.equals("PRReceivedNotification") || notifType.equals("PRPartiallyReceivedNotification") || notifType.equals("PROverdueNotification")){
				map = getTemplateVariables(notifType, request);
				list = ServiceDeskUtil.getAsArrayList(map);
			}

			else if(notifType.equals("POApprovedNotification") || notifType.equals("PORejectedNotification") || notifType.equals("POPendingApprovalNotification") || notifType.equals("POCanceledNotification") || notifType.equals("PORejectedNotificationForSRT") || notifType.equals("POCanceledNotificationForSRT") || notifType.equals("POReceivedNotificationForSRT") || notifType.equals("POPartiallyReceivedNotificationForSRT")){
				map = getTemplateVariables(notifType, request);
				// Purchase order notifications also offer a $Link variable on top of their
				// template variables.
				map.put("$Link", link);
				list = ServiceDeskUtil.getAsArrayList(map);	
			}
			else if(notifType.equals("Approval_Tech_Notification")){
				options = new String[]{"$RequesterName","$RequesterEmail","<a href='$RequesterList'>"+bnd.getString("common.requester.details")+"</a>"};
				values = new String[]{bnd.getString("sdp.admin.sla.addsla.criteria.requester"),bnd.getString("fafrsyslog.requesteremailaddress"),bnd.getString("common.requester.details")};			
				getCommonListForm(options, values, forSubject,map);
				list = ServiceDeskUtil.getAsArrayList(map);						
			}
			else if(notifType.equals("LoanExpiryNotification") || notifType.equals("NewLoanNotification") || 
					notifType.equals("ReturnAssetNotification") || notifType.equals("AssignOwnerNotification") || notifType.equals("DeAssignOwnerNotification") || notifType.equals("ExtendLoanNotification")){
				// Loan and ownership notifications get their template variables first, followed by
				// the three name options.
				map = getTemplateVariables(notifType, request);
				options = new String[]{"$FirstName","$MiddleName","$LastName"};
				values = new String[]{bnd.getString("sdp.requests.common.firstName"),bnd.getString("sdp.requests.common.middleName"),bnd.getString("sdp.requests.common.LastName")};				
				getCommonListForm(options, values, forSubject,map);
				list = ServiceDeskUtil.getAsArrayList(map);
			}
			else{
				// Any other type is served by HdNotificationUtil.
				NotificationUtilInterface nui = (NotificationUtilInterface)Class.forName("com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil").newInstance();
				list = nui.getOptionsForType4Call(request, notifType, forSubject);
			}
			if(udf_Lables != null){
				for(int j = 0; j< udf_Lables.length ; j++){
					 CommonListForm clf = new CommonListForm();
					 clf.setId("$"+udf_Lables[j].toString());
					 clf.setName(udf_Columns[j].toString());
					 logger.log(Level.FINE,"Notification list Column  : {0}",clf.getId());
					 logger.log(Level.FINE,"Notification list Lable : {0}",clf.getName());
					 map.put("$"+udf_Lables[j].toString(),udf_Columns[j].toString());				 
				}
				list = ServiceDeskUtil.getAsArrayList(map);	
			}
		}
		return list;
	}
	
	/**
	 * Method to get the subject of the configuration for the given type of notification. Specified by the notification type.
	 * @param notifType The notification type for which the configured subject is required.
	 * @return The subject as a String.
	 * @throws Exception Any exception that occurs during operation is thrown as is.
	 */
	public String getSubjectConfiguration(String notifType) throws Exception{
		return getConfigurationEntry(notifType,"SUBJECT");
	}
	
	/**
	 * Method to get the content of the configuration for the given type of notification. Specified by the notification type.
	 * @param notifType The notification type for which the configured content is required.
	 * @return The content configured as String.
	 * @throws Exception Any exception that occurs during operation is thrown as is.
	 */
	public String getContentConfiguration(String notifType) throws Exception{
		return getConfigurationEntry(notifType,"CONTENT");
	}
	
	/**
	 * Used internally by the class.
	 * @param notifType The notification type.
	 * @param column The column to be fetched. It can be SUBJECT or CONTENT.
	 * @return The configured data.
	 * @throws Exception Any exception that occurs is thrown as is.
	 */
	private String getConfigurationEntry(String notifType, String column) throws Exception{

		return NotificationFactory.getInstance().getNotificationConfigEntry(notifType,column);
	}
	
	/**
	 * Method to get the subject of the configuration for the given notification id specified.
	 * @param notifID The notification id for which the subject is required.
	 * @return The subject as a String.
	 * @throws Exception Any exception that occurs during operation is thrown as is.
	 */
	public String getSubjectConfiguration(Long notifID) throws Exception{
		return getConfigurationEntry(notifID,"SUBJECT");
	}

	
	/**
	 * Method to get the content of the configuration for the given notification ID specified.
	 * @param notifID The notification Id for which the configured content is required.
	 * @return The content configured as String.
	 * @throws Exception Any exception that occurs during operation is thrown as is.
	 */
	public String getContentConfiguration(Long notifID) throws Exception{
		return getConfigurationEntry(notifID,"CONTENT");
	}

	/**
	 * Used internally by the class.
	 * @param notifID The notification type.
	 * @param column The column to be fetched. It can be SUBJECT or CONTENT.
	 * @return The configured data.
	 * @throws Exception Any exception that occurs is thrown as is.
	 */
	private String getConfigurationEntry(Long notifID, String column) throws Exception{

		return NotificationFactory.getInstance().getNotificationConfigEntry(notifID,column);
	}

	/**
	 * Method gets the column name and table name specified for the given notification type. This method is used internally by the class.
	 * @param optionType The type of the option selected by user.
	 * @return String The column name associated with the notification
	 */
	public String getColumnForOption(String optionType){
		HashMap workHash = new HashMap();

		workHash.put("RequesterName","AaaUser.FIRST_NAME");
		workHash.put("FirstName","SDUser.FIRSTNAME");
		workHash.put("LastName","SDUser.LASTNAME");
		workHash.put("MiddleName","SDUser.MIDDLENAME");
		workHash.put("CreatedBy","CreatedBy.FIRST_NAME");
		workHash.put("CreatedById","CreatedBy.USER_ID");
		workHash.put("LoginName","AaaLogin.NAME");
		workHash.put("LoginPassword","AaaPassword.PASSWORD");
		workHash.put("ResourceName","Resources.RESOURCENAME");
		workHash.put("CIName","Resources.RESOURCENAME");
		workHash.put("RequesterMobile","AaaContactInfo.MOBILE");
		workHash.put("RequesterPhone","AaaContactInfo.LANDLINE");
		workHash.put("RequesterDepartment","DepartmentDefinition.DEPTNAME");
		workHash.put("Technician", "AaaOwner.FIRST_NAME");
		workHash.put("RequesterMail","AaaContactInfo.EMAILID");
		workHash.put("TimesheetStartDate","Timesheet.STARTTIME");
		workHash.put("TimesheetEndDate","Timesheet.ENDTIME");
		workHash.put("ApproverName","TimesheetApprover.FIRST_NAME");
		workHash.put("TechnicianName","TimesheetTechnician.FIRST_NAME");
		workHash.put("Reason","TimesheetApprovalHistory.COMMENTS");

		// The map is rebuilt on every call. Names not listed here are passed on to
		// HdNotificationUtil.
		if(workHash.get(optionType) != null){
			return (String)workHash.get(optionType) ;
		}
		else{			
			try{
				NotificationUtilInterface nui = (NotificationUtilInterface)Class.forName("com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil").newInstance();
				return nui.getColumnForOption4Call(optionType);
			}
			catch(Exception e){
				logger.log(Level.SEVERE,"Exception while trying to get value, using HdNotificationUtil");
			}
		// If the helper cannot be loaded, the option name itself is returned, and getValue then
		// echoes it as is.
		return  optionType;
		}
	}
	
	/**
	 * Method gets the column name and table name specified for the given notification type. This method is used internally by the class.
	 * @param optionType The type of the option selected by user.
	 * @param module The module type ("Contract","PurchaseOrder")
	 * @return String The column name associated with the notification
	 */
	public String getColumnForOption(String optionType, String module){
		
		if(module.equals("Contract")){ 
			HashMap contractHash = new HashMap();
			contractHash.put("VendorName","SDOrganization.NAME");
			contractHash.put("Assets","Resources.RESOURCENAME");
			contractHash.put("Status", "ContractStatus.STATUSNAME");
			contractHash.put("Description", "MaintenanceContract.COMMENTS");
			contractHash.put("ContractID","MaintenanceContract.CUSTOMCONTRACTID");
			contractHash.put("ContractName","MaintenanceContract.CONTRACTNAME");
			contractHash.put("ActiveFrom", "MaintenanceContract.FROMDATE");
			contractHash.put("SupportDetails", "MaintenanceContract.SUPPORT");
			contractHash.put("ActiveTill","MaintenanceContract.TODATE");
			contractHash.put("MaintenanceCost","MaintenanceContract.TOTALPRICE");

			// UDF columns are read from the contract's additional-field table
			if (optionType.startsWith("UDF_")) {
				return "Contract_Fields." + optionType;
			} 
			else if(contractHash.get(optionType) != null){
				System.out.println((String)contractHash.get(optionType));
				return (String)contractHash.get(optionType) ;			
			}
		}		
		if(module.equals("PurchaseOrder")){
			
			HashMap purchaseHash = new HashMap();
			purchaseHash.put("Status","POStatus.STATUSNAME");
			purchaseHash.put("CreatedDate","PurchaseOrder.DATEORDERED");
			purchaseHash.put("RequiredBy", "PurchaseOrder.DATEREQUIRED");
			purchaseHash.put("PO#" , "PurchaseOrder.POCUSTOMID");
			purchaseHash.put("TotalPrice", "PurchaseOrder.TOTALPRICE");
			purchaseHash.put("ItemName", "PURCHASEORDERITEM.ITEMS");
			purchaseHash.put("VendorName", "SDOrganization.NAME");
			purchaseHash.put("VendorAddress", "AAAPOSTALADDRESS.ADDRESS");
			purchaseHash.put("Owner", "AaaUser.FIRST_NAME");
			
			// UDF columns are read from the purchase order's additional-field table
			if (optionType.startsWith("UDF_")) {
				return "PurchaseOrder_Fields." + optionType;
			} 
			else if(purchaseHash.get(optionType) != null){
				return (String)purchaseHash.get(optionType) ;
			}
		}
		// Unknown names, and modules other than Contract and PurchaseOrder, return the option
		// unchanged. A null module throws.
		return optionType;
	}


	/**
	 * Method to check when a notification type is enabled or disabled.
	 * @param mailParameter The parameter for which the enabled or disabled value has to be picked up.
	 * @return boolean The boolean value representing enabled or disabled.
	 * @throws Exception Any exception that occurs during operation is thrown as is.
	 */
	public boolean isNotificationEnabled(String mailParameter) throws Exception {
		// Getting the data object
		boolean toReturn = false;
		Criteria c = new Criteria(Column.getColumn("GlobalConfig","CATEGORY"),"EMailNotification",2);
		Criteria c1 = new Criteria(Column.getColumn("GlobalConfig","PARAMETER"),mailParameter,2);
		c = c.and(c1);
		DataObject dObject = ServiceDeskUtil.getInstance().getGlobalConfigCache();
		logger.log(Level.FINE,"Data for Requester e mail notification : {0}",dObject);
		if(!dObject.isEmpty())
		{
	        String value = (String)dObject.getValue("GlobalConfig","PARAMVALUE",c);
			// Only a PARAMVALUE equal to "true", ignoring case, enables the notification. Null or
			// any other text gives false.
			toReturn = Boolean.valueOf(value);
		}
		else
		{
			toReturn = false;
		}
		return toReturn;
	}
	
	/**
	 * Method to be called to mail the Requester with his login info. The notification sent is stored, if a message ID is received.
	 * @param ht The hash table with parameters FullName, UserID and Mail address.
	 * @param userDO The data object of the user, appended to the notification data when not null.
	 * @return boolean True if successfull, false otherwise.
	 * @throws Exception Any exception that occurs during operation is thrown as is.
	 */ 
	 public boolean mailRequesterOnLoginInfo(HashMap ht, DataObject userDO) throws Exception{
		 try{
			 if(ht == null){
				 return false;
			 }
		 
			 Long userID = (Long)ht.get("userID");
			 String fullName = (String)ht.get("fullName");
			 String userName = (String)ht.get("userName");
			 String email = (String)ht.get("email");
			 String userPwd = (String)ht.get("userPwd");
			 
			 if((email == null)||(email.trim().equals(""))||(userName == null)||(userName.trim().equals(""))||(userPwd == null)||(userPwd.trim().equals(""))){
				 logger.log(Level.FINE,"Incomplete info to send E-mail notification.");			 
				 return false;
			 }
			 
			 DataObject dObject = ResourcesUtil.getInstance().constructDataObject(); 
			 // These three rows are what $RequesterName, $LoginName and $LoginPassword resolve
			 // against through getColumnForOption, which maps them to AaaUser.FIRST_NAME,
			 // AaaLogin.NAME and AaaPassword.PASSWORD.
			 Row aaaRow = new Row("AaaUser");
			 aaaRow.set("FIRST_NAME",fullName);
			 
			 Row aaaLoginRow = new Row("AaaLogin");
			 aaaLoginRow.set("NAME",userName);
			 
			 Row aaaPassRow = new Row("AaaPassword");
			 aaaPassRow.set("PASSWORD",userPwd);
			 aaaPassRow.set("ALGORITHM","bcrypt");
			 
			 dObject.addRow(aaaRow);
			 dObject.addRow(aaaLoginRow);
			 dObject.addRow(aaaPassRow);
			 
			 // The user's own rows are added to the credential rows so that more template
			 // variables can resolve.
			 if(userDO != null)
				 dObject.append(userDO);
			 
			 String mailLogin = "RequesterLogin_E-Mail";
			 
			 String title = null;
			 String content = null;
			 
			 ServiceDeskUtil.getInstance();
			 if(ServiceDeskUtil.isMSPLicense()){
				 MSPDeskUtilStub mspDeskUtil = MSPFactory.getMSPDeskUtil();
				 AccountUtilStub accUtil = MSPFactory.getAccountUtil();
				 // When no account matches the login name, the account of the site that owns the
				 // user's department is used instead.
				 Long notifyAccountId = accUtil.getAccountIdForLoginName(userName, "-");
				 if( notifyAccountId == null && userDO != null) {
					 Row udRow = userDO.getRow("UserDepartment");
					 if(udRow != null){
						 Long deptId = (Long) udRow.get("DEPTID");
						 Long siteId = DBUtilities.getInstance().getSiteOfDepartment(deptId);
						 notifyAccountId = accUtil.getAccountForSite(siteId);
						 logger.log(Level.FINE, "account for notification is taken from deptid of dataObject, accountid : {0}, deptid : {1}", new Object[]{notifyAccountId, deptId});
					 }
				 }
				 content = mspDeskUtil.getNotificationContent(mailLogin, Column.getColumn("NotificationContent", "CONTENT"), notifyAccountId);
				 title = mspDeskUtil.getNotificationContent(mailLogin, Column.getColumn("NotificationContent", "SUBJECT"), notifyAccountId);
				
				 String url = accUtil.getAccountBasedUrlForAccountID(notifyAccountId);
				 // The account's own URL is put in before parsing. Any $ServerAliasURL left in the
				 // content would otherwise be resolved in getAppenedString to the global web URL.
				 // Pattern.quote is needed because "$" is special in a regular expression.
				 content = content.replaceAll(Pattern.quote("$ServerAliasURL"), url);
			 }
			 else{
				 content = getContentConfiguration(mailLogin);
				 title = getSubjectConfiguration(mailLogin);
			 }
			 
			 title = getNotificationString(dObject,title);
			 content = getNotificationString(dObject,content);
			 
			 String messageID = null; 
			 
			 // The filter is checked against the same data object, after the title and content
			 // have been rendered.
			 if(!ServiceDeskUtil.getInstance().checkHlpDskFilter(dObject,"NotifyFilter") ){ 
				 logger.log(Level.FINE," Notify Filter condition matched. Hence not sending the notification {0} for request ID {1}", new String[]{mailLogin, userID.toString()});
				 return false;
			 }
			 
			 try{
				 if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
					messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(email,title,content, null);
				 }
				 else{
					 messageID = NotificationFactory.getInstance().sendMailNotification(email,title,content);
				 }
			 }
			 catch(ServiceDeskException e){
				 String msg = "Exception while trying to send notification for self-service access details to "+fullName;
				 logger.log(Level.SEVERE,msg,e);
				 ServiceDeskUtil.getInstance().populateErrorLog("Admin", msg+" "+e.getMessage(), "");				
				 return false;
			 }
						
			 logger.log(Level.FINE,"MessageID of the mail notification sent to the user is {0}",messageID);
			 
			 // The sent mail is stored only when a message id came back and a user id is known. A
			 // send without a message id still counts as success.
			 if((messageID != null) && (userID != null)){
					
					try{
						NotificationFactory.getInstance().populateNotificationTable(userID,null,title,content,null,messageID,email);
					}
					catch(ServiceDeskException e){
						String msg = "Exception while trying to store the notification sent for self-service access to "+fullName;
						logger.log(Level.SEVERE,msg,e);
						ServiceDeskUtil.getInstance().populateErrorLog("Admin", msg+" "+e.getMessage(), "");												
						return false;
					}
				}

			 return true;
		 }
		 catch(Exception e){
			 // Every other failure, including a missing key in ht, is logged and reported as
			 // false.
			 logger.log(Level.SEVERE,"Exception while sending login info to Requester.",e);
		 }
			
		return false;
	 }
	 
	 /**
	  * Method to get the full range of string. <i>Example</i> : $RequestId34, for this string can be RequestID - any string after RequestId has to be removed. This method
	  * identifies the range after which the string has to be stopped.
	  * @param str The string to be examined for ending.
	  * @param i The index of the string after which the separator will be present.
	  * @param sb The StringBuffer in which the resultant string has to be appended.
	  */
	 protected void appendIfNeeded(String str, int i, StringBuffer sb){
		 // The caller passes the length of the matched variable name, and only the text after it
		 // is appended. Worked example: str "RequestId34" with i 9 appends "34". When str is
		 // exactly the name, nothing is appended.
		 if(str.length() > i){
			 str = str.substring(i); //removing the matching part $RquestId
			 sb.append(str);
		 }
	 }
	 

	 
	
	public static void main(String []args) throws Exception{
		NotificationStringParser n = getInstance();
		logger.log(Level.FINE,"Result is : {0}",n.getNotificationString(ResourcesUtil.getInstance().constructDataObject(),args[0]));
	}
	
	/**
	 * Method to get the corresponding variables/expressions/details for a particular notification
	 * @param notificationType details need to be displayed for that notification type
	 * @param request The request used for getting the resource bundle.
	 * @return HashMap consisting of options for a particular notification type
	 * @throws Exception Any exceptions 
	 */
	public static HashMap getTemplateVariables( String notificationType , HttpServletRequest request ) throws Exception {
		// A LinkedHashMap keeps the variables in the order the template rows were read, so the
		// list keeps that order.
		HashMap map = new LinkedHashMap();
		SelectQuery sql = new SelectQueryImpl( Table.getTable("NotificationContent") );
		String []  notiContentId = {"NOTIFICATIONCONTENTID"};
		Join join = new Join ( "NotificationContent" , "NotificationTemplate" , notiContentId , notiContentId , 1 );
		
		sql.addJoin( join );
		sql.addSelectColumn( Column.getColumn("NotificationTemplate" , "*") );
		sql.setCriteria( new Criteria( Column.getColumn("NotificationContent" , "NOTIFICATIONTYPE"), notificationType , QueryConstants.EQUAL , false ) );
		
		DataObject dObject = DataAccessUtil.getInstance().get( sql );
		if( dObject.containsTable("NotificationTemplate") ) {
			
			Row row = null;
			String displayName = null;
			
			ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
			Iterator it = dObject.getRows( "NotificationTemplate" );
			while(it.hasNext()){
				row = (Row) it.next();
				displayName = (String) row.get("DISPLAYNAME");
				try{
				displayName = bnd.getString(displayName);
				}catch(Exception e){
					// keep the stored display name when no resource is found
				}
				map.put( (String) row.get("VARIABLENAME") , displayName );
			}
			// Additional-field variables are added only for contract, purchase order and purchase
			// request types, each from its own fields table.
			if ("Contract_Notification".equals(notificationType)) {
				updateAdditionalFields(map,"Contract_Fields");
			} else if ("Purchase_Notification".equals(notificationType)
					|| "POCanceledNotification".equals(notificationType)
					|| "POApprovedNotification".equals(notificationType)
					|| "PORejectedNotification".equals(notificationType)
					|| "POPendingApprovalNotification".equals(notificationType)
					|| "PORejectedNotificationForSRT".equals(notificationType)
					|| "POCanceledNotificationForSRT".equals(notificationType)
					|| "POReceivedNotificationForSRT".equals(notificationType)
					|| "POPartiallyReceivedNotificationForSRT".equals(notificationType)) {
				updateAdditionalFields(map,"PurchaseOrder_Fields");
			}else if ("PROpenNotification".equals(notificationType)
					|| "PRPendingApprovalNotification".equals(notificationType)
					|| "PRApprovedNotification".equals(notificationType)
					|| "PRRejectedNotification".equals(notificationType)
					|| "PRCloseNotification".equals(notificationType)
					|| "PRCancelNotification".equals(notificationType)
					|| "PRReceivedNotification".equals(notificationType)
					|| "PRPartiallyReceivedNotification".equals(notificationType)
					|| "PROverdueNotification".equals(notificationType)
					) {
				updateAdditionalFields(map,"PurchaseRequest_Fields");
			}
		}
		return map;
	}
	
	/**
	 * Adds one "$"+COLUMNNAME entry per alias row of the given table. A key that already exists
	 * gets the alias as its new value.
	 */
	public static void updateAdditionalFields(HashMap map, String additionalFieldtable) throws Exception {
		DataObject dObject = DataAccessUtil.getInstance().get("ColumnAliases", new Criteria( Column.getColumn("ColumnAliases" , "TABLENAME"), additionalFieldtable , QueryConstants.EQUAL ,false) );
		if( dObject.containsTable("ColumnAliases") ) {
			Row row = null;
			String dollarSign = "$";
			
			Iterator it = dObject.getRows( "ColumnAliases" );
			while(it.hasNext()){
				row = (Row) it.next();
				map.put( dollarSign + row.get("COLUMNNAME") , (String) row.get("ALIASNAME") );
			}
		}
	}
	
	/**
	 * Method used to put the options and their values into the map, skipping the server URL options for the subject.
	 * @param options The variable names.
	 * @param values The display names of the variables.
	 * @param forSubject true if called for the subject configuration.
	 * @param map The map into which the options are put.
	 */
	public static void getCommonListForm(String[] options, String[] values, boolean forSubject,HashMap map){
		
		for(int i=0;i<options.length;i++){
			// For subjects, the server URL options are left out, including any added through
			// addNotificationURLs.
			if(!(forSubject && notificationURL.contains(options[i]))){
				CommonListForm clf = new CommonListForm();
				clf.setId(options[i]);
				clf.setName(values[i]);
				map.put(options[i],values[i]);
			}
		}
	}
	
	/**
	 * Resolves only $ServerAliasURL, $ProductName, $Title and $RequesterName, using the map
	 * instead of a data object. Other variables stay as written.
	 */
	public String getRejectNotificationString(String notifString, HashMap userInfoMap ) throws Exception {
		logger.log(Level.FINE,"String to be parsed : {0}",notifString);
		if(notifString==null){
			return "";
		}
		if( userInfoMap != null) {
			String email = (String)userInfoMap.get("email");
			String username = (String)userInfoMap.get("username");
			String subject = (String)userInfoMap.get("subject");
			
			// Without an email, the template is returned unparsed.
			if((email == null)||(email.trim().equals(""))){
				logger.log(Level.INFO,"Incomplete info to send E-mail notification.");			 
				// The data object is never consulted here.
				return notifString;
			}
			
			StringTokenizer st = new StringTokenizer(notifString,tokenizerString, true);
			logger.log(Level.FINE,"Token count : {0}",new Integer(st.countTokens()));
			String str = null;
			StringBuffer sb = new StringBuffer();
			        
			if(!st.hasMoreTokens()){
				return sb.toString();
			}
			        
			boolean isPreviousToken = false;
			String temp = null;
			Long passedKey = System.currentTimeMillis();
						
			while(st.hasMoreTokens()){
				str = st.nextToken();
				logger.log(Level.FINE,"Token : {0} ",str);
				if(str.equals(tokenizerString)){
					if(isPreviousToken){
							sb.append(tokenizerString);
					}//dollar and dollar - dollar as such needed. adding here is just to make the logic work
					if(!st.hasMoreTokens()){//for last word - if ends wid $
						sb.append(str);
						break;
					}
					else{
						isPreviousToken = true;
					}
				}
				else{
					if(isPreviousToken){
					
						temp = null;
						// Same prefix-and-remainder handling as getAppenedString, but Title and
						// RequesterName come from userInfoMap.
						if(str.startsWith("ServerAliasURL")){
							temp = ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl();
							sb.append(temp);
							int i = 14;
							appendIfNeeded(str,i , sb);
						}
						else if(str.startsWith("ProductName")){
							sb.append(SDDataManager.getInstance().getProductName());
							int i = 11;
							appendIfNeeded(str,i , sb);
						}
						else if(str.startsWith("Title")){ 
							int i = 5; 
							sb.append(subject);
							appendIfNeeded(str,i , sb);
						}else if(str.startsWith("RequesterName")){
							int i = 13;
							sb.append(username);
							appendIfNeeded(str,i , sb);
						}else{
							sb.append(tokenizerString);
							logger.log(Level.FINE,"String : {0}",str);
							sb.append(str);
						}
					}
					else{	
						sb.append(str);//direct String, not having a $
					}
					isPreviousToken = false;
				}
			}
			logger.log(Level.FINE,"Return value for parsed string : {0}",sb.toString());
			return sb.toString();
			
		}
		
		return notifString;
	}
	
	/**
	 * Resolves one variable token, which is the text that followed a "$". The first branch whose
	 * name prefixes the token wins, and the text after that name is appended unchanged. Order
	 * therefore matters wherever one name is a prefix of another.
	 */
	protected void getAppenedString(String str, StringBuffer sb, DataObject dObject, boolean isConversation, Long passedKey, Long userID, String notifyType) throws Exception{

		String temp = null;
		// A fresh helper is made for every token. Subclasses can swap it by overriding
		// getHDNotificationUtilInstance.
		NotificationUtilInterface nui = getHDNotificationUtilInstance();
		Long loggedInUserId = ServiceDeskUtil.getInstance().getUserId();
		if(str.startsWith("ServerAliasURL")){
			temp =  ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl();
			logger.log(Level.FINE,"ServerAliasURL : {0}",temp);
			sb.append(temp);
			int i = 14;
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("ProductName")){
			sb.append(SDDataManager.getInstance().getProductName());
			logger.log(Level.FINE,"ProductName : {0}",temp);
			int i = 11;
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("RequesterName")){
			int i = 13;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("FirstName")){
			int i = 9;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("LastName")){
			int i = 8;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("MiddleName")){
			int i = 10;
			temp = getParsedString(dObject, str.substring(0, i));				
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("OBOUserName")){
			int i = 11;
			temp = getParsedString(dObject, str.substring(0, i));				
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("CreatedBy")){
			// Here the length is taken from the literal name rather than a hand-counted number.
			int i = "CreatedBy".length();
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("LoginName")){
			int i = 9;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("LoginPassword")){
			int i = 13;
			temp = getParsedString(dObject, str.substring(0, i));					
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}else if(str.startsWith("RequestId")){
			int i = 9;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("CreatedDate")){
			int i = 11;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("DueByDate")){
			int i = 9;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("DueResponseTime")){
			int i = 15;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if (str.startsWith("Title"))
		{
			int i = 5;
			String tokenName = null;	
			// For conversations, the conversation title is looked up instead. The five characters
			// of "Title" are still what gets stripped from the token.
			if(isConversation) {
				tokenName = "ConversationTitle";
			}
			else {
				tokenName = str.substring(0, i);
			}
			temp = getParsedString(dObject, tokenName);
			sb.append(temp);
			appendIfNeeded(str,i , sb);
			
		}
		else if(str.startsWith("Description")){
			int i = 11;
			String tokenName = null;
			if(isConversation) {
				tokenName = "ConversationDescription";
			}
			else {
				tokenName = str.substring(0, i);
			}
			temp = getParsedString(dObject, tokenName);
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("Site")){
			int i = 4;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("siteAddress")){
			int i = 11;
			temp = getParsedString(dObject, str.substring(0, i));
			// siteAddress expands to all three address parts joined by single spaces.
			String temp1 = getParsedString(dObject, "siteAddress2");
			String temp2 = getParsedString(dObject,"siteAddress3" );
			sb.append(temp).append(" ").append(temp1).append(" ").append(temp2);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("siteDescription")){
			int i = 15;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("siteCity")){
			int i = 8;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("sitePostalcode")){
			int i = 14;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("Status"))
		{
			int i = 6;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("Priority"))
		{
			int i = 8;
			temp = getParsedString(dObject, str.substring(0, i));					
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}else if(str.startsWith("Mode")){
			int i = 4;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}else if(str.startsWith("Level")){
			int i = 5;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("Category"))
		{
			int i = 8;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("SubCategory"))
		{
			int i = 11;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("Item"))
		{
			int i = 4;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("Urgency"))
		{
			int i = 7;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("Impact"))
		{
			// ImpactDetails is tested inside the Impact branch because both share the "Impact"
			// prefix. Checking Impact alone would cut "ImpactDetails" after six characters and
			// append "Details" as text.
			if(str.startsWith("ImpactDetails")){
				int i = 13;
				temp = getParsedString(dObject, str.substring(0, i));
				sb.append(temp);
				appendIfNeeded(str,i , sb);
			}
			else{
				int i = 6;
				temp = getParsedString(dObject, str.substring(0, i));	
				sb.append(temp);
				appendIfNeeded(str,i , sb);
			}
		}
		else if(str.startsWith("RequestType"))
		{
			int i = 11;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("Group"))
		{
			int i = 5;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("ResourceName"))
		{
			int i = 12;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("CIName"))
		{
			int i = 6;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("RequesterMobile"))
		{
			int i = 15;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("RequesterPhone"))
		{
			int i = 14;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("RequesterDepartment"))
		{
			int i = 19;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("Resolution"))
		{	
			int i = 10;
			temp = getParsedString(dObject, str.substring(0, i));				
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("SLAName"))
		{
			int i = 7;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("RequestAge")){
			
			int i = 10;
			String days="";
			// The aging-days value is read from the cached global config. If the table or the
			// value is missing, the variable becomes empty.
			Criteria cr =       new Criteria(Column.getColumn("GlobalConfig","CATEGORY")  , "RequestAgingConfiguration" , 2);
			cr = cr.and( new Criteria(Column.getColumn("GlobalConfig","PARAMETER")  , "AgingDays" , 2) );
			DataObject ageDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
			if(ageDO.containsTable("GlobalConfig"))
			{
			Row r =ageDO.getRow("GlobalConfig");
			if((String)ageDO.getValue("GlobalConfig", "PARAMVALUE",cr)!=null)
			{
				days += (String)ageDO.getValue("GlobalConfig", "PARAMVALUE",cr);
			}else{
				days = "";
			}
			}
			else
			{
				days = "";
			}
			sb.append(days);			
			appendIfNeeded(str,i , sb);
		}
		else if (str.startsWith("RequestCloseLink"))
		{
			logger.log(Level.FINE,"RequestCloseLink");
			int i = 16;
			// The user-specific close link is built only for a real user; null, 0 and -1 all fall
			// back to the link without a user.
			if(userID != null && userID.longValue() != 0L && userID.longValue() != -1L) {
				temp = nui.getURL4Module(dObject, "RequestCloseLink",passedKey.longValue(),userID);
			}
			else {
				temp = nui.getURL4Module(dObject, "RequestCloseLink",passedKey.longValue());
			}
			sb.append(temp);
			appendIfNeeded(str,i, sb);
		}
		else if (str.startsWith("RequestLink"))
		{
			int i = "RequestLink".length();
			temp = nui.getURL4Module(dObject,"RequestLink", 0L);//Storing at 0 when the passedKey is not necessary - RequestURL
			sb.append(temp);
			appendIfNeeded(str,i, sb);
		}
		else if(str.startsWith("TechnicianShareComments")){	
			temp = getParsedString(dObject, "TechnicianShareComments");
			sb.append(temp);
			appendIfNeeded(str,"TechnicianShareComments".length(), sb);
		}
		else if(str.startsWith("UserShareComments")){	
			temp = getParsedString(dObject, "UserShareComments");
			sb.append(temp);
			appendIfNeeded(str,"UserShareComments".length(), sb);
		}		
		else if(str.startsWith("TimesheetStartDate")){	
			temp = getParsedString(dObject, "TimesheetStartDate");
			sb.append(temp);
			appendIfNeeded(str,"TimesheetStartDate".length(), sb);
		}
		else if(str.startsWith("TimesheetEndDate")){	
			temp = getParsedString(dObject, "TimesheetEndDate");
			sb.append(temp);
			appendIfNeeded(str,"TimesheetEndDate".length(), sb);
		}
		else if(str.startsWith("TechnicianName")){	
			temp = getParsedString(dObject, "TechnicianName");
			sb.append(temp);
			appendIfNeeded(str,"TechnicianName".length(), sb);
		}
		else if(str.startsWith("ApproverName")){	
			temp = getParsedString(dObject, "ApproverName");
			sb.append(temp);
			appendIfNeeded(str,"ApproverName".length(), sb);
		}
		else if(str.startsWith("Reason")){	
			temp = getParsedString(dObject, "Reason");
			sb.append(temp);
			appendIfNeeded(str,"Reason".length(), sb);
		}
		else if(str.startsWith("Technician"))
		{
			// This branch must stay below the TechnicianShareComments and TechnicianName branches,
			// because startsWith("Technician") also matches those names and would take them first.
			int i = 10;
			temp = getParsedString(dObject, str.substring(0, i));				
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("EditorName")){
			int i = 10;
			temp = getParsedString(dObject, str.substring(0, i));				
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("UDF_"))
		{						
			// The variable name is cut at a computed width so that text glued to it is kept.
			// UDF_DOUBLE names are cut at twelve characters and step back once if characters 10
			// and 11 are not both digits, so the suffix has at most two digits. Worked example:
			// "UDF_DOUBLE12 x" keeps "UDF_DOUBLE12" and appends " x", while "UDF_DOUBLE3 x" keeps
			// "UDF_DOUBLE3".
			int i = 9;
			if(str.startsWith("UDF_DOUBLE") ) {
										
				i = str.length();
				if(i > 12){
					i = 12;
				}
				if(!str.substring(10, i).matches("\\d+")){
					i--;
				}
			}
			else {
				i = str.length();
				if(i > 11){
					i =11;
				}
				// Other UDF names start at eleven characters and shrink while the part after index
				// 8 is not all digits, so up to three digits are kept. Worked example:
				// "UDF_CHAR12, ok" becomes "UDF_CHAR12" plus ", ok". With no digit at all, the
				// name stops at "UDF_CHAR".
				while(i > 8) {

					if (str.substring(8, i).matches("\\d+")){
						break;

					}
					i--;
				}				
			}
			
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("RequestApprovalStatus")){
			int i = 21;
			temp = getParsedString(dObject,str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("RequesterMail"))
		{
			int i = 13;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("AppliedBy"))
		{
			int i = 9;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("AppliedFor")){
			int i = 10;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("CancelledFor")){
			int i = 12;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("LeaveType")){
			int i = 9;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("AppliedDate")){
			int i = 11;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("LeaveDuration")){
			int i = 13;
			temp = getParsedString(dObject, str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("Queue")){
			int i = 5;
			temp = getParsedString(dObject,str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("Comments")){
			int i = 8;
			temp = getParsedString(dObject,str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("CancelledBy")){
			int i = 11;
			// The name comes from the logged-in user, not from dObject.
			Criteria cr = new Criteria(Column.getColumn("AaaUser", "USER_ID"), loggedInUserId, QueryConstants.EQUAL);
			DataObject userDO = DataAccessUtil.getInstance().get("AaaUser",cr);
			temp = (String)userDO.getFirstValue("AaaUser", "FIRST_NAME");
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("CancelledDate")){
			int i = 13;
			Long now = System.currentTimeMillis();
			// The cancel date is the current time, in the logged-in user's date format.
			Object obj = NotificationFactory.formateDate(now,ServiceDeskUtil.getDateFormatForUser(loggedInUserId));
			temp = obj.toString();
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("ITService")){
			int i = 9;
			temp = getParsedString(dObject,str.substring(0, i));
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else if(str.startsWith("EmailSignature")){
						
			// With no logged-in user, nothing is appended, including any text that follows the
			// variable name.
			if(loggedInUserId != null){
				
				sb.append(ServiceDeskUtil.getUserSignature( loggedInUserId.toString()));
				appendIfNeeded(str,"EmailSignature".length(), sb);
			}
		}
		else if(str.startsWith("AutoSuggest")) {
			// Suggestions are only added for the "RequesterAck" type. In every case the variable
			// name is removed and any trailing text is kept.
			if(notifyType != null && ("RequesterAck".equals(notifyType))){
				AeSdpBridgeInterface sdpBridge = (AeSdpBridgeInterface)Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
				String suggestions = sdpBridge.getSuggestionsForNotification(dObject);
				if(suggestions != null)
					sb.append(suggestions);
			}
			appendIfNeeded(str,"AutoSuggest".length(), sb);
		}
		else if(str.startsWith("ResolvedDate")){
			int i = 12;
			temp = getParsedString(dObject, str.substring(0, i));				
			sb.append(temp);
			appendIfNeeded(str,i , sb);
		}
		else {
			// An unknown variable is written back with its "$" so that the template text survives
			// unchanged.
			sb.append(tokenizerString);
			logger.log(Level.FINE,"String : {0}",str);
			sb.append(str);
		}
	}
	
	/**
	 * Overridable source of the helper used for links and other lookups.
	 */
	protected  NotificationUtilInterface getHDNotificationUtilInstance() throws Exception {
		 return (NotificationUtilInterface)Class.forName("com.adventnet.servicedesk.helpdesk.util.HdNotificationUtil").newInstance();
	}	
	/*
	 *  Method to mail the technician who has the permission of request approval
	 *  when requester needs approval for his account
	 */ 
	 public boolean mailTechsToApproveRequester(JSONObject json) throws Exception{
		 try{
			 // All three keys are required; a missing key makes getString throw, and the method
			 // returns false.
			 String requesterName = json.getString("requester_name");
			 String requesterEmail = json.getString("requester_email");
			 String notificationType = json.getString("notification_type");
			
			 String title = getSubjectConfiguration(notificationType);
			 String content = getContentConfiguration(notificationType);
			 
			 // Names are HTML-encoded only for HTML mail, since they are put straight into the
			 // content.
			 if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
				 requesterName = XSSEncoder.getInstance().encodeHTML(requesterName);
				 requesterEmail = XSSEncoder.getInstance().encodeHTML(requesterEmail);
			 }
			 
			 // These placeholders are swapped by plain text replacement; the tokenizer is not used
			 // here.
			 content = content.replace("$RequesterName", requesterName);
		 	 content = content.replace("$RequesterEmail", requesterEmail);
		 	 
		 	 String viewDetailsLink =  ServiceDeskUtil.getInstance().getScheme() + "://" + ServiceDeskUtil.getInstance().getSDWebUrl()+"/RequesterDef.do?userViewType=unapprovedUsers";
		 	 content = content.replace("$RequesterList", viewDetailsLink);
		 		
		 	 String email = "";
			 DataObject dobj = NotificationFactory.getInstance().getNotificationDetails(notificationType);
			 Iterator itr = dobj.getRows("EscalateToN");
			 while(itr.hasNext()){
				 Row row = (Row)itr.next();
				 Long toUserId = (Long)row.get("USERID");
				 String userEmail = NotificationFactory.getInstance().getNotifyToAddress(toUserId,"E-Mail");
				 if(userEmail != null && !"".equals(userEmail))
					 email = email +","+userEmail;
			 }
			 if(!"".equals(email)){
				
				 // Each address was added with a leading comma, so only the first character is
				 // dropped. Worked example: ",a@x,b@y" becomes "a@x,b@y".
				 email = email.substring(1);
				 
				 String messageID = null; 
				 
				 try{
					 if(ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()){
						messageID = NotificationFactory.getInstance().sendMailNotificationAsHtml(email,title,content, null);
					 }
					 else{
						 messageID = NotificationFactory.getInstance().sendMailNotification(email,title,content);
					 }
				 }
				 catch(ServiceDeskException e){
					 String msg = "Exception while trying to send notification for requester approval to email ids "+email;
					 logger.log(Level.SEVERE,msg,e);
					 ServiceDeskUtil.getInstance().populateErrorLog("Admin", msg+" "+e.getMessage(), "");				
					 return false;
				 }
							
				 logger.log(Level.FINE,"MessageID of the mail notification sent to the users with email {0} is {1}",new String[]{email,messageID});
			 }
			 // With no recipient address, nothing is sent and the result is still true.
			 return true;
	 	}
	 	catch(Exception e){
	 		logger.log(Level.SEVERE,"Exception while sending requester approval email to technician. {0}",e);
	 	}
		return false;
	 }
	}
