package com.valsano.ppr.server;

/**
 * What an app hands to PprServer (through StandbyService): AppData, with its item types under the
 * names the implementations use. The lists a RemoteCallback returns hold these types.
 */
public interface RemoteCallback extends AppData {

    /** A programme. */
    class Item extends AppData.EpgItem {
    }

    /** A playlist channel. */
    class Entry extends AppData.PlaylistItem {
    }

    /** A favourite channel. */
    class Record extends AppData.FavoriteItem {
    }
}
