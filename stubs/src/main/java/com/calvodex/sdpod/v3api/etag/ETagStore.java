// Stand-in for the vendor's v3 API framework (com.calvodex.sdpod.v3api.etag): remembers the ETag
// last sent for an entity (and for a convenience operation on it), so a GET whose If-None-Match
// names it can be answered 304 without reading the entity again. Kept in memory until restart.
package com.calvodex.sdpod.v3api.etag;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ETagStore {
	private static final Map<String, String> ETAGS = new ConcurrentHashMap<String, String>();

	public static boolean isETagValid(String entity, Object entityId, String convenienceOperation, String ifNoneMatch) {
		return ifNoneMatch != null && ifNoneMatch.equals(ETAGS.get(key(entity, entityId, convenienceOperation)));
	}

	public static boolean isETagValid(String entity, Object entityId, String ifNoneMatch) {
		return isETagValid(entity, entityId, null, ifNoneMatch);
	}

	public static void storeETag(String entity, Object entityId, String convenienceOperation, String etag) {
		ETAGS.put(key(entity, entityId, convenienceOperation), etag);
	}

	private static String key(String entity, Object entityId, String convenienceOperation) {
		return entity + "/" + entityId + (convenienceOperation != null ? "/" + convenienceOperation : ""); // No I18N
	}
}
