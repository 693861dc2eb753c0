// Stand-in for the vendor's persistence framework, written from the callers in this project
// (see README "Stand-ins"); not the vendor's code.
package com.adventnet.model.table;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.api.SQLGenerator;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** The rows of a select as a table; columns in the select's order, sums as Long. */
public class CVTableModel {
	private final List<Object[]> rows;

	private CVTableModel(List<Object[]> rows) {
		this.rows = rows;
	}

	/** Runs the query. */
	public static CVTableModel of(SelectQuery query) throws DataAccessException {
		List<Object> params = new ArrayList<Object>();
		try (Connection conn = RelationalAPI.getInstance().getConnection()) {
			String sql = SQLGenerator.select(query, params, conn);
			try (PreparedStatement ps = conn.prepareStatement(sql)) {
				SQLGenerator.bind(ps, params);
				try (ResultSet rs = ps.executeQuery()) {
					int n = rs.getMetaData().getColumnCount();
					List<Object[]> rows = new ArrayList<Object[]>();
					while (rs.next()) {
						Object[] row = new Object[n];
						for (int i = 0; i < n; i++) {
							Object v = SQLGenerator.read(rs, i + 1);
							boolean sum = rs.getMetaData().getColumnLabel(i + 1).toUpperCase().startsWith("SUM("); // No I18N
							if (sum && (v instanceof BigDecimal || v instanceof BigInteger)) {
								try {
									v = new BigDecimal(v.toString()).longValueExact();
								} catch (ArithmeticException e) {
									// not a whole number: kept as it is
								}
							}
							row[i] = v;
						}
						rows.add(row);
					}
					return new CVTableModel(rows);
				}
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
	}

	public int getRowCount() {
		return rows.size();
	}

	public Object getValueAt(int row, int column) {
		return rows.get(row)[column];
	}

	public String toString() {
		return "CVTableModel[" + rows.size() + " rows]"; // No I18N
	}
}
