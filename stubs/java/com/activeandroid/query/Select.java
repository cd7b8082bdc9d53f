// Stand-in for ActiveAndroid (com.michaelpardo:activeandroid), which no registry serves: SELECT * of one table.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    private boolean mDistinct;

    public Select distinct() {
        mDistinct = true;
        return this;
    }

    public From from(Class<? extends Model> table) {
        return new From(mDistinct ? "SELECT DISTINCT *" : "SELECT *", table);
    }
}
