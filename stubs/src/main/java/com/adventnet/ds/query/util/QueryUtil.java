// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.ds.query.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;

/**
 * Stored select queries by id. Where the callers' queries are stored is not visible in the code and
 * nothing in this project stores one, so every id is unknown.
 */
public class QueryUtil {
	public static SelectQuery getSelectQuery(Long queryId) throws DataAccessException {
		throw new DataAccessException("No stored query with id " + queryId); // No I18N
	}
}
