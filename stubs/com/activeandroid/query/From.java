// A stand-in for the ActiveAndroid ORM: a query over one record table, run with execute or
// executeSingle. Rows come back in the order they were first saved.
package com.activeandroid.query;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.List;

/**
 * Unlike ActiveAndroid's From, this stub has no where, orderBy or limit.
 */
public final class From<T extends Model> {
    private final Class<T> type;

    From(Class<T> type) {
        this.type = type;
    }

    /** Every stored record of the class, oldest first; an empty list when there is none. */
    public List<T> execute() {
        return TableInfo.select(type, null);
    }

    /** The first stored record of the class, or null when there is none. */
    public T executeSingle() {
        List<T> rows = TableInfo.select(type, "1");
        return rows.isEmpty() ? null : rows.get(0);
    }
}
