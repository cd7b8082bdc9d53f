// Stand-in for ActiveAndroid (com.michaelpardo:activeandroid), which no registry serves: the SET and WHERE
// parts of an Update.
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Set {
    private final Class<? extends Model> mType;
    private final String mSet;
    private final List<Object> mArgs = new ArrayList<>();
    private String mWhere;

    Set(Class<? extends Model> type, String set, Object[] args) {
        mType = type;
        mSet = set;
        mArgs.addAll(Arrays.asList(args));
    }

    /**
     * A second where call appends its arguments here; ActiveAndroid replaces the earlier where
     * arguments.
     */
    public Set where(String where, Object... args) {
        mWhere = where;
        mArgs.addAll(Arrays.asList(args));
        return this;
    }

    public void execute() {
        ActiveAndroid.execSQL("UPDATE " + ActiveAndroid.getTableName(mType) + " SET " + mSet
                + (mWhere == null ? "" : " WHERE " + mWhere), mArgs.toArray());
    }
}
