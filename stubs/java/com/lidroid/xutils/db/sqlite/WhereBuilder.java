// Replacement for xUtils 2 (com.lidroid.xutils), which no registry serves; written from the project's callers.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Conditions joined with AND. Each value goes into the SQL as a parameter; a null value with
 * "=" or "!=" becomes IS NULL or IS NOT NULL.
 */
public class WhereBuilder {
    private final StringBuilder sql = new StringBuilder();
    private final List<String> args = new ArrayList<String>();

    private WhereBuilder() {
    }

    public static WhereBuilder b(String column, String op, Object value) {
        return new WhereBuilder().and(column, op, value);
    }

    WhereBuilder and(String column, String op, Object value) {
        if (sql.length() > 0) {
            sql.append(" AND ");
        }
        sql.append('"').append(column).append('"');
        if (value == null && ("=".equals(op) || "==".equals(op))) {
            sql.append(" IS NULL");
        } else if (value == null && ("!=".equals(op) || "<>".equals(op))) {
            sql.append(" IS NOT NULL");
        } else {
            sql.append(' ').append(op).append(" ?");
            args.add(toArg(value));
        }
        return this;
    }

    /** Booleans are stored as 1/0 and dates as milliseconds, so they are compared that way. */
    private static String toArg(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? "1" : "0";
        }
        if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }
        return String.valueOf(value);
    }

    /** The conditions, with ? for each value. */
    public String getSql() {
        return sql.toString();
    }

    /** The values, in the order of the ?s. */
    public String[] getArgs() {
        return args.toArray(new String[0]);
    }
}
