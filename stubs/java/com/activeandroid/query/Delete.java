// Stand-in for ActiveAndroid (com.michaelpardo:activeandroid), which no registry serves: DELETE of rows.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Delete {
    public From from(Class<? extends Model> table) {
        return new From("DELETE", table);
    }
}
