/*
 * Counts cache hits and misses per key in memory, stores monthly totals in the CacheStatistics
 * table, and reads them back grouped for display. It also writes a description of the current
 * cache contents to the system log. Counters live in a static ConcurrentHashMap shared by all
 * instances, and setHit or setMiss creates a CacheObject the first time a key is seen.
 * pushCacheStatisticsDataToDB writes those counters as the current month's rows, and
 * getStatisticsForGUI reads every row back with a computed hit ratio. pushCacheDataSizeToErrorLog
 * looks up each counted key in the cache repository and describes its value by type; for unknown
 * types it uses method names from CacheReflectionMethods.xml. It then logs the text in chunks.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class CacheStatistics {

	public CacheStatistics() {
	}

	/**
	 * Keys are added by setHit and setMiss and are not removed here; the same keys are the ones
	 * pushed to the database and inspected in the cache.
	 */
	private static Map<String, CacheObject> cacheMap = new ConcurrentHashMap<String, CacheObject>();
	private static Logger logger = Logger.getLogger(CacheStatistics.class.getName());
	private static CacheStatistics cacheStatistics = null;

	/**
	 * These are the map keys of each per-row entry that getStatisticsForGUI returns.
	 */
	public static final String STRING_CACHE_KEY = "CACHE_KEY";
	public static final String STRING_YEAR = "YEAR";
	public static final String STRING_MONTH = "MONTH";
	public static final String STRING_ACCESSED_COUNT = "ACCESSED_COUNT";
	public static final String STRING_MISSED_COUNT = "MISSED_COUNT";
	public static final String STRING_HIT_RATIO = "HIT_RATIO";

	/**
	 * Synchronized lazy creation; since all state is static, separate instances would share the
	 * same counters anyway.
	 */
	public static synchronized CacheStatistics getInstance() {
		if (cacheStatistics == null) {
			cacheStatistics = new CacheStatistics();
		}
		return cacheStatistics;
	}

	/**
	 * putIfAbsent followed by get means two threads racing on a new key update the same
	 * CacheObject.
	 */
	public void setHit(String key) {
		cacheMap.putIfAbsent(key, new CacheObject());
		cacheMap.get(key).hit();
	}

	public void setMiss(String key) {
		cacheMap.putIfAbsent(key, new CacheObject());
		cacheMap.get(key).miss();
	}

	/**
	 * This month's rows are replaced: existing rows for the current keys, year and month are
	 * deleted, then one row per key is inserted, in one transaction. Counters are reset only when
	 * no row existed yet for this month. If the existing rows cannot be read or deleted, nothing
	 * is written.
	 */
	public void pushCacheStatisticsDataToDB() {

		// Set only when this month has no rows yet; the counters are then reset after their values
		// are read.
		boolean resetData = false;

		logger.log(Level.INFO,"Inside pushCacheStatisticsDataToDB");

		try {
			String year = getYear();
			String month = getMonth();
			Set cacheKeys = cacheMap.keySet();
			ArrayList<String> keyList = new ArrayList<String>();
			Iterator<String> keyItr = cacheKeys.iterator();

			while (keyItr.hasNext()) {
				keyList.add(keyItr.next());
			}

			// With no counted keys, nothing is read, no transaction begins and nothing is written.
			if (keyList.size()>0) {

				try {
					// Selects rows whose key is among the counted keys and whose year and month
					// match the current ones.
					Criteria deleteCriteria = new Criteria(
							Column.getColumn("CacheStatistics", "CACHEKEY"), keyList.toArray(), 8);
					deleteCriteria = deleteCriteria.and(new Criteria(
							Column.getColumn("CacheStatistics", "YEAR"), year, QueryConstants.EQUAL));
					deleteCriteria = deleteCriteria.and(new Criteria(
							Column.getColumn("CacheStatistics", "MONTH"), month, QueryConstants.EQUAL));
	
					// Read before the transaction begins and used only to choose between resetting
					// the counters and deleting the old rows.
					DataObject cacheDO = DataAccessUtil.getInstance().get("CacheStatistics", deleteCriteria);
					logger.log(Level.FINE,"deleteCriteria is {0}", deleteCriteria);
					ResourcesUtil.getInstance().getUserTransaction().begin();
	
					if (cacheDO.isEmpty()) {
						resetData = true;
					} else {
						ResourcesUtil.getInstance().delete(deleteCriteria);
					}
				} catch (Exception ex) {
					ServiceDeskUtil.rollback("Exception occurred while pushing cache statistics to database");
					ex.printStackTrace();
					return;
				}

				Iterator itr = cacheMap.entrySet().iterator();
				DataObject cacheStatisticsDO = ResourcesUtil.getInstance().constructDataObject();
	
				while (itr.hasNext()) {
					Map.Entry pairs = (Map.Entry) itr.next();
					String cacheKey = (String) pairs.getKey();
					CacheObject cacheObject = (CacheObject) pairs.getValue();
					long totalAccessedCount = cacheObject.getAccessedCount();
	
					long missedCount = cacheObject.getMissedCount();
	
					// The counts are read before the reset, so the row stores the values gathered
					// so far.
					if (resetData) {
						cacheObject.resetCounters();
					}
	
					// One row per key; CACHESTATSTICSID is not set here.
					Row cacheStatRow = new Row("CacheStatistics");
					cacheStatRow.set("CACHEKEY", cacheKey);
					cacheStatRow.set("YEAR", year);
					cacheStatRow.set("MONTH", month);
					cacheStatRow.set("ACCESSEDCOUNT", totalAccessedCount);
					cacheStatRow.set("MISSEDCOUNT", missedCount);
	
					cacheStatisticsDO.addRow(cacheStatRow);
				}
	
				// If this step fails, the transaction rolls back, but counters that were reset
				// above stay reset.
				try {
					ResourcesUtil.getInstance().add(cacheStatisticsDO);
					ResourcesUtil.getInstance().getUserTransaction().commit();
				} catch (Exception ex) {
					logger.log(Level.INFO,"Exception occured while pushing cache statistics data to database "+ex);
					ex.printStackTrace();
					ResourcesUtil.getInstance().getUserTransaction().rollback();
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	private String getYear() {
		Calendar cal = Calendar.getInstance();
		return String.valueOf(cal.get(Calendar.YEAR));
	}

	/**
	 * Calendar.MONTH is zero-based with 0 for January, so it indexes this array directly; the
	 * month is stored as its English name.
	 */
	private String getMonth() {
		Calendar cal = Calendar.getInstance();
		String[] months = new String[] { "January", "February", "March",
				"April", "May", "June", "July", "August", "September",
				"October", "November", "December" };
		return months[cal.get(Calendar.MONTH)];
	}

	/**
	 * Returns a map from each cache key to a list of per-row maps in query order, or null if any
	 * step throws.
	 */
	public HashMap getStatisticsForGUI() {

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {

			HashMap cacheDataMap = new HashMap();

			conn = RelationalAPI.getInstance().getConnection();
			// A null connection raises an exception that the catch below turns into a null result.
			if (conn == null) {
				throw new Exception(
						"Connection is empty.Please re-run the application");
			}

			logger.log(Level.INFO,"Going to execute get schedule statistics");

			stmt = conn.prepareStatement("select CACHESTATSTICSID,CACHEKEY,YEAR,MONTH,ACCESSEDCOUNT,MISSEDCOUNT from CacheStatistics order by CACHEKEY,YEAR,MONTH asc");
			rs = stmt.executeQuery();
			while (rs.next()) {
				String cacheKey = rs.getString(2);
				// Both branches build the same entry; the else branch also creates the key's list
				// the first time that key appears.
				if (cacheDataMap.containsKey(cacheKey)) {
					ArrayList contentList = (ArrayList) (cacheDataMap
							.get(cacheKey));
					HashMap contentMap = new HashMap(5);
					contentMap.put(STRING_CACHE_KEY, cacheKey);
					contentMap.put(STRING_YEAR, rs.getString(3));
					contentMap.put(STRING_MONTH, rs.getString(4));
					long accessedCount = rs.getLong(5);
					long missCount = rs.getLong(6);
					contentMap.put(STRING_ACCESSED_COUNT, accessedCount);
					contentMap.put(STRING_MISSED_COUNT, missCount);
					contentMap.put(STRING_HIT_RATIO, getHitRatio(accessedCount, missCount));

					contentList.add(contentMap);
				} else {
					ArrayList contentList = new ArrayList();
					HashMap contentMap = new HashMap(5);
					contentMap.put(STRING_CACHE_KEY, cacheKey);
					contentMap.put(STRING_YEAR, rs.getString(3));
					contentMap.put(STRING_MONTH, rs.getString(4));
					long accessedCount = rs.getLong(5);
					long missCount = rs.getLong(6);
					contentMap.put(STRING_ACCESSED_COUNT, accessedCount);
					contentMap.put(STRING_MISSED_COUNT, missCount);
					contentMap.put(STRING_HIT_RATIO, getHitRatio(accessedCount, missCount));

					contentList.add(contentMap);
					cacheDataMap.put(cacheKey, contentList);
				}

			}

			return cacheDataMap;

		} catch (Exception ex) {

			ex.printStackTrace();

		} finally {

			// Each resource closes in its own try, so a failure, including a resource left null by
			// an earlier error, does not stop the others closing.
			try {
				rs.close();
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}

			try {
				stmt.close();
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}

			try {
				conn.close();
			} catch (Exception ignored) {
				ignored.printStackTrace();
			}

		}

		return null;

	}

	/**
	 * Computes (accessed - missed) / accessed * 100 as text cut to five characters. For accessed 3
	 * and missed 1 this gives 66.666…, returned as "66.66"; for accessed 1 and missed 0 it gives
	 * "100.0". When missed is at least accessed, including when both are zero, it returns "0.0"
	 * and never divides.
	 */
	private String getHitRatio(long accessedCount, long missCount) {

		if ((accessedCount - missCount) > 0) {

			double hitRatio = (((new Double(accessedCount)).doubleValue() - (new Double(
					missCount)).doubleValue()) / (new Double(accessedCount)).doubleValue());

			hitRatio = hitRatio * 100;

			String hitData = String.valueOf(hitRatio);

			if (hitData.length() > 4) {
				hitData = hitData.substring(0, 5);
			}

			return hitData;
		} else {
			return "0.0";
		}

	}

	/**
	 * For each counted key present in the cache repository, it records the value's class and a
	 * description. Boxed primitives and Strings store their value, WritableDataObject stores the
	 * row count of each table, SelectQueryImpl stores its SQL, and a Map stores its size. Any
	 * other class calls the no-argument method mapped to its class name, and the result is read as
	 * an Integer. Keys missing from the cache are skipped, and a key whose lookup throws is logged
	 * and left out.
	 */
	private ArrayList getCacheRowSize() throws Exception{
		ArrayList<CacheProperties> cachePropertiesList = new ArrayList<CacheProperties>();
		// Read once before the loop; if the file is missing or unparsable, the whole method
		// throws.
		Properties reflectProp = getReflectMethodProperties();
		Iterator itr = cacheMap.keySet().iterator();
		while (itr.hasNext()) {
			try {
				Integer cacheRowSize = null;
				String refKey = (String) itr.next();
				Object cacheObj = CacheManager.getCacheRepository().getFromCache(refKey);
				if(cacheObj == null){
					continue;
				}
				CacheProperties cacheProperty = new CacheProperties();
				cacheProperty.setCacheKey(refKey);
				String className = cacheObj.getClass().getName();
				cacheProperty.setCacheType(className);
				// Class names are compared exactly, so subclasses fall through to the later
				// branches.
				if(className.equals("java.lang.Boolean")||className.equals("java.lang.Integer")|| 
				   className.equals("java.lang.Long") || className.equals("java.lang.Double") || className.equals("java.lang.String") ){
					cacheProperty.setCacheDataProperties("VALUE", cacheObj.toString());
				}
				else if(className.equals("com.adventnet.persistence.WritableDataObject")){
					ArrayList tableList = (ArrayList) ((DataObject)cacheObj).getTableNames();
					for(int i=0;i<tableList.size();i++){
						String tableName = (String)tableList.get(i);
						cacheRowSize = ((DataObject) cacheObj).size(tableName);
						cacheProperty.setCacheDataProperties("Table:".concat(tableName),String.valueOf(cacheRowSize).concat("Rows")); 
					}
				}
				else if(className.equals("com.adventnet.ds.query.SelectQueryImpl")){
					String selectQuery = RelationalAPI.getInstance().getSelectSQL((SelectQuery)cacheObj);
					cacheProperty.setCacheDataProperties("QUERY", selectQuery); 
				}
				else{
					try{
						if(cacheObj instanceof Map){
							cacheRowSize = ((Map)cacheObj).size();
						}
						else{
							// A class with no mapping passes null to getMethod, which throws; the
							// catch then records UNKNOWN_CLASS.
							cacheRowSize = (Integer)cacheObj.getClass().getMethod(reflectProp.getProperty(className)).invoke(cacheObj,null);	
						}
						cacheProperty.setCacheDataProperties("SIZE", String.valueOf(cacheRowSize));
					}
					catch(Exception e){
						logger.log(Level.INFO,"className  is"+className);
						e.printStackTrace();
						cacheProperty.setCacheDataProperties("UNKNOWN_CLASS", className); 
					}
				}
				cachePropertiesList.add(cacheProperty);
			} catch (Exception ex) {
				logger.log(Level.SEVERE,"Exception occurred in reflect", ex);
			}
		}
		return cachePropertiesList;
	}
	
	/**
	 * Each chunk is written and committed in its own transaction. A chunk that fails ends the
	 * writing.
	 */
	public void pushCacheDataSizeToErrorLog() throws Exception{
		// Each entry is formatted as "CACHE KEY: k", "CACHE TYPE: t" and "CACHE DATA: " followed
		// by property and value pairs, with a blank line after it.
		List<CacheProperties> cachePropList = getCacheRowSize();

		StringBuilder builder = new StringBuilder(); 
		for(int i=0;i<cachePropList.size();i++){
			CacheProperties prop = cachePropList.get(i);

			builder.append("CACHE KEY: ");
			builder.append(prop.getCacheKey());
			builder.append("\n");
			
			builder.append("CACHE TYPE: ");
			builder.append(prop.getCacheType());
			builder.append("\n");
			
			builder.append("CACHE DATA: ");
			
			HashMap<String, String> dataPropertiesMap = (HashMap<String, String>) prop.getCacheDataProperties();
			Iterator it = dataPropertiesMap.keySet().iterator();
			while(it.hasNext()){
				String property  = (String) it.next();
				String value = dataPropertiesMap.get(property);
				builder.append(property).append(" ");
				builder.append(value).append(" ");
			}
			
			builder.append("\n");
			
			builder.append("\n");
		}
		logger.log(Level.FINE,"Cache Properties Data is"+builder);
		boolean nextRowAvailable = false;

		// the system log takes at most 3500 characters per entry, so the data is written in chunks
		do{
			try{
				String dataString = null;
				// Example: 8000 characters are written as 3500, then 4514 (3500 minus the
				// 14-character marker), then 1028, giving three log entries.
				if(builder.length()>3500){
					dataString = builder.substring(0,3500);
				}else{
					dataString = builder.toString();
				}
				ResourcesUtil.getInstance().getUserTransaction().begin();
				ServiceDeskUtil.getInstance().populateSystemLog("CACHE", "DATA COUNT", dataString, "", 2, 1);
				ResourcesUtil.getInstance().getUserTransaction().commit();

				if(builder.length()>3500){
					logger.log(Level.INFO,"Length of data is "+builder.length());
					// The written prefix is replaced by a 14-character continuation marker, so
					// each later chunk starts with that marker.
					builder = builder.replace(0,3500,"--Continued--\n");
					nextRowAvailable = true;
				}else{
					nextRowAvailable = false;
				}
			}catch(Exception ex){
				ex.printStackTrace();
				nextRowAvailable = false;
				ResourcesUtil.getInstance().getUserTransaction().rollback();
			}
		}while(nextRowAvailable);
	}
	
	/**
	 * Builds a map from class name to method name. Each PROPERTY element gives its first
	 * attribute, by position in the attribute map, as the key and its second as the value, so each
	 * element needs at least two attributes. A repeated key keeps the last value.
	 */
	private Properties getReflectMethodProperties() throws Exception{
		logger.log(Level.FINEST,"Entering getReflectMethodProperties");
		String PROPERTY = "PROPERTY";
		DocumentBuilder dBuild = null; 
		Document doc = null;
		Properties mappingInfoProp = new Properties();
		String fileName = (SDDataManager.getInstance().getRootDir())+"conf"+ File.separator+"CacheReflectionMethods.xml";    
		logger.log(Level.FINEST,"Inside getReflectMethodProperties- fileName:{0}", fileName);  
		DocumentBuilderFactory dBuildFac = DocumentBuilderFactory.newInstance();
		// External entities, XInclude and entity expansion are turned off, so parsing reads only
		// this file's own content.
		dBuildFac.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dBuildFac.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dBuildFac.setXIncludeAware(false);
		dBuildFac.setExpandEntityReferences(false);
		dBuild = dBuildFac.newDocumentBuilder();
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(fileName),"UTF-8")) {
			doc = dBuild.parse(new InputSource(reader));
		}
		Node rootNode = doc.getDocumentElement();
		NodeList mappingInfo = ((Element)rootNode).getElementsByTagName(PROPERTY);
		logger.log(Level.FINEST,"Total entries in PROPERTY:{0}",new Object[]{Integer.valueOf(mappingInfo.getLength())});
		for (int i=0;i<mappingInfo.getLength();i++) {
			Element mappingInfoField = (Element) mappingInfo.item(i);
			NamedNodeMap nnMap = mappingInfoField.getAttributes();
			Node keyNode = nnMap.item(0);
			Node valueNode = nnMap.item(1);
			mappingInfoProp.put(keyNode.getNodeValue().trim(), valueNode.getNodeValue().trim());
			logger.log(Level.FINEST,"Inside getReflectMethodProperties- key:{0} Value:{1}",new Object[]{keyNode.getNodeValue().trim(), valueNode.getNodeValue().trim()});
		}
		return mappingInfoProp;	
	}
	
}
