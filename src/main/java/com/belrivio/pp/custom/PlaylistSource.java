package com.belrivio.pp.custom;

import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Describes one playlist source; format 1 uses .m3u, 3 .xspf, others .json file names.
 */
public class PlaylistSource
{
    private int sourceType = 0;
    public long timestamp = -1;
    public int index = 0;
    public String name = null, fileBase = null, url = null, label = null;
    public int format = 1;
    public boolean isLocal = false, visible = true, enabled = true;
    public String serverUrl = null, username = null, password = null, outputFormat = null;
    public boolean locked = false, autoUpdate = true;

    public PlaylistSource() {}

    /**
     * Expects url of the form server/get.php?username=U&password=P[&output=T]; username must be
     * followed by '&', and password must come after it. Fields are assigned only once server, user
     * and password are all non-empty.
     */
    private boolean parseXtreamUrl() //assumes URL has useful non-null content
    { //get serverUrl, username, password, and output type from URL
        if (isLocal || ((format != 1) && (format != 2)))
            return false;
        int index = url.indexOf("/get.php?"); //first part: server URL
        if (index <= 0)
            return false; //there should be something in front of get.php
        String val = url.substring(0, index);
        if (TextUtils.isEmpty(val))
            return false;
        String serverValue = val;
        index += "/get.php?".length(); //second part: query
        int index2, index3;
        final String QLURI_USER = "username=";
        final String QLURI_PASS = "password=";
        if (url.length() - 1 < index)
            return false;
        index = url.indexOf(QLURI_USER, index);
        if (index > 0)
        {
            index += QLURI_USER.length();
            if (url.length() - 1 < index)
                return false;
            index2 = url.indexOf("&", index);
            if (index2 < 0)
                return false;
            val = url.substring(index, index2);
        } //if (index > 0)
        else
            return false;
        if (TextUtils.isEmpty(val))
            return false;
        String userValue = val; //first query qluri: username
        if (url.length() - 1 < (index2 + 1))
            return false;
        index2 = url.indexOf(QLURI_PASS, index2 + 1);
        if (index2 > 0)
        {
            index2 += QLURI_PASS.length();
            if (url.length() - 1 < index2)
                return false;
            index3 = url.indexOf("&", index2);
            if (index3 < 0)
                val = url.substring(index2);
            else
                val = url.substring(index2, index3);
        } //if (index > 0)
        else
            return false;
        if (TextUtils.isEmpty(val))
            return false;
        String passValue = val; //second query qluri: password
        serverUrl = serverValue;
        username = userValue;
        password = passValue;
        final String QLURI_OUTPUT = "output=";
        // Output is searched from the start of the URL, so it may appear anywhere; a '|' ends it
        // only when no '&' follows.
        index2 = url.indexOf(QLURI_OUTPUT); //optional output type, searched from the start of the URL
        if (index2 > 0)
        {
            index2 += QLURI_OUTPUT.length();
            if (url.length() - 1 >= index2)
            {
                index3 = url.indexOf("&", index2);
                if (index3 < 0)
                    index3 = url.indexOf("|", index2); //or a pipe ends the output type
                if (index3 < 0)
                    val = url.substring(index2);
                else
                    val = url.substring(index2, index3);
                if (!TextUtils.isEmpty(val))
                    outputFormat = val.trim().toLowerCase();
            }
        } //if (index2 > 0)
        return true;
    } //private boolean parseXtreamUrl()

    /**
     * Cached after first call: 1 for plain playlists, 2 for Xtream-style URLs. Changing url
     * afterwards does not recompute it.
     */
    public int getSourceType()
    {
        if (sourceType != 0)
            return sourceType;
        if (TextUtils.isEmpty(url) || !parseXtreamUrl())
            sourceType = 1;
        else
            sourceType = 2;
        return sourceType;
    }

    public String getFileName(boolean createIfNeeded)
    {
        return getFileName(createIfNeeded, 0);
    }

    public String getFileName(boolean createIfNeeded, int which)
    {
        StringBuilder sb = new StringBuilder();
        switch (which)
        {
            case 1:
                sb.append("xc_auth.");
                break;
            case 2:
                sb.append("xc_live_categories.");
                break;
            case 3:
                sb.append("xc_live_streams.");
                break;
            default:
                break; //no prefix
        }
        sb.append(fileBase);
        // With createIfNeeded the name always ends in ".m3u" whatever the format.
        return sb.append(createIfNeeded || (format == 1) ?
                         ".m3u" :
                         ((format == 3) ?
                          ".xspf" :
                          ".json")).toString();
    } //public String getFileName(boolean createIfNeeded)

    public static String getDisplayName(PlaylistSource ps)
    {
        if (ps == null)
            return null;
        // A source without a URL has no display name even if named.
        if (TextUtils.isEmpty(ps.url))
            return null;
        if (TextUtils.isEmpty(ps.name))
            return ps.url;
        else
            return ps.name;
    }

    //which: 1 all, 2 remote, 3 local, 10 Xtream-style sources
    public static int countChannels(ArrayList<PlaylistSource> sources, int which)
    {
        int count = 0;
        if (sources == null)
            return 0;
        if (sources.size() == 0)
            return 0;
        if (which == 1)
            return sources.size();
        for (PlaylistSource ps : sources)
            if (((which == 2) && !ps.isLocal) ||
                ((which == 3) && ps.isLocal) ||
                ((which == 10) && (ps.getSourceType() == 2)))
            {
                ++count;
            }
        return count;
    } //public static int countChannels(ArrayList<PlaylistSource> sources, int which)

    /**
     * Compares the fields the playlist table stores (row id, slot, name, url, format, VOD and
     * checked flags), so an edited copy equals the stored source when nothing was changed.
     */
    @Override
    public boolean equals(Object o)
    {
        if (!(o instanceof PlaylistSource))
            return false;
        PlaylistSource ps = (PlaylistSource) o;
        return (timestamp == ps.timestamp) && (index == ps.index) && TextUtils.equals(name, ps.name) &&
               TextUtils.equals(url, ps.url) && (format == ps.format) && (isLocal == ps.isLocal) &&
               (visible == ps.visible);
    }
} //public class PlaylistSource
