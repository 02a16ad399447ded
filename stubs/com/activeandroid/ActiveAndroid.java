// A stand-in for the ActiveAndroid ORM: owns the SQLite database the Model records are stored in.
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class ActiveAndroid {
    /**
     * This stub always uses a fixed file name, while ActiveAndroid reads the name from the
     * manifest's AA_DB_NAME meta-data.
     */
    static final String DATABASE_NAME = "records.db";
    private static final int DATABASE_VERSION = 1;

    private static SQLiteOpenHelper openHelper;
    private static Context openedFor;

    private ActiveAndroid() {
    }

    /**
     * Opens the record store for the application; must run at start-up before any record is read
     * or saved. Calling it again for the same application does nothing; for another application
     * (a new process or test run) the store is reopened. Tables are created on first use of each
     * record class.
     */
    public static synchronized void initialize(Context context) {
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (openHelper != null && openedFor == app) return;
        if (openHelper != null) openHelper.close();
        TableInfo.forget();
        openedFor = app;
        openHelper = new SQLiteOpenHelper(app, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    static synchronized SQLiteDatabase getDatabase() {
        if (openHelper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(context) was not called");
        }
        return openHelper.getWritableDatabase();
    }
}
