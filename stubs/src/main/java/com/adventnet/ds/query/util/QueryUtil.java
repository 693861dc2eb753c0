// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stored select queries by id. The storage the callers load from is not visible in the code, so
 * queries are kept in memory: storeSelectQuery registers one, getSelectQuery returns it.
 */
public class QueryUtil {
	private static final Map<Long, SelectQuery> QUERIES = new ConcurrentHashMap<Long, SelectQuery>();

	public static SelectQuery getSelectQuery(Long queryId) throws DataAccessException {
		SelectQuery query = queryId == null ? null : QUERIES.get(queryId);
		if (query == null) {
			throw new DataAccessException("No stored query with id " + queryId); // No I18N
		}
		return query;
	}

	public static void storeSelectQuery(Long queryId, SelectQuery query) {
		QUERIES.put(queryId, query);
	}
}
