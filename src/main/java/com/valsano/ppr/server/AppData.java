package com.valsano.ppr.server;

import java.io.File;
import java.util.List;

/**
 * The app's side of the PPR protocol: the data a remote client can ask for, in the form PprServer
 * writes it, and the actions a client can request. RequestHandler calls these methods on the
 * delivery looper (the main looper), one per request:
 *
 * <p>ppr_playlist_req: getEntryIndex() / getEntries();
 * ppr_favorites_req: getRecordIndex() / getRecords();
 * ppr_epg_req: getItems(); ppr_icon_req: getFile();
 * ppr_play_req: open(int, long, long, long); ppr_btn_click_req: open(String).
 *
 * <p>Implement it through RemoteCallback, which names the item types.
 */
public interface AppData {

    /** One channel of the playlist (ppr_playlist_resp). */
    class PlaylistItem {
        /** The id a client sends back in play, EPG and icon requests. */
        public int id = -1;
        public String title;
        public String playlistId;
        public String groupName;
        public int urlHash;
        public int playedNum;
        /** Sent back as icon_id in ppr_icon_req; null when the channel has no icon. */
        public String iconId;

        public boolean isValid() {
            // id starts at -1, so an entry whose id was never set is not valid.
            return id >= 0 && title != null;
        }
    }

    /** One favourite channel (ppr_favorites_resp). */
    class FavoriteItem {
        public String title;
        public String playlistId;

        public boolean isValid() {
            // Only the title is required; playlistId may stay null.
            return title != null;
        }
    }

    /** One programme (ppr_epg_resp); start and stop in ms since the epoch. */
    class EpgItem {
        public String title;
        public String category;
        public String description;
        public long start;
        public long stop;

        public boolean isValid() {
            // A time of 0 counts as unset, so a programme that starts or stops exactly at the
            // epoch is not valid.
            return title != null && start != 0 && stop != 0;
        }
    }

    /** False while the data is not ready: data requests then get no answer. */
    boolean isAvailable();

    /** The playlist's checksum; a client that sends the current one gets no list back. */
    int getEntryIndex();

    /**
     * RequestHandler asks for this only when the client's checksum differs from getEntryIndex().
     */
    List<? extends PlaylistItem> getEntries();

    /** The favourites' checksum; a client that sends the current one gets no list back. */
    int getRecordIndex();

    /**
     * RequestHandler asks for this only when the client's checksum differs from getRecordIndex().
     */
    List<? extends FavoriteItem> getRecords();

    /**
     * Programmes of the playlist item itemId: up to depth programmes (all when depth is 0 or
     * less) that have not ended at timeNow (now when 0).
     */
    List<? extends EpgItem> getItems(int itemId, int depth, long timeNow);

    /** The icon file of a PlaylistItem.iconId, or null to send no icon data. */
    File getFile(String iconId);

    /**
     * Plays the playlist item itemId; start/stop give an archive window and playPos a position,
     * each -1 when not given. itemId is -1 when the client's playlist checksum is out of date.
     */
    void open(int itemId, long start, long stop, long playPos);

    /** A button pressed on the remote. */
    void open(String btnCode);
}
