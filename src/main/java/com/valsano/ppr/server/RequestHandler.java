/*
 * Each on* method wraps its work in a Runnable that deliver() posts to a Handler on the delivery
 * looper, so every AppData call runs on that one looper, in the order the requests arrived.
 * Playlist, favourites, EPG and icon requests go through server(), which checks availability and
 * fetches the PprServer instance. Play and button requests skip that check and call AppData
 * directly. The volatile stopped flag is shared by the client threads that post and by the looper
 * that runs the posts.
 */
package com.valsano.ppr.server;

import android.os.Handler;
import android.os.Looper;
import android.util.JsonWriter;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Takes the requests PprServer's client threads parse, asks the AppData on the delivery looper and
 * hands the answers to PprServer's TX thread. Requests still queued when the server stops are
 * dropped.
 */
class RequestHandler {
    private static final String tag = "d";

    private final Handler handler;
    private final AppData appData;
    /**
     * It is written by stop() and read by deliver() on client threads and on the delivery looper;
     * volatile makes a stop visible to all of them.
     */
    private volatile boolean stopped = false;

    RequestHandler(Looper deliveryLooper, AppData appData) {
        this.handler = new Handler(deliveryLooper);
        this.appData = appData;
    }

    void stop() {
        stopped = true;
        // Passing null removes every runnable still queued on this handler; a runnable that is
        // already running finishes.
        handler.removeCallbacksAndMessages(null);
    }

    private void deliver(final Runnable request) {
        if (stopped) {
            return;
        }

        handler.post(new Runnable() {
            @Override
            public void run() {
                // This second check catches a runnable posted between deliver's first check and
                // stop()'s removal of the queue.
                if (!stopped) {
                    request.run();
                }
            }
        });
    }

    /** The server to answer through; null once it has stopped, or while the data is not ready. */
    private PprServer server() {
        if (!appData.isAvailable()) {
            Log.d(tag, "PPR: data not available, request dropped");
            // With a null server the caller writes nothing, so the client gets no response to this
            // request.
            return null;
        }

        return PprServer.getInstance();
    }

    /** A copy, as the TX thread writes it while the app may change its own lists. */
    private static <T> List<T> copy(List<? extends T> list) {
        // Only the list is copied, not its items; a null list stays null.
        return list == null ? null : new ArrayList<T>(list);
    }

    void onPlaylistRequest(final JsonWriter ppr, final int checksum) {
        deliver(new Runnable() {
            @Override
            public void run() {
                PprServer server = server();

                if (server != null) {
                    int current = appData.getEntryIndex();
                    List<AppData.PlaylistItem> playlist = null;

                    // For example, a client that sends checksum 5 while the current one is 5 gets
                    // a null list and only the checksum; a client that sends 3 gets the copied
                    // list as well.
                    if (checksum != current) {
                        playlist = RequestHandler.<AppData.PlaylistItem>copy(appData.getEntries());
                    }

                    // The current checksum is sent in both cases, so the client can send it back
                    // next time.
                    server.sendPlaylistResponse(ppr, playlist, current);
                }
            }
        });
    }

    void onFavoritesRequest(final JsonWriter ppr, final int checksum) {
        deliver(new Runnable() {
            @Override
            public void run() {
                PprServer server = server();

                if (server != null) {
                    int current = appData.getRecordIndex();
                    List<AppData.FavoriteItem> favorites = null;

                    if (checksum != current) {
                        favorites = RequestHandler.<AppData.FavoriteItem>copy(appData.getRecords());
                    }

                    server.sendFavoritesResponse(ppr, favorites, current);
                }
            }
        });
    }

    /** An item id taken from an out-of-date playlist (other checksum) is passed on as -1. */
    void onPlayRequest(JsonWriter ppr, final int itemId, final long start, final long stop,
                       final long playPos, final int checksum) {
        deliver(new Runnable() {
            @Override
            public void run() {
                int id = itemId;

                // A checksum of -1 means the client gave none, so its item id is kept. A checksum
                // of 7 against a current 9 turns the id into -1.
                if (checksum != -1 && checksum != appData.getEntryIndex()) {
                    Log.d(tag, "PPR: play request for an out-of-date playlist");
                    id = -1;
                }

                // Play requests do not check isAvailable, so they reach AppData even while the
                // data is not ready.
                appData.open(id, start, stop, playPos);
            }
        });
    }

    void onButtonClick(JsonWriter ppr, final String btnCode) {
        deliver(new Runnable() {
            @Override
            public void run() {
                appData.open(btnCode);
            }
        });
    }

    void onEpgRequest(final JsonWriter ppr, final int itemId, final int depth, final long timeNow) {
        deliver(new Runnable() {
            @Override
            public void run() {
                PprServer server = server();

                if (server != null) {
                    List<AppData.EpgItem> epg = RequestHandler.<AppData.EpgItem>copy(
                            appData.getItems(itemId, depth, timeNow));
                    // The requested itemId is sent back with the programmes.
                    server.sendEpgResponse(ppr, itemId, epg);
                }
            }
        });
    }

    void onIconRequest(final JsonWriter ppr, final int itemId, final String iconId) {
        deliver(new Runnable() {
            @Override
            public void run() {
                PprServer server = server();

                if (server != null) {
                    File icon = appData.getFile(iconId);
                    // A null file is passed on as it is.
                    server.sendIconResponse(ppr, itemId, icon);
                }
            }
        });
    }
}
