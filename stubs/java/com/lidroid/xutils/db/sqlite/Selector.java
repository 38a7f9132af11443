// Replacement for xUtils 2 (com.lidroid.xutils), which no registry serves; written from the project's callers.
package com.lidroid.xutils.db.sqlite;

/**
 * A query of one entity class. where(...).where(...) and where(...).and(...) both combine the
 * conditions with AND; orderBy(column, true) sorts descending.
 */
public class Selector {
    private final Class<?> entityType;
    private WhereBuilder where;
    private String orderBy;

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(String column, String op, Object value) {
        return and(column, op, value);
    }

    public Selector and(String column, String op, Object value) {
        if (where == null) {
            where = WhereBuilder.b(column, op, value);
        } else {
            where.and(column, op, value);
        }
        return this;
    }

    public Selector orderBy(String column, boolean desc) {
        String term = '"' + column + '"' + (desc ? " DESC" : " ASC");
        orderBy = orderBy == null ? term : orderBy + ", " + term;
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** The conditions, or null when there are none. */
    public WhereBuilder getWhere() {
        return where;
    }

    /** The ORDER BY terms, or null. */
    public String getOrderBy() {
        return orderBy;
    }
}
