/*
 * Keeps user customizations for channels (locked, favorite, replacement group title, EPG shift)
 * and for groups (locked, hidden) in two static maps, saved as XML in the app-private file
 * "channelsCustoms.xml". load replaces both maps from that file, and save rewrites the file from
 * them. The setters change only the in-memory maps, so save must run for edits to persist. Channel
 * entries live under two kinds of key: the lowercased channel key alone, or that plus the
 * lowercased source name; getters consult the channel-only entry first. load and save reach the
 * file through MainActivity.appContext, so that context must be set before either is called.
 */
package com.belrivio.pp.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.belrivio.pp.MainActivity;
import com.valsano.player.core.favorites.FavoriteChannel;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class ChannelCustoms {

    private static final String TAG = "b";

    /**
     * Channel settings by composite key; an entry whose playlistName is null is consulted for
     * every track with that channel key, whatever its source.
     */
    private static HashMap<ChannelKey, ChannelSettings> channels = new HashMap<ChannelKey, ChannelSettings>();
    /**
     * Group settings keyed by the group string exactly as given; neither setGroupFlag nor
     * hasGroupFlag changes its case.
     */
    private static HashMap<String, GroupSettings> groups = new HashMap<String, GroupSettings>();

    /**
     * Map key pairing a channel name with an optional playlist name; ("news", null) and ("news",
     * "home") are different keys, which is what lets channel-only and playlist-scoped entries
     * coexist.
     */
    private static class ChannelKey {
        public String channelName = null;
        public String playlistName = null;

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }

            if (o != null) {
                if (getClass() != o.getClass()) {
                    return false;
                }

                ChannelKey ck = (ChannelKey) o;

                // Null-safe comparison: two nulls match, while null against a non-null name does
                // not.
                if (channelName != null ? !channelName.equals(ck.channelName) : ck.channelName != null) {
                    return false;
                }

                return playlistName != null ? playlistName.equals(ck.playlistName) : ck.playlistName == null;
            } else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            // Standard 31-multiplier combination with 0 for null; for ("a", null) this gives 31 *
            // 97 + 0 = 3007.
            int result = channelName != null ? channelName.hashCode() : 0;
            result = 31 * result + (playlistName != null ? playlistName.hashCode() : 0);
            return result;
        }
    }

    /**
     * A fully default instance is what isEmptySettings detects; the setters remove entries that
     * reach that state instead of storing them.
     */
    private static class ChannelSettings {
        public boolean locked = false;
        public boolean favorite = false;
        public String groupTitle = null;
        public int epgShift = 0;
    }

    private static class GroupSettings {
        public boolean locked = false;
        public boolean hidden = false;
    }


    /**
     * Clears both maps before opening, so a missing file leaves no customizations and returns
     * false; true is returned only after the whole document is parsed.
     */
    public static boolean load() {
        channels.clear();
        groups.clear();

        InputStream inputStream;

        try {
            inputStream = MainActivity.appContext.openFileInput("channelsCustoms.xml");
        } catch (FileNotFoundException e) {
            Log.w(TAG, "File 'channelsCustoms.xml' not found");
            return false;
        }

        XmlPullParser parser = Xml.newPullParser();

        try {
            parser.setInput(inputStream, null);
            int eventType = parser.getEventType();

            // Walks every parser event, but only start tags named ChannelCustom or GroupCustom are
            // acted on; the root and any other elements are ignored and nesting is not checked.
            while (eventType != XmlPullParser.END_DOCUMENT) {
                String name = parser.getName();

                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        if (name.equals("ChannelCustom")) {
                            ChannelKey ck = new ChannelKey();
                            ck.channelName = parser.getAttributeValue(null, "channelName");

                            // This break leaves the switch only, so the element is skipped and
                            // parsing continues with parser.next().
                            if (ck.channelName == null) {
                                break;
                            }

                            // A missing attribute yields null, producing a channel-only key.
                            ck.playlistName = parser.getAttributeValue(null, "playlistName");

                            ChannelSettings cs = new ChannelSettings();

                            // Only the value "yes", in any letter case, sets a flag; an absent or
                            // different value leaves it false.
                            if ("yes".equalsIgnoreCase(parser.getAttributeValue(null, "locked"))) {
                                cs.locked = true;
                            }

                            if ("yes".equalsIgnoreCase(parser.getAttributeValue(null, "favorite"))) {
                                cs.favorite = true;
                            }

                            String s = parser.getAttributeValue(null, "groupTitle");

                            if (!TextUtils.isEmpty(s)) {
                                cs.groupTitle = s;
                            }

                            s = parser.getAttributeValue(null, "epgShift");

                            // A malformed number is swallowed and epgShift stays 0, which also
                            // makes the entry count as having no shift.
                            if (!TextUtils.isEmpty(s)) {
                                try {
                                    cs.epgShift = Integer.parseInt(s);
                                } catch (Exception e) {
                                }
                            }

                            // If the file repeats a key, the later element replaces the earlier
                            // one.
                            channels.put(ck, cs);
                        } else if (name.equals("GroupCustom")) {
                            String s = parser.getAttributeValue(null, "groupTitle");

                            if (s == null) {
                                break;
                            }

                            GroupSettings gs = new GroupSettings();

                            if ("yes".equalsIgnoreCase(parser.getAttributeValue(null, "locked"))) {
                                gs.locked = true;
                            }

                            if ("yes".equalsIgnoreCase(parser.getAttributeValue(null, "hidden"))) {
                                gs.hidden = true;
                            }

                            groups.put(s, gs);
                        }

                        break;
                    default:
                        break;
                }

                eventType = parser.next();
            }
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Error parsing 'channelsCustoms.xml'");
            return false;
        } catch (IOException e) {
            Log.e(TAG, "Error reading 'channelsCustoms.xml'");
            return false;
        } finally {
            // The stream is always open by this point, since an open failure returned earlier;
            // finally closes it on success and on every error path.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception", e);
                }
            }
        }

        return true;
    }


    /**
     * Rewrites the whole file from both maps, with MODE_PRIVATE replacing earlier content;
     * failures are only logged, so callers get no signal that nothing was saved.
     */
    public static void save() {
        OutputStream outputStream;

        try {
            outputStream = MainActivity.appContext.openFileOutput("channelsCustoms.xml", Context.MODE_PRIVATE);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Error creating 'channelsCustoms.xml'");
            return;
        }

        try {
            XmlSerializer serializer = Xml.newSerializer();
            // The writer's UTF-8 encoding matches the encoding declared by startDocument below.
            serializer.setOutput(new OutputStreamWriter(outputStream, "UTF-8"));

            // The newline text nodes only put each element on its own line; load ignores text
            // events, so they do not affect reading.
            final String nl = System.getProperty("line.separator");

            serializer.startDocument("UTF-8", null);
            serializer.text(nl);
            serializer.startTag("", "ChannelsCustoms");
            serializer.text(nl);

            // HashMap iteration order decides element order, so the order of elements in the file
            // is not stable between saves.
            for (ChannelKey ck : channels.keySet()) {
                serializer.startTag("", "ChannelCustom");

                // Each omitted attribute reads back in load as the same default (null
                // playlistName, false flags, no group title, shift 0), so a saved map reloads with
                // equal values.
                if (ck.channelName != null) {
                    serializer.attribute("", "channelName", ck.channelName);
                }

                if (ck.playlistName != null) {
                    serializer.attribute("", "playlistName", ck.playlistName);
                }

                if (channels.get(ck).locked) {
                    serializer.attribute("", "locked", "yes");
                }

                if (channels.get(ck).favorite) {
                    serializer.attribute("", "favorite", "yes");
                }

                String s = channels.get(ck).groupTitle;

                if (!TextUtils.isEmpty(s)) {
                    serializer.attribute("", "groupTitle", s);
                }

                int n = channels.get(ck).epgShift;

                if (n != 0) {
                    serializer.attribute("", "epgShift", Integer.toString(n));
                }

                serializer.text(nl);
                serializer.endTag("", "ChannelCustom");
                serializer.text(nl);
            }

            for (String s : groups.keySet()) {
                serializer.startTag("", "GroupCustom");

                if (s != null) {
                    serializer.attribute("", "groupTitle", s);
                }

                if (groups.get(s).locked) {
                    serializer.attribute("", "locked", "yes");
                }

                if (groups.get(s).hidden) {
                    serializer.attribute("", "hidden", "yes");
                }

                serializer.text(nl);
                serializer.endTag("", "GroupCustom");
                serializer.text(nl);
            }

            serializer.endTag("", "ChannelsCustoms");
            serializer.endDocument();
            // Pushes text buffered in the OutputStreamWriter down to the file stream before that
            // stream is flushed and closed.
            serializer.flush();
            outputStream.flush();
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Error creating 'channelsCustoms.xml' - unsupported encoding");
        } catch (IOException e) {
            Log.e(TAG, "Error creating 'channelsCustoms.xml' - IO exception");
        } finally {
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception", e);
                }
            }
        }
    }


    /**
     * The parameter named channels shadows the static map here; all lookups go through the helper
     * getters, which use the map. For each track this sets muted and forced from the lock and
     * favorite lookups, swaps path for a custom group title, and can add the EPG shift to count.
     */
    public static void updateChannels(ArrayList<Track> channels, boolean updateMisc, boolean updateEpgTimeShift) {
        for (Track ch : channels) {
            ch.muted = isLocked(ch);     // mark locked channels
            ch.forced = isDefault(ch);   // mark favorite channels

            String groupTitle = getGroupTitle(ch);

            if (!TextUtils.isEmpty(groupTitle)) {
                if (updateMisc) {
                    // With updateMisc the previous path is kept in uri (empty string if it was
                    // null) before being overwritten; without it uri is left as it was.
                    ch.uri = ch.path == null ? "" : ch.path;    // store original group in uri
                }

                ch.path = groupTitle;
            }

            if (updateEpgTimeShift) {
                int n = getEpgShift(ch);

                // The shift is added, not assigned: count 5 with a stored shift of -2 becomes 3,
                // and a second call with updateEpgTimeShift true would subtract another 2.
                if (n != 0) {
                    ch.count += n;
                }
            }
        }
    }


    public static boolean isGroupLocked(Track channel) {
        // An empty group map can hold no flags, so the lookup is skipped.
        if (groups.size() == 0) {
            return false;
        }

        return hasGroupFlag(channel, 1);
    }


    public static boolean isGroupHidden(Track channel) {
        if (groups.size() == 0) {
            return false;
        }

        return hasGroupFlag(channel, 2);
    }


    public static boolean isLocked(Track channel) {
        return hasFlag(channel, 2);
    }


    public static boolean isDefault(Track channel) {
        return hasFlag(channel, 1);
    }


    // flag: 1 = favorite, 2 = locked
    private static boolean hasFlag(Track channel, int flag) {
        // Checks the channel-only entry first and returns true as soon as it carries the flag;
        // otherwise falls through to the playlist-scoped entry.
        if (channel == null) {
            return false;
        }

        if (TextUtils.isEmpty(channel.key)) {
            return false;
        }

        ChannelKey ck = new ChannelKey();
        ck.channelName = channel.key.toLowerCase();

        ChannelSettings cs = channels.get(ck);  //  channel only

        if (cs != null) {
            switch (flag) {
                case 1:
                    if (cs.favorite) {
                        return true;
                    }

                    break;

                case 2:
                    if (cs.locked) {
                        return true;
                    }

                    break;
            }
        }

        // Without sourceInfo the answer is false; with an empty source name also false. Example:
        // flag set only under ("news", "home") is found here for a track keyed "News" from source
        // "Home".
        if (channel.sourceInfo != null) {
            if (TextUtils.isEmpty(channel.sourceInfo.name)) {
                return false;
            }

            ck.playlistName = channel.sourceInfo.name.toLowerCase();
            cs = channels.get(ck);  // channel + groupTitle

            if (cs != null) {
                switch (flag) {
                    case 1:
                        return cs.favorite;

                    case 2:
                        return cs.locked;
                }
            }
        }

        return false;
    }


    // flag: 1 = locked, 2 = hidden
    private static boolean hasGroupFlag(Track channel, int flag) {
        if (channel == null) {
            return false;
        }

        // Group identity comes from key when flagged is true and from path otherwise; an empty
        // chosen string means no group and false.
        if (TextUtils.isEmpty(channel.key) && channel.flagged) {
            return false;
        }

        if (TextUtils.isEmpty(channel.path) && !channel.flagged) {
            return false;
        }

        GroupSettings gs = groups.get(channel.flagged ? channel.key : channel.path);

        if (gs == null) {
            return false;
        }

        switch (flag) {
            case 1:
                return gs.locked;

            case 2:
                return gs.hidden;
        }

        return false;
    }


    /**
     * True when every field is at its default; the setters use this to drop entries instead of
     * storing no-op settings.
     */
    private static boolean isEmptySettings(ChannelSettings cs) {
        return !cs.locked && !cs.favorite && TextUtils.isEmpty(cs.groupTitle) && cs.epgShift == 0;
    }


    private static boolean isDefaultGroup(GroupSettings gs) {
        return !gs.locked && !gs.hidden;
    }


    /**
     * Uses the same key choice as hasGroupFlag. A new entry is created only when turning a flag
     * on, and an entry with both flags off is removed, so the map holds only groups that have at
     * least one flag.
     */
    private static void setGroupFlag(Track channel, boolean value, int flag) {
        if (channel == null) {
            return;
        }

        if (TextUtils.isEmpty(channel.key) && channel.flagged) {
            return;
        }

        if (TextUtils.isEmpty(channel.path) && !channel.flagged) {
            return;
        }

        String key = channel.flagged ? channel.key : channel.path;
        GroupSettings gs = groups.get(key);

        if (gs == null) {
            // Clearing a flag on a group with no entry is already the default state, so nothing is
            // stored.
            if (!value) {   //  default
                return;
            }

            gs = new GroupSettings();
            applyGroupFlag(gs, true, flag);

            groups.put(key, gs);

            return;
        }

        applyGroupFlag(gs, value, flag);

        if (isDefaultGroup(gs)) {
            groups.remove(key);
        }
    }


    // flag: 1 = locked, 2 = hidden
    private static void applyGroupFlag(GroupSettings gs, boolean value, int flag) {
        switch (flag) {
            case 1:
                gs.locked = value;
                return;

            case 2:
                gs.hidden = value;
                return;
        }
    }


    // flag: 1 = favorite, 2 = locked
    private static void applySettingFlag(ChannelSettings cs, boolean value, int flag) {
        switch (flag) {
            case 1:
                cs.favorite = value;
                return;

            case 2:
                cs.locked = value;
                return;
        }
    }


    /**
     * Without a usable source name the flag is written to the channel-only entry. With one, the
     * flag is written to the playlist-scoped entry, and clearing also clears the channel-only
     * entry so hasFlag cannot still find it there.
     */
    private static void applyChannelFlag(Track channel, boolean value, int flag) {
        if (channel == null) {
            return;
        }

        if (TextUtils.isEmpty(channel.key)) {
            return;
        }

        ChannelKey ck = new ChannelKey();
        ck.channelName = channel.key.toLowerCase();
        ChannelSettings cs = channels.get(ck);

        if (channel.sourceInfo != null && !TextUtils.isEmpty(channel.sourceInfo.name)) {
            // Example: clearing favorite for "News" from source "Home" turns it off under ("news",
            // null) if present, removing that entry when nothing else is set.
            if (cs != null && !value) { // clear the value on the channel-only entry too
                applySettingFlag(cs, false, flag);

                if (isEmptySettings(cs)) {
                    channels.remove(ck);
                }
            }

            // The same ChannelKey object is reused, so from here ck names the playlist-scoped
            // entry that gets updated below.
            ck.playlistName = channel.sourceInfo.name.toLowerCase();
            cs = channels.get(ck);
        }

        // A new entry that would be all defaults (such as clearing a flag that was never set) is
        // not added.
        if (cs == null) {
            cs = new ChannelSettings();
            applySettingFlag(cs, value, flag);

            if (isEmptySettings(cs)) {
                return;
            }
        } else {
            applySettingFlag(cs, value, flag);

            if (isEmptySettings(cs)) {
                channels.remove(ck);

                return;
            }
        }

        // Reached only when the settings still carry a non-default value; a new entry is inserted,
        // and an existing one is put back under the same key.
        channels.put(ck, cs);
    }


    public static void setGroupLocked(Track channel, boolean value) {
        setGroupFlag(channel, value, 1);
    }


    public static void setGroupHidden(Track channel, boolean value) {
        setGroupFlag(channel, value, 2);
    }


    public static void setChannelLocked(Track channel, boolean value) {
        applyChannelFlag(channel, value, 2);
    }


    public static void setChannelFavorite(Track channel, boolean value) {
        applyChannelFlag(channel, value, 1);
    }


    /**
     * Returns the channel-only title if set, else the playlist-scoped title, else null; an empty
     * stored title is treated as absent at both levels.
     */
    public static String getGroupTitle(Track channel) {
        if (channel == null) {
            return null;
        }

        if (TextUtils.isEmpty(channel.key)) {
            return null;
        }

        ChannelKey ck = new ChannelKey();
        ck.channelName = channel.key.toLowerCase();

        ChannelSettings cs = channels.get(ck);  // channel only

        if (cs != null && !TextUtils.isEmpty(cs.groupTitle)) {
            return cs.groupTitle;
        }

        if (channel.sourceInfo != null) {
            if (TextUtils.isEmpty(channel.sourceInfo.name)) {
                return null;
            }

            ck.playlistName = channel.sourceInfo.name.toLowerCase();
            cs = channels.get(ck);  // channel + source group title

            if (cs != null && !TextUtils.isEmpty(cs.groupTitle)) {
                return cs.groupTitle;
            }
        }

        return null;
    }


    /**
     * Returns null when there are no channel entries at all, but an empty list when entries exist
     * and none is a favorite.
     */
    public static ArrayList<FavoriteChannel> getFavoriteChannels() {
        if (channels.size() <= 0) {
            return null;
        }

        // Iterates over an array copy of the entries rather than the live entry set.
        Map.Entry[] mes = channels.entrySet().toArray(new Map.Entry[channels.size()]);
        ArrayList<FavoriteChannel> favs = new ArrayList<FavoriteChannel>();

        for (Map.Entry me : mes) {
            ChannelSettings cs = (ChannelSettings) me.getValue();

            if (cs != null && cs.favorite) {
                ChannelKey ck = (ChannelKey) me.getKey();

                if (ck != null) {
                    // Names are passed on as stored in the key: lowercased for entries made by the
                    // setters, as written in the file for loaded ones, and playlistName null for
                    // channel-only entries.
                    FavoriteChannel cd = new FavoriteChannel(ck.channelName);

                    cd.playlistName = ck.playlistName;

                    favs.add(cd);
                }
            }
        }

        return favs;
    }


    /**
     * Same precedence as getGroupTitle: a non-zero channel-only shift wins, then a non-zero
     * playlist-scoped shift, otherwise 0.
     */
    public static int getEpgShift(Track channel) {
        if (channel == null) {
            return 0;
        }

        if (TextUtils.isEmpty(channel.key)) {
            return 0;
        }

        ChannelKey ck = new ChannelKey();
        ck.channelName = channel.key.toLowerCase();

        ChannelSettings cs = channels.get(ck);

        if (cs != null && cs.epgShift != 0) {
            return cs.epgShift;
        }

        if (channel.sourceInfo != null) {
            if (TextUtils.isEmpty(channel.sourceInfo.name)) {
                return 0;
            }

            ck.playlistName = channel.sourceInfo.name.toLowerCase();
            cs = channels.get(ck);

            if (cs != null && cs.epgShift != 0) {
                return cs.epgShift;
            }
        }

        return 0;
    }


    /**
     * Follows the same two-key scheme as applyChannelFlag, with an empty or null value meaning
     * clear; clearing also empties the channel-only title, and a title set for a track with a
     * source name is stored only under the playlist-scoped key.
     */
    public static void setChannelGroupTitle(Track channel, String value) {
        if (channel == null) {
            return;
        }

        if (TextUtils.isEmpty(channel.key)) {
            return;
        }

        ChannelKey ck = new ChannelKey();
        ck.channelName = channel.key.toLowerCase();
        ChannelSettings cs = channels.get(ck);

        if (channel.sourceInfo != null && !TextUtils.isEmpty(channel.sourceInfo.name)) {
            // The empty value is stored as-is, which isEmptySettings treats the same as null.
            if (cs != null && TextUtils.isEmpty(value)) { // clear the value on the channel-only entry too
                cs.groupTitle = value;

                if (isEmptySettings(cs)) {
                    channels.remove(ck);
                }
            }

            ck.playlistName = channel.sourceInfo.name.toLowerCase();
            cs = channels.get(ck);
        }

        if (cs == null) {
            cs = new ChannelSettings();
            cs.groupTitle = value;

            if (isEmptySettings(cs)) {
                return;
            }
        } else {
            cs.groupTitle = value;

            if (isEmptySettings(cs)) {
                channels.remove(ck);
                return;
            }
        }

        channels.put(ck, cs);
    }


    /**
     * Same two-key scheme with 0 meaning clear: a zero value also resets the channel-only shift,
     * and an entry left all default is removed rather than saved.
     */
    public static void setChannelEpgShift(Track channel, int value) {
        if (channel == null) {
            return;
        }

        if (TextUtils.isEmpty(channel.key)) {
            return;
        }

        ChannelKey ck = new ChannelKey();
        ck.channelName = channel.key.toLowerCase();
        ChannelSettings cs = channels.get(ck);

        if (channel.sourceInfo != null && !TextUtils.isEmpty(channel.sourceInfo.name)) {
            if (cs != null && value == 0) { // clear the value on the channel-only entry too
                cs.epgShift = value;

                if (isEmptySettings(cs)) {
                    channels.remove(ck);
                }
            }

            ck.playlistName = channel.sourceInfo.name.toLowerCase();
            cs = channels.get(ck);
        }

        if (cs == null) {
            cs = new ChannelSettings();
            cs.epgShift = value;

            if (isEmptySettings(cs)) {
                return;
            }
        } else {
            cs.epgShift = value;

            if (isEmptySettings(cs)) {
                channels.remove(ck);
                return;
            }
        }

        channels.put(ck, cs);
    }
}
