/*
 * Stores playlist sources and their channel lists in a local SQLite file and rebuilds both as
 * PlaylistSource and Track objects. Callers must call open() before any method that uses the
 * shared db field; the infa methods get their own writable handle instead. Each channel row points
 * to its playlist through id_playlist, which holds the playlist row id that PlaylistSource carries
 * in its timestamp field. replaceChannels rewrites every channel row in one transaction, and
 * getChannels joins channels to playlists, reporting progress to a PlaylistUpdater as rows are
 * read.
 */
package com.belrivio.pp.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.text.TextUtils;
import android.util.SparseArray;

import com.alexplay.appax.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.catchup.CatchupMode;
import com.belrivio.pp.cache.ChannelProgrammes;
import com.belrivio.pp.custom.PlaylistSource;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.util.IoUtils;

import java.util.ArrayList;

@SuppressWarnings({"WeakerAccess"})
public class PlaylistDatabase extends SQLiteOpenHelper {

    // Null until open() runs and set back to null by close(), so close() requires a prior open().
    public SQLiteDatabase db = null;
    // Compiled once on the first insert and reused for every later row; replaceChannels closes it,
    // so the next insert compiles it again.
    private SQLiteStatement channelStatement = null;

    public PlaylistDatabase(Context context) {
        // Schema version 1 with an empty onUpgrade, so onCreate is the only place the tables are
        // defined.
        super(context, "playlist.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE playlist(id INTEGER PRIMARY KEY AUTOINCREMENT, num_pref INTEGER, url TEXT, format TEXT, name TEXT, vod INTEGER, checked INTEGER, active INTEGER)");
        db.execSQL("CREATE TABLE channel(id INTEGER PRIMARY KEY AUTOINCREMENT, id_playlist INTEGER, num INTEGER, url TEXT, tvg_id TEXT, tvg_name TEXT, tvg_logo TEXT, tvg_shift INTEGER, group_title TEXT, name TEXT, radio INTEGER, description TEXT, logo_url TEXT, user_agent TEXT, x_forwarded_for TEXT, ext_ctrl TEXT, epg_found INTEGER, catchup_type TEXT, catchup_source TEXT, catchup_duration INTEGER)");
        // The index on num serves the ORDER BY c.num in getChannels, which keeps channels in the
        // order replaceChannels stored them.
        db.execSQL("CREATE INDEX index_channel_1 ON channel(num)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    @Override
    public synchronized void close() {
        db.close();
        db = null;
        super.close();
    }

    // Track fields map to columns by bind position, for example title to url and thumbnail to
    // tvg_id, and getChannels reads them back in the same order, so both methods must change
    // together. Null strings are bound as SQL NULL because bindString does not accept null.
    // Returns the new row id from executeInsert.
    private long insertChannel(long playlistId, Track track, int num) {
        if(channelStatement == null) {
            channelStatement = db.compileStatement("INSERT INTO channel (id_playlist, num, url, tvg_id, tvg_name, tvg_logo, tvg_shift, group_title, name, radio, description, logo_url, user_agent, x_forwarded_for, ext_ctrl, epg_found, catchup_type, catchup_source, catchup_duration) VALUES(?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
        }
        channelStatement.bindLong(1, playlistId);
        channelStatement.bindLong(2, num);
        if(track.title == null) {
            channelStatement.bindNull(3);
        } else {
            channelStatement.bindString(3, track.title);
        }
        if(track.thumbnail == null) {
            channelStatement.bindNull(4);
        } else {
            channelStatement.bindString(4, track.thumbnail);
        }
        if(track.mimeType == null) {
            channelStatement.bindNull(5);
        } else {
            channelStatement.bindString(5, track.mimeType);
        }
        if(track.label == null) {
            channelStatement.bindNull(6);
        } else {
            channelStatement.bindString(6, track.label);
        }
        channelStatement.bindLong(7, track.count);
        if(track.path == null) {
            channelStatement.bindNull(8);
        } else {
            channelStatement.bindString(8, track.path);
        }
        if(track.key == null) {
            channelStatement.bindNull(9);
        } else {
            channelStatement.bindString(9, track.key);
        }
        // Booleans are stored as 1 or 0, and getChannels treats only 1 as true.
        channelStatement.bindLong(10, track.cached ? 1 : 0);
        if(track.host == null) {
            channelStatement.bindNull(11);
        } else {
            channelStatement.bindString(11, track.host);
        }
        if(track.checksum == null) {
            channelStatement.bindNull(12);
        } else {
            channelStatement.bindString(12, track.checksum);
        }
        if(track.subtitle == null) {
            channelStatement.bindNull(13);
        } else {
            channelStatement.bindString(13, track.subtitle);
        }
        if(track.description == null) {
            channelStatement.bindNull(14);
        } else {
            channelStatement.bindString(14, track.description);
        }
        if(track.token == null) {
            channelStatement.bindNull(15);
        } else {
            channelStatement.bindString(15, track.token);
        }
        // Only the presence of a timeline is stored, as the epg_found flag; its contents are not
        // written.
        channelStatement.bindLong(16, track.timeline != null ? 1 : 0);
        String catchupType;
        // Catchup columns are all NULL unless the schedule exists and has a non-empty mode name,
        // which is what getChannels checks before it rebuilds a CatchupMode.
        if(track.schedule == null || TextUtils.isEmpty(catchupType = track.schedule.getModeName())) {
            channelStatement.bindNull(17);
            channelStatement.bindNull(18);
            channelStatement.bindNull(19);
        } else {
            channelStatement.bindString(17, catchupType);
            if(track.schedule.urlTemplate == null) {
                channelStatement.bindNull(18);
            } else {
                channelStatement.bindString(18, track.schedule.urlTemplate);
            }
            channelStatement.bindLong(19, track.schedule.bufferMs);
        }
        long channelId = channelStatement.executeInsert();
        // Clearing bindings stops values from this row leaking into the next insert through the
        // reused statement.
        channelStatement.clearBindings();
        return channelId;
    }

    // Format is saved as a resource string: 2 becomes the xc value, 3 the xspf value, and anything
    // else the m3u value; getPlaylists maps these back. On update the row is chosen by
    // source.timestamp, and the returned value is whatever db.update gives, the number of rows
    // changed.
    private long savePlaylist(PlaylistSource source, boolean update) {
        ContentValues contentValues = new ContentValues();

        contentValues.put("num_pref", source.index);
        contentValues.put("name", source.name);
        contentValues.put("url", source.url);
        contentValues.put("format", (source.format == 2) ? MainActivity.appContext.getString(R.string.playlist_format_value_xc) : ((source.format == 3) ? MainActivity.appContext.getString(R.string.playlist_format_value_xspf) : MainActivity.appContext.getString(R.string.playlist_format_value_m3u)));
        contentValues.put("vod", source.isLocal ? 1 : 0);
        contentValues.put("checked", source.visible ? 1 : 0);
        contentValues.put("active", 1);

        long playlistId;
        if(update) {
            playlistId = db.update("playlist", contentValues, "id=" + source.timestamp, null);
        } else {
            playlistId = db.insert("playlist", null, contentValues);
        }

        return playlistId;
    }

    private void deleteChannels(long playlistId) {
        db.delete("channel", "id_playlist=" + playlistId, null);
    }

    private void clearChannels() {
        db.delete("channel", null, null);
    }

    private void closeChannelStatement() {
        if(channelStatement != null) {
            channelStatement.close();
            channelStatement = null;
        }
    }

    public long infaSetLoginData(ContentValues contentValues) {
        // Uses its own getWritableDatabase handle, so it works before open() has set the db field.
        SQLiteDatabase db = getWritableDatabase();
        long login = db.insert("playlist", null, contentValues);
        return login;
    }

    public void infaLogout(long login) {
        SQLiteDatabase db = getWritableDatabase();
        db.execSQL("DELETE FROM playlist");
        db.execSQL("DELETE FROM channel");
        // Emptying sqlite_sequence restarts the AUTOINCREMENT counters, so the next playlist and
        // channel ids begin again at 1.
        db.execSQL("DELETE FROM sqlite_sequence");
    }

    public long insertPlaylist(PlaylistSource source) {
        return savePlaylist(source, false);
    }

    // Type 1 selects playlists with num_pref above zero, type 2 those with num_pref equal to -1,
    // and any other value selects all of them, always ordered by num_pref.
    public ArrayList<PlaylistSource> getPlaylists(int type) {
        String query = "SELECT id, num_pref, url, format, name, vod, checked FROM playlist";
        if(type == 1) {
            query += " WHERE num_pref>0";
        } else if(type == 2) {
            query += " WHERE num_pref=-1";
        }
        query += " ORDER BY num_pref";

        ArrayList<PlaylistSource> playlistSources = new ArrayList<>();
        Cursor cursor = db.rawQuery(query, null);
        if(!cursor.moveToFirst()) {
            cursor.close();
            return playlistSources;
        }

        do {
            PlaylistSource playlistSource = new PlaylistSource();
            playlistSource.timestamp = cursor.getLong(0);
            playlistSource.index = cursor.getInt(1);
            playlistSource.url = cursor.getString(2);
            // Reverses the mapping in savePlaylist: a stored string matching neither the xc nor
            // the xspf resource becomes format 1.
            playlistSource.format = MainActivity.appContext.getString(R.string.playlist_format_value_xc).equals(cursor.getString(3)) ? 2 : (MainActivity.appContext.getString(R.string.playlist_format_value_xspf).equals(cursor.getString(3)) ? 3 : 1);
            playlistSource.name = cursor.getString(4);
            playlistSource.isLocal = cursor.getInt(5) == 1;
            playlistSource.visible = cursor.getInt(6) == 1;
            playlistSources.add(playlistSource);
        } while(cursor.moveToNext());
        cursor.close();
        return playlistSources;
    }

    public ArrayList<Track> getChannels(boolean special, boolean vod, PlaylistUpdater updater) {
        ArrayList<PlaylistSource> sources = getPlaylists(special ? 2 : 1);
        // Keyed by playlist id cast to int, so each channel row can find its source through
        // c.id_playlist without another query.
        SparseArray<PlaylistSource> test = new SparseArray<>(sources.size());
        for(PlaylistSource source: sources) {
            test.put((int)source.timestamp, source);
        }
        String query = "SELECT c.id_playlist, c.url, c.tvg_id, c.tvg_name, c.tvg_logo, c.tvg_shift, c.group_title, c.name, c.radio, c.description, c.logo_url, c.user_agent, c.x_forwarded_for, c.ext_ctrl, c.epg_found, c.catchup_type, c.catchup_source, c.catchup_duration FROM channel c, playlist p WHERE c.id_playlist=p.id AND p.num_pref" +
                (special ? "=-1" : ">0") + "  AND " + (vod ? "p.vod=1 " : "p.vod=0 ") +
                "ORDER BY c.num";
        Cursor cursor = db.rawQuery(query, null);
        ArrayList<Track> channels = new ArrayList<>();

        // The divisor is kept at least 1 so the percentage math never divides by zero; with 4
        // rows, progress is reported as 0, 25, 50 and 75, then 100 at the end.
        int num = cursor.getCount();
        if(num == 0) {
            num = 1;
        }
        int i = 0;
        if(!cursor.moveToFirst()) {
            cursor.close();
            IoUtils.reportProgress(100f, true, updater);
            // An empty result yields null rather than an empty list, after reporting completion.
            return (channels.size() == 0) ? null : channels;
        }

        do {
            Track track = new Track();
            // Gets null if the channel's playlist was not loaded by getPlaylists above.
            track.sourceInfo = test.get(cursor.getInt(0));
            track.title = cursor.getString(1);
            track.thumbnail = cursor.getString(2);
            track.mimeType = cursor.getString(3);
            track.label = cursor.getString(4);
            track.count = cursor.getInt(5);
            track.path = cursor.getString(6);
            track.key = cursor.getString(7);
            track.cached = cursor.getInt(8) == 1;
            track.host = cursor.getString(9);
            track.checksum = cursor.getString(10);
            track.subtitle = cursor.getString(11);
            track.description = cursor.getString(12);
            track.token = cursor.getString(13);
            // A set epg_found flag yields an empty ChannelProgrammes, since programme data is not
            // stored in this table.
            track.timeline = cursor.getInt(14) == 0 ? null : new ChannelProgrammes();
            if(cursor.getString(15) != null) {
                CatchupMode catchup = new CatchupMode(cursor.getString(15));
                catchup.urlTemplate = cursor.getString(16);
                catchup.bufferMs = cursor.getLong(17);
                // The stored schedule is whatever validate() returns for the rebuilt mode.
                track.schedule = catchup.validate();
            }
            channels.add(track);
            IoUtils.reportProgress(i * 100f / num, false, updater);
            i++;
        } while(cursor.moveToNext());
        cursor.close();

        IoUtils.reportProgress(100f, true, updater);
        return (channels.size() == 0) ? null : channels;
    }

    public void open() {
        db = this.getWritableDatabase();
    }

    public void deletePlaylist(long timestamp) {
        deleteChannels(timestamp);
        db.delete("playlist", "id=" + timestamp, null);
    }

    // Every existing channel is deleted and rewritten inside one transaction, so on an exception
    // endTransaction rolls back and the old rows remain. The counter rises for skipped channels
    // too: a list of three where the second has no sourceInfo stores nums 1 and 3. Additional
    // channels continue numbering after the main list.
    public void replaceChannels(ArrayList<Track> channels, ArrayList<Track> additionalChannels) {
        db.beginTransaction();
        try {
        clearChannels();
        int i = 0;
        for(Track channel: channels) {
            i++;
            if(channel.sourceInfo == null) {
                continue;
            }
            insertChannel(channel.sourceInfo.timestamp, channel, i);
        }
        if(additionalChannels != null) {
            for(Track channel: additionalChannels) {
                i++;
                if(channel.sourceInfo == null) {
                    continue;
                }
                insertChannel(channel.sourceInfo.timestamp, channel, i);
            }
        }
        db.setTransactionSuccessful();
        } finally {
        db.endTransaction();
        }
        // Runs after the transaction ends so the next replace compiles a fresh statement.
        closeChannelStatement();
    }

    public long updatePlaylist(PlaylistSource source) {
        return savePlaylist(source, true);
    }

    // Reads pref_key_playlist_1, _2 and onward, and stops at the first number with no such key.
    // Each value is split on semicolons as url;format;name;local, for example "a;b;c;1" gives url
    // a, name c, isLocal true and format 1 because b matches no format string.
    public void migrateLegacyPrefs() {
        int num = 1;
        String key = "pref_key_playlist_" + num;
        String keyChecked = "pref_key_playlist_checked_" + num;
        while(true) {
            if(!MainActivity.preferences.contains(key)) {
                break;
            }
            String value = MainActivity.preferences.getString(key, null);
            if(value != null) {
                PlaylistSource source = new PlaylistSource();
                source.index = num;
                String format = MainActivity.instance.getString(R.string.playlist_format_value_m3u), url = null, name = null;
                // The -1 limit keeps trailing empty fields, so field positions stay fixed when
                // later parts are empty.
                String[] values = value.split(";", -1);
                if (values.length > 0) {
                    url = values[0];
                }
                if (values.length > 1) {
                    format = values[1];
                }
                if (values.length > 2) {
                    name = values[2];
                }
                if(values.length > 3) {
                    source.isLocal = "1".equals(values[3]);
                }
                source.format = MainActivity.instance.getString(R.string.playlist_format_value_xc).equals(format) ? 2 : (MainActivity.instance.getString(R.string.playlist_format_value_xspf).equals(format) ? 3 : 1);
                // Empty url or name values are left unset rather than stored as empty strings.
                if(!TextUtils.isEmpty(url)) {
                    source.url = url;
                }
                if(!TextUtils.isEmpty(name)) {
                    source.name = name;
                }
                // Playlists with no saved checked flag are migrated as visible.
                source.visible = MainActivity.preferences.getBoolean(keyChecked, true);
                this.insertPlaylist(source);

                // Keys are removed only after the insert, so a null value leaves its key in place
                // while the loop moves on to the next number.
                SharedPreferences.Editor editor = MainActivity.preferences.edit();
                editor.remove(key);
                if(MainActivity.preferences.contains(keyChecked)) {
                    editor.remove(keyChecked);
                }
                editor.apply();
            }

            num++;
            key = "pref_key_playlist_" + num;
            keyChecked = "pref_key_playlist_checked_" + num;
        }
    }
}
