// A stand-in for the ActiveAndroid ORM: the start of a query reading stored records.
package com.activeandroid.query;

import com.activeandroid.Model;

public final class Select {
    /** Reads the records of the given class (all of its table's columns). */
    public <T extends Model> From<T> from(Class<T> type) {
        return new From<>(type);
    }
}
