// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.persistence;

import java.util.List;

/**
 * Told of every write: before it (fromPrePersistence true; throwing aborts the write) and after it
 * (false), with the names of the touched tables and the operation (600 add, 601 update, 602 delete).
 */
public interface ModificationListener {
	void recordDBModification(List tables, int operation, boolean fromPrePersistence) throws DataAccessException;
}
