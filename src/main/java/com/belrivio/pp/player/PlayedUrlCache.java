/*
 * Keeps per-media playback state (resume position, progress, display and audio settings, watch
 * count, archive window) in a static map, persisted as the XML file playedURLs.xml in app-private
 * storage. load() rebuilds the map from the file, callers read and update entries through
 * findEntry, putEntry and the getters, and save() writes the whole map back. Entries are keyed
 * either by the media URL itself or by the decimal string of the URL's hashCode(), the latter
 * marked by hashedKey and written under an "id" attribute instead of "url".
 */
package com.belrivio.pp.player;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.belrivio.pp.MainActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class PlayedUrlCache {
    private static final String logTag = "c";
    /**
     * Set only by load() when at least one entry came from an "id" attribute; findEntry tries
     * hash-string keys only while this is true.
     */
    private static boolean usesHashedKeys = false;
    /**
     * Shared by every static method with no synchronization; keys are URLs or hash strings, values
     * hold the per-media state.
     */
    private static HashMap<String, PlaybackEntry> entries = new HashMap<String, PlaybackEntry>();


    /**
     * Returns true only when the whole file parsed. Because the map is cleared first, a missing
     * file leaves it empty, and a parse or read error keeps only the entries put before the
     * failure.
     */
    public static boolean load() {
        entries.clear();
        usesHashedKeys = false;

        InputStream is;
        try {
            is = MainActivity.appContext.openFileInput("playedURLs.xml");
        } catch (FileNotFoundException e) {
            Log.w(logTag, "File 'playedURLs.xml' not found");
            return false;
        }

        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(is, null);
            int event = parser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                // key and entry are reset for every parser event, so only a START_TAG for
                // PlayedURL can produce a map entry.
                String name = parser.getName();
                String key = null;
                PlaybackEntry entry = null;
                switch (event) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("PlayedURL")) {
                            entry = new PlaybackEntry();
                            key = parser.getAttributeValue(null, "url");
                            // Falls back to the "id" attribute when "url" is absent or empty,
                            // which marks the entry as hash-keyed for findEntry and save.
                            if (TextUtils.isEmpty(key)) {
                                key = parser.getAttributeValue(null, "id");
                                if (TextUtils.isEmpty(key))
                                    break;
                                else {
                                    entry.hashedKey = true;
                                    usesHashedKeys = true;
                                }
                            }

                            // Each numeric attribute is parsed on its own; a missing or malformed
                            // value throws, is ignored, and leaves that field at its PlaybackEntry
                            // default.
                            try {
                                entry.position = Long.parseLong(parser.getAttributeValue(null, "pos"));
                            } catch (Exception e) {}
                            try {
                                entry.progress = Float.parseFloat(parser.getAttributeValue(null, "progress"));
                            } catch (Exception e) {}
                            entry.deintMode = parser.getAttributeValue(null, "deintMode");
                            entry.aspectRatio = parser.getAttributeValue(null, "aspectRatio");
                            entry.zoom = parser.getAttributeValue(null, "zoom");
                            try {
                                entry.audioTrack = Integer.parseInt(parser.getAttributeValue(null, "audioTrack"));
                                // Any negative track or subtitle index is normalized to -1, the
                                // value save() treats as unset.
                                if (entry.audioTrack < 0)
                                    entry.audioTrack = -1;
                            } catch (Exception e) {}
                            try {
                                entry.audioShift = Integer.parseInt(parser.getAttributeValue(null, "audioShift"));
                            } catch (Exception e) {}
                            try {
                                entry.subtitles = Integer.parseInt(parser.getAttributeValue(null, "subtitles"));
                                if (entry.subtitles < 0)
                                    entry.subtitles = -1;
                            } catch (Exception e) {}
                            try {
                                entry.watchedCount = Integer.parseInt(parser.getAttributeValue(null, "watchedCnt"));
                            } catch (Exception e) {}
                            entry.decoder = parser.getAttributeValue(null, "decoder");
                            // archiveStop is read only when archiveStart is nonzero, matching
                            // save(), which writes it only in that case.
                            try {
                                entry.archiveStart = Long.parseLong(parser.getAttributeValue(null, "archiveStart"));
                                if (entry.archiveStart != 0) {
                                    entry.archiveStop = Long.parseLong(parser.getAttributeValue(null, "archiveStop"));
                                }
                            } catch (Exception e) {}
                            try {
                                entry.lastModified = Long.parseLong(parser.getAttributeValue(null, "lastModified"));
                            } catch (Exception e) {}

                            // Drops an entry that holds no custom settings and was last modified
                            // more than 28 days ago: 4*7*24*60*60 = 2,419,200 seconds, times 1000L
                            // gives 2,419,200,000 ms, computed as long because the last factor is
                            // long.
                            long now = System.currentTimeMillis();
                            if (entry.deintMode == null && entry.aspectRatio == null && entry.zoom == null && entry.audioTrack < 0 && entry.audioShift == 0 && entry.subtitles < 0 && entry.decoder == null &&
                                    now - entry.lastModified > 4 * 7 * 24 * 60 * 60 * 1000L) {
                                key = null;
                            }
                        }
                        break;
                }
                // Entries that isBlank rejects, including any with lastModified 0, are not stored.
                if (key != null && !isBlank(entry))
                    entries.put(key, entry);
                event = parser.next();
            }
            return true;
        } catch (XmlPullParserException e) {
            Log.e(logTag, "Error parsing 'playedURLs.xml'");
        } catch (IOException e) {
            Log.e(logTag, "Error reading 'playedURLs.xml'");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(logTag, "Exception", e);
                }
            }
        }
        return false;
    }


    /**
     * Overwrites playedURLs.xml with every map entry, one PlayedURL element each, in HashMap
     * iteration order.
     */
    public static void save() {
        OutputStream os;
        try {
            os = MainActivity.appContext.openFileOutput("playedURLs.xml", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            Log.e(logTag, "Error creating 'playedURLs.xml'");
            return;
        }
        try {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(new OutputStreamWriter(os, "UTF-8"));
            // Line separators are emitted as text nodes only to make the file readable; load()
            // ignores them.
            String lineSeparator = System.getProperty("line.separator");
            serializer.startDocument("UTF-8", null);
            serializer.text(lineSeparator);
            serializer.startTag("", "PlayedURLs");
            serializer.text(lineSeparator);
            for (String key : entries.keySet()) {
                PlaybackEntry entry = entries.get(key);
                if (entry == null)
                    continue;

                serializer.startTag("", "PlayedURL");
                // The key is written back under the same attribute it was loaded from, so
                // hash-keyed entries stay hash-keyed on the next load.
                serializer.attribute("", entry.hashedKey ? "id" : "url", key);
                // Each attribute is written only when it differs from its PlaybackEntry default,
                // so load() restores omitted ones to the same defaults.
                if (entry.position >= 0)
                    serializer.attribute("", "pos", Long.toString(entry.position));
                if (entry.progress >= 0)
                    serializer.attribute("", "progress", Float.toString(entry.progress));
                if (entry.deintMode != null)
                    serializer.attribute("", "deintMode", entry.deintMode);
                if (entry.aspectRatio != null)
                    serializer.attribute("", "aspectRatio", entry.aspectRatio);
                if (entry.zoom != null)
                    serializer.attribute("", "zoom", entry.zoom);
                if (entry.audioTrack >= 0)
                    serializer.attribute("", "audioTrack", Integer.toString(entry.audioTrack));
                if (entry.audioShift != 0)
                    serializer.attribute("", "audioShift", Integer.toString(entry.audioShift));
                if (entry.subtitles >= 0)
                    serializer.attribute("", "subtitles", Integer.toString(entry.subtitles));
                if (entry.watchedCount > 0)
                    serializer.attribute("", "watchedCnt", Integer.toString(entry.watchedCount));
                if (entry.decoder != null)
                    serializer.attribute("", "decoder", entry.decoder);
                if (entry.archiveStart != 0) {
                    serializer.attribute("", "archiveStart", Long.toString(entry.archiveStart));
                    if (entry.archiveStop != 0) {
                        serializer.attribute("", "archiveStop", Long.toString(entry.archiveStop));
                    }
                }
                if (entry.lastModified != 0)
                    serializer.attribute("", "lastModified", Long.toString(entry.lastModified));
                serializer.text(lineSeparator);
                serializer.endTag("", "PlayedURL");
                serializer.text(lineSeparator);
            }
            serializer.endTag("", "PlayedURLs");
            serializer.endDocument();
            // The serializer wraps os in an OutputStreamWriter, so it is flushed before os itself.
            serializer.flush();
            os.flush();
        } catch (UnsupportedEncodingException e) {
            Log.e(logTag, "Error creating 'playedURLs.xml' - unsupported encoding");
        } catch (IOException e) {
            Log.e(logTag, "Error creating 'playedURLs.xml' - IO exception");
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Log.e(logTag, "Exception", e);
                }
            }
        }
    }


    /**
     * Returns null for a null or empty URL. Looks up the URL directly, then, if hashed keys exist,
     * the string of url.hashCode(), e.g. a URL whose hashCode() is -12345 is looked up under
     * "-12345".
     */
    public static PlaybackEntry findEntry(String url) {
        if (TextUtils.isEmpty(url))
            return null;

        PlaybackEntry entry = entries.get(url);
        if (entry == null && usesHashedKeys) {
            entry = entries.get(Integer.toString(url.hashCode()));
            // A match under the hash string counts only if that entry really came from an "id"
            // attribute; a plain URL key that happens to equal the digits is rejected.
            if (entry != null && !entry.hashedKey)
                return null;
        }

        return entry;
    }


    /**
     * True when lastModified is 0, or when the entry has no usable resume point (negative position
     * or progress, NaN included since !(NaN >= 0) is true) and every other field is at its
     * default.
     */
    private static boolean isBlank(PlaybackEntry entry) {
        return ((entry.position < 0 || !(entry.progress >= 0)) && entry.deintMode == null && entry.aspectRatio == null && entry.zoom == null && entry.audioTrack < 0 && entry.audioShift == 0 &&
                 entry.subtitles < 0 && entry.watchedCount <= 0 && entry.decoder == null && entry.archiveStart == 0) || entry.lastModified == 0;
    }


    /**
     * Ignores a null entry or empty URL. An entry found through its hashed key is removed from
     * under the hash string and re-stored under the full URL, so save() then writes it with a
     * "url" attribute.
     */
    public static void putEntry(String url, PlaybackEntry entry) {
        if (!TextUtils.isEmpty(url) && entry != null) {
            if (entry.hashedKey) {
                entries.remove(Integer.toString(url.hashCode()));
                entry.hashedKey = false;
            }
            entries.put(url, entry);
        }
    }


    /**
     * Negative indexes and positions, null strings and zero counts or times mean not set; save()
     * omits such fields.
     */
    public static class PlaybackEntry {
        /**
         * Private, so only the outer class can tell whether the entry's key is a URL or a hash
         * string.
         */
        private boolean hashedKey = false;
        public long position = -1;
        public float progress = -1;
        public String deintMode = null;
        public String aspectRatio = null;
        public String zoom = null;
        public int audioTrack = -1;
        public int audioShift = 0;
        public int subtitles = -1;
        public int watchedCount = 0;
        public String decoder = null;
        public long archiveStart = 0;
        public long archiveStop = 0;
        /**
         * Milliseconds since the epoch, compared with System.currentTimeMillis() both for the
         * 28-day pruning in load() and the one-hour window in getArchive().
         */
        public long lastModified = 0;
    }


    /**
     * Returns the stored resume position, or -1 when nothing usable is stored or progress is above
     * 0.95; e.g. progress 0.5 with position 120000 returns 120000, progress 0.97 returns -1.
     */
    public static long getPosition(String url) {
        PlaybackEntry entry = findEntry(url);
        return (entry != null && entry.progress >= 0 ? ((entry.progress > 0.95f) ? -1 : entry.position) : -1);
    }


    /**
     * Returns 0 rather than -1 when there is no entry or progress is unset.
     */
    public static float getProgress(String url) {
        PlaybackEntry entry = findEntry(url);
        return (entry != null && entry.progress >= 0 ? entry.progress : 0);
    }


    /**
     * Returns {archiveStart, archiveStop} or null; the age limit is 60*60*1000L = 3,600,000 ms,
     * compared with lastModified.
     */
    public static long[] getArchive(String url) {
        PlaybackEntry entry = findEntry(url);
        // treat as archive if url is flagged as archive and has been modified during the last hour
        return (entry != null && entry.archiveStart != 0 && System.currentTimeMillis() - entry.lastModified <= 60 * 60 * 1000L ? 
                new long[]{ entry.archiveStart, entry.archiveStop } : null);
    }


    /**
     * Returns 0 when no entry matches the URL.
     */
    public static int getWatchedCount(String url) {
        PlaybackEntry entry = findEntry(url);
        return (entry != null ? entry.watchedCount : 0);
    }
}
