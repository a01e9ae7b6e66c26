/*
 * Keeps EPG sources, their channels and their programmes in a local SQLite database, with
 * openDatabase filling the shared database field that most methods use. Sources are saved and
 * listed with their format and download mode converted between ints and resource strings. Channel
 * and programme rows go through cached compiled statements. A deleted flag lets a source's old
 * rows be marked by markSourceDeleted, reused by upsertChannel, removed by deleteProgrammes and
 * purgeChannels, or unmarked by the restore methods. The infa methods get their own writable
 * handle and work without openDatabase.
 */
package com.belrivio.pp.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.alexplay.appax.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.cache.ChannelProgrammes;
import com.belrivio.pp.cache.EpgSource;
import com.belrivio.pp.cache.Programme;

import java.util.ArrayList;

/*
 * Database for EPG. Used to store xmltv and jtv url.
 */
public class EpgDatabase extends SQLiteOpenHelper
{
    /**
     * Set by openDatabase and cleared by close; every method here except the helper callbacks and
     * the infa methods dereferences it, so openDatabase must run before them.
     */
    public SQLiteDatabase database = null;

    /**
     * These statements are compiled on first use against database and then reused. closeStatements
     * closes and nulls the three channel ones and closeProgrammeStatement the programme one, so
     * the next call compiles them again.
     */
    private SQLiteStatement getChannelIdStatement = null;
    private SQLiteStatement reactivateProgrammeStatement = null;
    private SQLiteStatement insertChannelStatement = null;
    private SQLiteStatement insertProgrammeStatement = null;

    public EpgDatabase(Context context)
    {
        // Version 3 is the schema with the deleted columns; opening a file at an older version
        // runs onUpgrade.
        super(context, "epg.db", null, 3);
    }

