/*
 * Builds SQL text by plain concatenation: a select with a left join and optional where and order
 * by clauses, and a where clause that joins several conditions with one operator.
 */
package com.cyvenor.android.util;

import java.util.ArrayList;
import java.util.Iterator;

public class DatabaseUtil {

	public static String createJoinStatement(String leftHandTableName, String rightHandTableName,
			String[] selection, String joinOn, String where, String orderBy) {
		StringBuilder statement = new StringBuilder();
		statement.append("select ");
		// A null or empty selection selects every column; {"a","b"} gives "select a, b".
		if (selection == null || selection.length == 0) {
			statement.append("*");
		} else {
			statement.append(selection[0]);
			for (int i = 1; i < selection.length; i++) {
				statement.append(", ").append(selection[i]);
			}
		}
		statement.append(" from ").append(leftHandTableName);
		statement.append(" left join ").append(rightHandTableName);
		statement.append(" on ").append(joinOn);
		if (where != null) {
			statement.append(" where ").append(where);
		}
		if (orderBy != null) {
			statement.append(" order by ").append(orderBy);
		}
		return statement.toString();
	}

    /**
     * The result starts with " where " even for an empty list, and joinOperator is inserted
     * exactly as given, so callers supply the spaces: ["a=1","b=2"] with " and " gives " where
     * (a=1) and (b=2)".
     */
    public static String buildWhere(ArrayList<String> similarWhere, String joinOperator) {
        StringBuilder builder = new StringBuilder();
        int index = 0;
        builder.append(" where ");
        Iterator<String> iterator = similarWhere.iterator();
        while (iterator.hasNext()) {
            if (index++ > 0) {
                builder.append(joinOperator);
            }
            builder.append("(").append(iterator.next()).append(")");
        }
        return builder.toString();
    }
}
