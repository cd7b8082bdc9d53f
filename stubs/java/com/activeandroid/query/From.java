// Stand-in for ActiveAndroid (com.michaelpardo:activeandroid), which no registry serves: the FROM part of a
// Select or Delete. A mutable builder: every where/and adds a condition, and all conditions are ANDed.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class From {
    private final String mVerb;
    private final Class<? extends Model> mType;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<Object> mArgs = new ArrayList<>();
    private String mGroupBy;
    private String mOrderBy;

    From(String verb, Class<? extends Model> type) {
        mVerb = verb;
        mType = type;
    }

    public From where(String clause, Object... args) {
        if (mWhere.length() > 0) mWhere.append(" AND ");
        mWhere.append('(').append(clause).append(')');
        Collections.addAll(mArgs, args);
        return this;
    }

    public From and(String clause, Object... args) {
        return where(clause, args);
    }

    public From groupBy(String groupBy) {
        mGroupBy = groupBy;
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    private String toSql() {
        StringBuilder sql = new StringBuilder(mVerb).append(" FROM ").append(ActiveAndroid.getTableName(mType));
        if (mWhere.length() > 0) sql.append(" WHERE ").append(mWhere);
        if (mGroupBy != null) sql.append(" GROUP BY ").append(mGroupBy);
        if (mOrderBy != null) sql.append(" ORDER BY ").append(mOrderBy);
        return sql.toString();
    }

    /** The matching rows; a Delete deletes them and returns null. */
    public <T extends Model> List<T> execute() {
        if (mVerb.equals("DELETE")) {
            ActiveAndroid.execSQL(toSql(), mArgs.toArray());
            return null;
        }
        return ActiveAndroid.rawQuery(mType, toSql(), mArgs.toArray());
    }

    /** The first matching row or null; a Delete deletes all matching rows and returns null. */
    public <T extends Model> T executeSingle() {
        if (mVerb.equals("DELETE")) {
            execute();
            return null;
        }
        List<T> rows = ActiveAndroid.rawQuery(mType, toSql() + " LIMIT 1", mArgs.toArray());
        return rows.isEmpty() ? null : rows.get(0);
    }
}
