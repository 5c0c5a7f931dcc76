/*
 * Opens the SDK's SQLite file through a helper whose onCreate makes the notification table.
 */
package com.brarinex.connectsdk;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK database: the table notification records the message_id of each push message handled.
 */
class ConnectDatabase {
    private final SQLiteOpenHelper helper;

    ConnectDatabase(Context context) {
        // Version 1. onCreate runs only when the file is first created, and onUpgrade runs only if
        // this number is raised.
        helper = new SQLiteOpenHelper(context, "BrariNexConnect.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE notification (id INTEGER PRIMARY KEY AUTOINCREMENT, message_id TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    SQLiteOpenHelper getHelper() {
        return helper;
    }
}
