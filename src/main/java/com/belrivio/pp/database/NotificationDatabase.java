/*
 * Stores notifications for EPG programmes in general.db, in one table with start, stop, title,
 * channel name and channel url. openDatabase fills the shared database field and close clears it,
 * while infaLogout gets its own writable handle.
 */
package com.belrivio.pp.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/*
 * Database for notifications. Used to store informations about user notifications for EPG.
 */
public class NotificationDatabase extends SQLiteOpenHelper
{
    public SQLiteDatabase database = null;

    public NotificationDatabase(Context context)
    {
        super(context, "general.db", null, 1);
    }

    public void openDatabase()
    {
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE epg_programme_notification(id INTEGER PRIMARY KEY AUTOINCREMENT, start INTEGER, stop INTEGER, title TEXT, channel_name TEXT, channel_url TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Any version change drops the table, so stored notifications are lost rather than
        // migrated.
        db.execSQL("DROP TABLE IF EXISTS epg_programme_notification");
        onCreate(db);
    }

    @Override
    public synchronized void close()
    {
        database.close();
        database = null;
        super.close();
    }

    public void infaLogout(long loggedId)
    {
        // clear all notification data
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM epg_programme_notification");
        // Clearing sqlite_sequence makes the next notification id start again at 1.
        db.execSQL("DELETE FROM sqlite_sequence");
    }
}
