/*
 * Reorders channels to follow an order kept in the app-private file channelsOrder.txt, or sorts
 * them by key when the sort-by-name preference is on. sortChannels reads the file record by
 * record, and matchAt, through matches, moves each channel that a record identifies to the end of
 * a working copy, so the hits pile up in file order. Channels the file does not mention are then
 * rotated behind them. The result is written back by saveChannelOrder in the version 2 layout.
 */
package com.belrivio.pp.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.util.IoUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class ChannelOrder {
    private static final String TAG = "c";

    /**
     * Null input gives null, and an empty list comes back as is. If the file is missing,
     * unreadable or of another version, the caller's list is returned in its original order.
     */
    public static ArrayList<Track> sortChannels(final ArrayList<Track> channelsList, boolean forceNoSort, PlaylistUpdater progress) {

        if (channelsList == null) return null;
        if (channelsList.size() == 0) return channelsList;

        // Check if the list is supposed to be sorted by name
        if (!forceNoSort && MainActivity.preferences.getBoolean("pref_key_channels_list_sort_by_name", false)) {
            // Sorts the caller's list in place, case-insensitively by key, without reading or
            // rewriting the order file; any pair with a null track or key compares as equal.
            Collections.sort(channelsList, new Comparator<Track>() {
                public int compare(Track track1, Track track2) {
                    if ((track1 != null) && (track2 != null) && (track1.key != null) && (track2.key != null)) {
                        return track1.key.compareToIgnoreCase(track2.key);
                    } else return 0;
                }
            });
            return channelsList;
        }

        FileInputStream fis = null;
        BufferedReader br = null;
        ArrayList<Track> newList;

        try {
            fis = MainActivity.appContext.openFileInput("channelsOrder.txt");
            br = new BufferedReader(new InputStreamReader(fis, "UTF-8"));

            newList = new ArrayList<Track>(channelsList.size());
            // matchesList runs parallel to newList: 0 means the channel is not yet placed, 1 or 2
            // the matcher stage that placed it, and 3 an unplaced channel rotated to the end.
            ArrayList<Integer> matchesList = new ArrayList<Integer>(channelsList.size());

            for (int i = 0; i < channelsList.size(); i++) {
                newList.add(channelsList.get(i));
                matchesList.add(0);
            }

            String line;
            Track track = null;

            long maxSize = 0;
            try { maxSize = fis.getChannel().size(); } catch (Exception e) {}

            int version = 0;
            boolean modified = false;
            IoUtils.reportProgress(0, true, progress);

            while ((line = br.readLine()) != null) {

                // Only the first line may be a header. Versions 1 and 2 are consumed, any other or
                // unparsable number returns the list untouched, and a first line without the
                // header is read as version 1 data.
                if (version <= 0) {
                    if (line.startsWith("#version:")) {

                        try { version = Integer.parseInt(line.replace("#version:", "")); }
                        catch (NumberFormatException e) { version = -1; }

                        if (version >= 1 && version <= 2) continue;
                        else return channelsList;
                    } else {
                        version = 1;
                    }
                }

                // Version 1 records are a key line and a title line, and version 2 adds a
                // source-name line; a trailing incomplete record is never matched.
                if (track == null) {
                    track = new Track();
                    track.key = line;
                } else if (version > 1 && track.title == null) {
                    track.title = line;
                } else {
                    if (version == 1) {
                        track.title = line;
                    } else {
                        track.sourceInfo = new PlaylistSource();
                        track.sourceInfo.name = line;
                    }

                    // Only version 2 files fall back to stage 2. After the first stage-2 hit,
                    // modified is true, so later stage-1 searches scan the whole list and may
                    // re-place channels placed at stage 2.
                    if (!matchAt(newList, matchesList, track, 1, modified)) {
                        if (version > 1) {
                            if (matchAt(newList, matchesList, track, 2, modified) && !modified) { modified = true; }
                        }
                    }
                    track = null;
                }

                IoUtils.reportStreamProgress(fis, maxSize, 50f, progress);
            }

            IoUtils.reportProgress(50f, true, progress);
            // Rotate unmatched leading entries to the end of the list
            if (matchesList.get(matchesList.size() - 1) > 0) {
                // Matches always go to the end, so a nonzero last code means something matched.
                // Example: list [A, B, C] with file order C, A becomes [B, C, A], and rotating B
                // gives [C, A, B]. Marking rotated entries 3 lets the loop stop.
                int counter = 0;
                final float total = 50f;
                while (matchesList.get(0) == 0) {
                    newList.add(newList.remove(0));
                    matchesList.remove(0);
                    matchesList.add(3);
                    counter++;
                    IoUtils.reportProgress(50f + (((float) counter)*total)/((float) matchesList.size()), false, progress);
                }
            }

        } catch (FileNotFoundException e) {
            Log.w(TAG, "File 'channelsOrder.txt' not found");
            return channelsList;
        } catch (IOException e) {
            Log.e(TAG, "Error reading 'channelsOrder.txt'");
            return channelsList;
        } finally {
            // Closing the reader also closes the stream beneath it. This block runs on the early
            // version return too.
            try {
                if (br != null) br.close();
                else if (fis != null) fis.close();
            } catch (IOException e) {}
            IoUtils.reportProgress(100f, true, progress);
        }

        saveChannelOrder(newList);
        return newList;
    }

    /**
     * Returns false for a null or empty list or when opening the output fails; the file is
     * replaced, not appended to.
     */
    public static boolean saveChannelOrder(ArrayList<Track> tracksList) {

        if (tracksList == null) return false;
        if (tracksList.size() == 0) return false;

        PrintWriter pw = null;

        try {
            pw = new PrintWriter(new OutputStreamWriter(MainActivity.appContext.openFileOutput("channelsOrder.txt", Context.MODE_PRIVATE), "UTF8"));

            pw.println("#version:2");
            for (Track track : tracksList) {
                pw.println(track.key);
                pw.println(track.title);

                // Stores the source name, else its URL, else an empty line; stage 2 of matches
                // compares the stored value with both the name and the URL.
                String playListInfo = "";
                if (track.sourceInfo != null) {
                    if (!TextUtils.isEmpty(track.sourceInfo.name)) playListInfo = track.sourceInfo.name;
                    else if (track.sourceInfo.url != null) playListInfo = track.sourceInfo.url;
                }

                pw.println(playListInfo);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error saving 'channelsOrder.txt'"); return false;
        } finally {
            if (pw != null) pw.close();
        }
        return true;
    }

    /**
     * Stage 1 uses Track.isSameAs. Stage 2 needs an equal, case-sensitive key, and the first
     * track's source name must equal the second's name or URL. Ignored tracks never match.
     */
    private static boolean matches(Track track1, Track track2, int stage) {
        if (track1 == null || track2 == null) return false;
        if (track1.ignored) return false;
        if (track2.ignored) return false;

        switch (stage) {
            case 1:
                return track1.isSameAs(track2);

            case 2:
                return (track1.key != null && track1.key.equals(track2.key)
                        && track1.sourceInfo != null && track2.sourceInfo != null
                        && track1.sourceInfo.name != null
                        && (track1.sourceInfo.name.equals(track2.sourceInfo.name) || track1.sourceInfo.name.equals(track2.sourceInfo.url)));
        }
        return false;
    }

    // Moves the first matching entry to the end of the list and records the stage it matched at
    private static boolean matchAt(ArrayList<Track> newList, ArrayList<Integer> matchesList, Track track, int stage, boolean checkOrder) {

        // Placed entries always sit at the end, so with check set the scan stops at the first
        // placed entry it cannot take. An entry placed at a later stage than this one can still be
        // re-placed.
        boolean check = true;
        if (stage != 2 && checkOrder) check = false;

        for (int i = 0; i < newList.size(); i++) {
            int match = matchesList.get(i);
            if (((match == 0) || (match > stage))
                    && matches(track, newList.get(i), stage)) {

                newList.add(newList.remove(i));
                matchesList.remove(i);
                matchesList.add(stage);
                return true;

            } else if (check && match > 0) {
                return false;
            }
        }
        return false;
    }
}
