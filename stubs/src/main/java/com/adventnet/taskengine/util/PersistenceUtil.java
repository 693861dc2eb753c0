// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.taskengine.util;

import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/** Gives the plain persistence (reads and updates through DataAccess). */
public class PersistenceUtil {
	private static final PurePersistence PURE = new PurePersistence();

	public static PurePersistence getPurePersistenceLite() {
		return PURE;
	}

	public static class PurePersistence {
		PurePersistence() {
		}

		public DataObject get(SelectQuery query) throws DataAccessException {
			return DataAccess.get(query);
		}

		public int update(UpdateQuery query) throws DataAccessException {
			return DataAccess.update(query);
		}
	}
}