    public void openDatabase()
    {
        database = getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Builds the version 3 schema directly, deleted columns included, so a fresh file never
        // needs onUpgrade.
        db.execSQL("CREATE TABLE epg_source(id INTEGER PRIMARY KEY AUTOINCREMENT, id_user TEXT, num_pref INTEGER, url TEXT, format TEXT, download_case TEXT, shift INTEGER)");
        db.execSQL("CREATE TABLE epg_channel(id INTEGER PRIMARY KEY AUTOINCREMENT, id_epg_source INTEGER, tvg_id TEXT, tvg_name TEXT, deleted INTEGER)");
        db.execSQL("CREATE TABLE epg_programme(id INTEGER PRIMARY KEY AUTOINCREMENT, id_epg_channel INTEGER, id_epg_source INTEGER, title TEXT, start INTEGER, stop INTEGER, category TEXT, description TEXT, deleted INTEGER)");
        db.execSQL("CREATE INDEX index_epg_channel_1 ON epg_channel(tvg_id)");
        db.execSQL("CREATE INDEX index_epg_channel_2 ON epg_channel(tvg_name)");
        db.execSQL("CREATE INDEX index_epg_programme_1 ON epg_programme(id_epg_channel, start, stop)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Files at version 1 or 2 get the deleted columns. Existing rows are then set to 0 because
        // a new column starts as NULL, and neither a deleted=0 nor a deleted=1 filter would match
        // NULL.
        if((oldVersion < 3) && (newVersion >= 3))
        {
            db.execSQL("ALTER TABLE epg_channel ADD COLUMN deleted INTEGER");
            db.execSQL("ALTER TABLE epg_programme ADD COLUMN deleted INTEGER");

            ContentValues contentValues = new ContentValues();
            contentValues.put("deleted", 0);
            db.update("epg_programme", contentValues, null, null);
            db.update("epg_channel", contentValues, null, null);
        }
        // Only a version 1 file rebuilds the programme index, dropping any existing one first so
        // the create cannot clash with the name.
        if((oldVersion == 1) && (newVersion > 1))
        {
            db.execSQL("DROP INDEX IF EXISTS index_epg_programme_1");
            db.execSQL("CREATE INDEX index_epg_programme_1 ON epg_programme(id_epg_channel, start, stop)");
        }
    }

    /**
     * Writes a source either as a new row or over the row whose id equals source.id. For insert
     * the result is the new row id, or -1 on failure; for update it is the number of changed rows.
     * Field names differ from columns: name goes to id_user, count to num_pref and state to shift.
     */
    private long saveSource(EpgSource source, boolean update)
    {
        ContentValues contentValues = new ContentValues();

        contentValues.put("id_user", source.name);
        contentValues.put("num_pref", source.count);
        contentValues.put("url", source.url);
        // Any format other than 2 is stored as xmltv. Any version outside 2 to 4 is stored as
        // "download if no data".
        contentValues.put("format", (source.format == 2) ? MainActivity.appContext.getString(R.string.epg_format_value_jtv) : MainActivity.appContext.getString(R.string.epg_format_value_xmltv));
        contentValues.put("download_case", (source.version == 2) ? MainActivity.appContext.getString(R.string.epg_download_at_each_update_value) : (source.version == 3) ? MainActivity.appContext.getString(R.string.epg_download_once_a_day_value) : (source.version == 4) ? MainActivity.appContext.getString(R.string.epg_download_once_a_week_value) : MainActivity.appContext.getString(R.string.epg_download_if_no_data_value));
        contentValues.put("shift", source.state);

        if(update)
        {
            return(database.update("epg_source", contentValues, "id=" + source.id, null));
        }
        else
        {
            return(database.insert("epg_source", null, contentValues));
        }
    }

    public long addSource(EpgSource epgSource)
    {
        return(saveSource(epgSource, false));
    }

    public long updateSource(EpgSource epgSource)
    {
        return(saveSource(epgSource, true));
    }

    /**
     * The source's programmes and channels are removed before the source row itself, so no child
     * row is left pointing at a missing source.
     */
    public void deleteSource(long idEpgSource)
    {
        // delete any record on epg_programme and epg_channel associated to idEpgSource
        markSourceDeleted(idEpgSource, true);

        // delete idEpgSource on epg_source
        database.delete("epg_source", "id=" + idEpgSource, null);
    }

    /**
     * Moves sources saved as numbered preferences into epg_source. For example, pref_key_epg_1
     * holding "url;jtv;x;2" becomes a source with name "1", count 1, format 2 and state 2.
     */
    public void migrateLegacyPreferences()
    {
        // Counting starts at 1, so if pref_key_epg_1 is absent nothing is migrated, whatever
        // higher keys exist.
        int i = 1;

        while(true)
        {
            String value;
            String key;
            EpgSource epgSource;
            String[] values;

            key = "pref_key_epg_" + i;
            if(!MainActivity.preferences.contains(key))
            {
                // keys are numbered consecutively from 1, stop at the first missing one
                break;
            }
            value = MainActivity.preferences.getString(key, null);
            // A key that exists with a null value is skipped but does not end the loop, unlike a
            // missing key.
            if(value != null)
            {
                epgSource = new EpgSource();
                epgSource.name = Integer.toString(i);
                epgSource.count = i;

                // The -1 limit keeps trailing empty fields, so "url;jtv;;" still yields four
                // parts; the third field is never read.
                values = value.split(";", -1);
                if(values.length > 0)
                {
                    epgSource.url = values[0];
                }
                if(values.length > 1)
                {
                    // Anything other than the jtv resource string, an empty field included,
                    // becomes format 1.
                    epgSource.format = (MainActivity.appContext.getString(R.string.epg_format_value_jtv).equals(values[1])) ? 2 : 1;
                }
                if(values.length > 3)
                {
                    try
                    {
                        // A non-numeric fourth field leaves state as the new EpgSource set it.
                        epgSource.state = Integer.parseInt(values[3]);
                    }
                    catch(Exception ignored)
                    {
                    }
                }
                // The key is removed only after the insert call, so a later run finds migrated
                // keys gone and stops at once when key 1 is among them.
                addSource(epgSource);

                // delete preference
                SharedPreferences.Editor preferenceEditor = MainActivity.preferences.edit();
                preferenceEditor.remove(key);
                preferenceEditor.apply();
            }
            i++;
        }
    }

    /**
     * Filters on num_pref: type 1 keeps 0, type 2 keeps positive values, type 3 keeps 0 and
     * positive values, type 4 keeps -1, and any other type returns every source. Rows come ordered
     * by num_pref, then id_user.
     */
    public ArrayList<EpgSource> listSources(int idListSourceType)
    {
        ArrayList<EpgSource> sourceList;
        Cursor cursor;
        String query;

        query = "SELECT id, id_user, num_pref, url, format, download_case, shift FROM epg_source";
        if(idListSourceType == 2)
        {
            query += " WHERE num_pref>0";
        }
        else if(idListSourceType == 1)
        {
            query += " WHERE num_pref=0";
        }
        else if(idListSourceType == 3)
        {
            query += " WHERE num_pref>=0";
        }
        else if(idListSourceType == 4)
        {
            query += " WHERE num_pref=-1";
        }
        query += " ORDER BY num_pref, id_user";

        sourceList = new ArrayList<>();
        cursor = database.rawQuery(query, null);
        if(cursor.moveToFirst())
        {
            do
            {
                EpgSource source = new EpgSource();
                source.id = cursor.getLong(0);
                source.name = cursor.getString(1);
                source.count = cursor.getInt(2);
                source.url = cursor.getString(3);
                // Stored strings that match no resource value decode to 1, so a source saved with
                // version 7 is stored as "download if no data" and reads back as version 1.
                source.format = (MainActivity.appContext.getString(R.string.epg_format_value_jtv).equals(cursor.getString(4))) ? 2 : 1;
                source.version = (MainActivity.appContext.getString(R.string.epg_download_at_each_update_value).equals(cursor.getString(5))) ? 2 : (MainActivity.appContext.getString(R.string.epg_download_once_a_day_value).equals(cursor.getString(5))) ? 3 : (MainActivity.appContext.getString(R.string.epg_download_once_a_week_value).equals(cursor.getString(5))) ? 4 : 1;
                source.state = cursor.getInt(6);
                sourceList.add(source);
            }
            while(cursor.moveToNext());
        }
        cursor.close();

        return(sourceList);
    }

    public boolean isUpToDate(EpgSource epgSource)
    {
        Cursor cursor;
        boolean programmeIsMissing;

        programmeIsMissing = false;

        // MAX over the source's programmes always returns one row. With state 2 the cutoff is now
        // minus 7,200,000 ms, so a last programme that stopped one hour ago counts as up to date
        // and one that stopped three hours ago does not.
        cursor = database.rawQuery("SELECT MAX(stop) FROM epg_programme WHERE id_epg_source=" + epgSource.id, null);
        if(cursor.moveToFirst())
        {
            // true when the latest programme stops after (now - epgSource.shift hours)
            programmeIsMissing = cursor.getLong(0) > ((System.currentTimeMillis()) - (epgSource.state * 60 * 60 * 1000));
        }
        cursor.close();

        return(programmeIsMissing);
    }

    /**
     * The insertProgrammeStatement is not closed here; closeProgrammeStatement handles that one.
     */
    public void closeStatements()
    {
        if(getChannelIdStatement != null)
        {
            getChannelIdStatement.close();
            getChannelIdStatement = null;
        }
        if(reactivateProgrammeStatement != null)
        {
            reactivateProgrammeStatement.close();
            reactivateProgrammeStatement = null;
        }
        if(insertChannelStatement != null)
        {
            insertChannelStatement.close();
            insertChannelStatement = null;
        }
    }

    /**
     * Adds a live (deleted=0) channel row and returns its row id. Null ids or names are bound as
     * SQL NULL, and bindings are cleared after each run so no value carries over to the next
     * channel.
     */
    public long insertChannel(long idEpgSource, ChannelProgrammes channel)
    {
        if(insertChannelStatement == null)
        {
            insertChannelStatement = database.compileStatement("INSERT INTO epg_channel (id_epg_source, tvg_id, tvg_name, deleted) VALUES(?, ?, ?, 0)");
        }

        long resultId;
        insertChannelStatement.bindLong(1, idEpgSource);
        if(channel.channelId == null)
        {
            insertChannelStatement.bindNull(2);
        }
        else
        {
            insertChannelStatement.bindString(2, channel.channelId);
        }
        if(channel.channelName == null)
        {
            insertChannelStatement.bindNull(3);
        }
        else
        {
            insertChannelStatement.bindString(3, channel.channelName);
        }
        resultId = insertChannelStatement.executeInsert();
        insertChannelStatement.clearBindings();
        return(resultId);
    }

    /**
     * Looks for a marked (deleted=1) channel of the same source with the same tvg_id and tvg_name.
     * If one is found it is unmarked and its id is returned; otherwise a new row is inserted.
     * Since tvg_id=? is never true for NULL in SQL, a channel with a null id or name always gets a
     * new row.
     */
    public long upsertChannel(long idEpgSource, ChannelProgrammes channel)
    {
        if(getChannelIdStatement == null)
        {
            getChannelIdStatement = database.compileStatement("SELECT id FROM epg_channel WHERE id_epg_source=? AND tvg_id=? AND tvg_name=? AND deleted=1 LIMIT 1");
        }

        long resultId;
        getChannelIdStatement.bindLong(1, idEpgSource);
        if(channel.channelId == null)
        {
            getChannelIdStatement.bindNull(2);
        }
        else
        {
            getChannelIdStatement.bindString(2, channel.channelId);
        }
        if(channel.channelName == null)
        {
            getChannelIdStatement.bindNull(3);
        }
        else
        {
            getChannelIdStatement.bindString(3, channel.channelName);
        }
        try
        {
            // simpleQueryForLong throws SQLiteDoneException when no row matches, and that path
            // leads to insertChannel.
            resultId = getChannelIdStatement.simpleQueryForLong();
        }
        catch(SQLiteDoneException sqlcode)
        {
            // Bindings are cleared here as well, because this path returns before the clear below.
            getChannelIdStatement.clearBindings();
            return(insertChannel(idEpgSource, channel));
        }
        getChannelIdStatement.clearBindings();

        if(reactivateProgrammeStatement == null)
        {
            reactivateProgrammeStatement = database.compileStatement("UPDATE epg_channel SET deleted=0 WHERE id=?");
        }
        reactivateProgrammeStatement.bindLong(1, resultId);
        reactivateProgrammeStatement.executeUpdateDelete();
        reactivateProgrammeStatement.clearBindings();
        return(resultId);
    }

    public void closeProgrammeStatement()
    {
        if(insertProgrammeStatement != null)
        {
            insertProgrammeStatement.close();
            insertProgrammeStatement = null;
        }
    }

    /**
     * Adds a live programme row carrying both the channel id and the source id, which lets
     * deleteProgrammes and markSourceDeleted filter by source without a join. Start and stop are
     * stored as given.
     */
    public long insertProgramme(long idChannel, long idEpgSource, Programme programme)
    {
        if(insertProgrammeStatement == null)
        {
            insertProgrammeStatement = database.compileStatement("INSERT INTO epg_programme (id_epg_channel, id_epg_source, title, start, stop, category, description, deleted) VALUES(?, ?, ?, ?, ?, ?, ?, 0)");
        }

        long resultId;
        insertProgrammeStatement.bindLong(1, idChannel);
        insertProgrammeStatement.bindLong(2, idEpgSource);
        if(programme.title == null)
        {
            insertProgrammeStatement.bindNull(3);
        }
        else
        {
            insertProgrammeStatement.bindString(3, programme.title);
        }
        insertProgrammeStatement.bindLong(4, programme.start);
        insertProgrammeStatement.bindLong(5, programme.stop);
        if(programme.category == null)
        {
            insertProgrammeStatement.bindNull(6);
        }
        else
        {
            insertProgrammeStatement.bindString(6, programme.category);
        }
        if(programme.description == null)
        {
            insertProgrammeStatement.bindNull(7);
        }
        else
        {
            insertProgrammeStatement.bindString(7, programme.description);
        }
        resultId = insertProgrammeStatement.executeInsert();
        insertProgrammeStatement.clearBindings();
        return(resultId);
    }

    /**
     * Only marked rows of the source are removed. SQL AND binds tighter than OR, so the first
     * filter reads start<now OR (start>=from AND stop<=to). With now 1000, from 2000 and to 5000,
     * marked programmes starting at 500, or running from 2500 to 4000, go, while one running from
     * 1500 to 1800 stays. The second pass drops marked programmes whose channel row no longer
     * exists, as after purgeChannels.
     */
    public void deleteProgrammes(long idEpgSource, long currentTimeStamp, long epgTimeStampStart, long epgTimeStampEnd)
    {
        // delete marked records starting before currentTimeStamp or lying within [epgTimeStampStart, epgTimeStampEnd]
        database.delete("epg_programme", "id_epg_source=" + idEpgSource + " AND (start<" + currentTimeStamp + " OR start>=" + epgTimeStampStart + " AND stop<=" + epgTimeStampEnd + ") AND deleted=1", null);

        // delete marked records whose channel no longer exists
        database.delete("epg_programme", "id_epg_source=" + idEpgSource + " AND NOT id_epg_channel IN (SELECT id FROM epg_channel) AND deleted=1", null);
    }

    /**
     * With hardDelete, every programme and channel of the source is removed. Otherwise all of them
     * are set to deleted=1, the mark that upsertChannel, deleteProgrammes and purgeChannels act on
     * and that the restore methods undo.
     */
    public void markSourceDeleted(long idEpgSource, boolean hardDelete)
    {
        if(hardDelete)
        {
            database.delete("epg_programme", "id_epg_source=" + idEpgSource, null);
            database.delete("epg_channel", "id_epg_source=" + idEpgSource, null);
        }
        else
        {
            ContentValues contentValues = new ContentValues();
            contentValues.put("deleted", 1);
            database.update("epg_programme", contentValues, "id_epg_source=" + idEpgSource, null);
            database.update("epg_channel", contentValues, "id_epg_source=" + idEpgSource, null);
        }
    }

    /**
     * Removes channels of the source still at deleted=1. Their programmes are left for the second
     * pass of deleteProgrammes.
     */
    public void purgeChannels(long idEpgSource)
    {
        database.delete("epg_channel", "id_epg_source=" + idEpgSource + " AND deleted=1", null);
    }

    /**
     * Unmarks every channel of the source, marked or not; restoreProgrammes does the same for
     * programmes.
     */
    public void restoreChannels(long idEpgSource)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("deleted", 0);
        database.update("epg_channel", contentValues, "id_epg_source=" + idEpgSource, null);
    }

    public void restoreProgrammes(long idEpgSource)
    {
        ContentValues contentValues = new ContentValues();
        contentValues.put("deleted", 0);
        database.update("epg_programme", contentValues, "id_epg_source=" + idEpgSource, null);
    }

    /**
     * Closes the connection held in database and clears the field, then lets the helper close its
     * own. Cached statements are not closed here.
     */
    @Override
    public synchronized void close()
    {
        database.close();
        database = null;
        super.close();
    }

    /**
     * Empties all three tables. Clearing sqlite_sequence makes AUTOINCREMENT ids start again at 1
     * in every table.
     */
    public void infaLogout(long loggedId)
    {
        // clear all EPG data
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM epg_channel");
        db.execSQL("DELETE FROM epg_programme");
        db.execSQL("DELETE FROM epg_source");
        db.execSQL("DELETE FROM sqlite_sequence");
    }

    /**
     * Inserts the given column values into epg_source as they are, without the conversions
     * saveSource applies, and returns the row id or -1.
     */
    public long infaSetEpg(ContentValues contentValues)
    {
        SQLiteDatabase db = getWritableDatabase();
        return(db.insert("epg_source", null, contentValues));
    }
}
