/*
 * Reads a stored M3U playlist line by line and turns each #EXTINF entry, together with the stream
 * URL that follows it, into a Track appended to the caller's list. loadPlaylist opens the source's
 * file and hands the stream to parseStream. parseStream keeps running state across lines: the
 * header shift, the logo base, the default catch-up, the current #EXTGRP and #EXTCTRL values, the
 * last group title and the pending track. Attribute values are pulled from each line with
 * precompiled patterns, trying a quoted form before a bare one. The header's url-tvg value is
 * stored on the instance, so getEpgUrls reflects only the most recent parse.
 */
package com.belrivio.pp.custom;

import android.text.TextUtils;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.catchup.CatchupMode;
import com.belrivio.pp.util.IoUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.regex.Pattern;

public class PlaylistParser
{
    /**
     * Most attributes have two patterns. The quoted form takes everything between the quotes, and
     * the bare form stops at a quote, whitespace or comma. Callers try the quoted one first.
     */
    private Pattern tvgUrlQuotedPattern = null, tvgUrlPattern = null;
    private Pattern logosUrlQuotedPattern = null, logosUrlPattern = null;
    private Pattern groupTitleQuotedPattern = null, groupTitlePattern = null;
    private Pattern tvgIdQuotedPattern = null, tvgIdPattern = null;
    private Pattern tvgNameQuotedPattern = null, tvgNamePattern = null;
    /**
     * Quotes are optional around a signed integer, so one pattern accepts both tvg-shift=2 and
     * tvg-shift="-1".
     */
    private Pattern tvgShiftPattern = null;
    private Pattern tvgLogoQuotedPattern = null, tvgLogoPattern = null;
    private Pattern radioPattern = null;
    private Pattern descriptionPattern = null;
    private Pattern userAgentQuotedPattern = null, userAgentPattern = null;
    private Pattern xForwardedForQuotedPattern = null, xForwardedForPattern = null;
    private Pattern catchupQuotedPattern = null, catchupPattern = null;
    private Pattern catchupSourceQuotedPattern = null, catchupSourcePattern = null;
    /**
     * Same optional-quote idea as tvg-shift, but without a sign, since a day count cannot be
     * negative.
     */
    private Pattern catchupDaysPattern = null;
    /**
     * Kept as a regex string rather than a compiled Pattern because it is passed to
     * String.replaceAll.
     */
    private String colorTagRegex = null;
    /**
     * Set only from the #EXTM3U header line and reset at the start of every parse; read later by
     * getEpgUrls.
     */
    private String epgUrl = null;

    /**
     * Compiles every pattern once, all case-insensitive, so one parser instance can be reused for
     * many playlists.
     */
    public PlaylistParser()
    {
        tvgUrlQuotedPattern = Pattern.compile("url-tvg\\s*=\\s*\".*?\"",
                                              Pattern.CASE_INSENSITIVE);
        tvgUrlPattern = Pattern.compile("url-tvg\\s*=\\s*[^\"\\s,]+",
                                        Pattern.CASE_INSENSITIVE);
        logosUrlQuotedPattern = Pattern.compile("url-logos\\s*=\\s*\".*?\"",
                                                Pattern.CASE_INSENSITIVE);
        logosUrlPattern = Pattern.compile("url-logos\\s*=\\s*[^\"\\s,]+",
                                          Pattern.CASE_INSENSITIVE);
        groupTitleQuotedPattern = Pattern.compile("group-title\\s*=\\s*\".*?\"",
                                           Pattern.CASE_INSENSITIVE);
        groupTitlePattern = Pattern.compile("group-title\\s*=\\s*[^\"\\s,]+",
                                            Pattern.CASE_INSENSITIVE);
        tvgIdQuotedPattern = Pattern.compile("tvg-id\\s*=\\s*\".*?\"",
                                             Pattern.CASE_INSENSITIVE);
        tvgIdPattern = Pattern.compile("tvg-id\\s*=\\s*[^\"\\s,]+",
                                       Pattern.CASE_INSENSITIVE);
        tvgNameQuotedPattern = Pattern.compile("tvg-name\\s*=\\s*\".*?\"",
                                               Pattern.CASE_INSENSITIVE);
        tvgNamePattern = Pattern.compile("tvg-name\\s*=\\s*[^\"\\s,]+",
                                         Pattern.CASE_INSENSITIVE);
        tvgShiftPattern = Pattern.compile("tvg-shift\\s*=\\s*\"?\\s*[+-]?\\d+\\s*\"?",
                                          Pattern.CASE_INSENSITIVE);
        tvgLogoQuotedPattern = Pattern.compile("tvg-logo\\s*=\\s*\".*?\"",
                                               Pattern.CASE_INSENSITIVE);
        tvgLogoPattern = Pattern.compile("tvg-logo\\s*=\\s*[^\"\\s,]+",
                                         Pattern.CASE_INSENSITIVE);
        radioPattern = Pattern.compile("radio\\s*=\\s*\"?.+?[\"\\s,]",
                                       Pattern.CASE_INSENSITIVE);
        descriptionPattern = Pattern.compile("description\\s*=\\s*\".*?\"",
                                             Pattern.CASE_INSENSITIVE);
        userAgentQuotedPattern = Pattern.compile("user-agent\\s*=\\s*\".*?\"",
                                                 Pattern.CASE_INSENSITIVE);
        userAgentPattern = Pattern.compile("user-agent\\s*=\\s*[^\"\\s,]+",
                                           Pattern.CASE_INSENSITIVE);
        xForwardedForQuotedPattern = Pattern.compile("x-forwarded-for\\s*=\\s*\".*?\"",
                                                     Pattern.CASE_INSENSITIVE);
        xForwardedForPattern = Pattern.compile("x-forwarded-for\\s*=\\s*[^\"\\s,]+",
                                               Pattern.CASE_INSENSITIVE);
        catchupQuotedPattern = Pattern.compile("catchup\\s*=\\s*\".*?\"",
                                               Pattern.CASE_INSENSITIVE);
        catchupPattern = Pattern.compile("catchup\\s*=\\s*[^\"\\s,]+",
                                         Pattern.CASE_INSENSITIVE);
        catchupSourceQuotedPattern = Pattern.compile("catchup-source\\s*=\\s*\".*?\"",
                                                     Pattern.CASE_INSENSITIVE);
        catchupSourcePattern = Pattern.compile("catchup-source\\s*=\\s*[^\"\\s,]+",
                                               Pattern.CASE_INSENSITIVE);
        catchupDaysPattern = Pattern.compile("catchup-days\\s*=\\s*\"?\\s*\\d+\\s*\"?",
                                             Pattern.CASE_INSENSITIVE);
        // Matches both opening and closing color tags with any content inside the brackets, e.g.
        // "[COLOR red]News[/COLOR]" is reduced to "News".
        colorTagRegex = "(?i)" + Pattern.quote("[") + "/?" +
                        Pattern.quote("color") + ".*?" +
                        Pattern.quote("]");
    }

    /**
     * Returns -3 for a null stream or list, -2 on a read error, and 0 otherwise; tracks added
     * before an error stay in the list. Once past the argument checks, the stream is closed and
     * 100 percent progress is reported whatever the outcome.
     */
    private int parseStream(FileInputStream fis, PlaylistSource ps, ArrayList<Track> entries,
                            boolean ignoreLogos, PlaylistUpdater updater)
    {
        if (fis == null)
            return -3;
        if (entries == null)
            return -3;

        BufferedReader reader = null;
        long fileSize = 0;
        CatchupMode globalCatchup = null;
        int timeOffset = 0;
        String logosBaseUrl = null;
        // True until the first #EXTM3U, #EXTGRP, #EXTCTRL or #EXTINF line, so a header is honoured
        // only before any entry; blank, comment and URL lines leave it set.
        boolean needHeaderCheck = true;
        // Track built from the latest #EXTINF line; it reaches entries only once a recognised
        // stream URL follows, and null means nothing is pending.
        Track lastTrack = null;
        String lastGroupTitle = null;
        // True when the pending track's group was copied from lastGroupTitle rather than given on
        // its own line, which lets a later #EXTGRP replace it.
        boolean groupInherited = false;
        // Reset here so a playlist without a header does not keep the EPG URL of the previous
        // parse.
        epgUrl = null;

        try
        {
            reader = new BufferedReader(new InputStreamReader(fis, "UTF8"));
            try { fileSize = fis.getChannel().size(); } //file size for progress reporting
            catch (Exception e) {}

            // extgrpValue and ctrlValue persist across lines until a URL line consumes them.
            String line, trimmedLine, extgrpValue = null, ctrlValue = null;
            String title;
            IoUtils.reportProgress(0, true, updater);

            int sep;
            // A catch-up setting in the remote playlist URL wins over one in the header, because
            // the header is parsed for catch-up only while globalCatchup is still null.
            if ((ps != null) && !ps.isLocal && !TextUtils.isEmpty(ps.url) &&
                ((sep = ps.url.indexOf('|')) >= 0))
            {
                //catchup attributes may follow the playlist URL after '|'
                globalCatchup = parseCatchup(ps.url.substring(sep));
            }

            while ((line = reader.readLine()) != null)
            {
                trimmedLine = line.trim();
                // Uses contains rather than a prefix test, so other text before #EXTM3U on the
                // same line still counts as the header.
                if (needHeaderCheck && trimmedLine.contains("#EXTM3U"))
                {
                    epgUrl = IoUtils.extractValue(trimmedLine, tvgUrlQuotedPattern);
                    if (epgUrl == null)
                        epgUrl = IoUtils.extractValue(trimmedLine, tvgUrlPattern);

                    String logosUrl = IoUtils.extractValue(trimmedLine, logosUrlQuotedPattern);
                    if (logosUrl == null)
                        logosUrl = IoUtils.extractValue(trimmedLine, logosUrlPattern);
                    if (logosUrl != null)
                    {
                        if (logosUrl.length() == 0)
                            logosUrl = null;
                        else if (!logosUrl.endsWith("/"))
                            logosUrl = logosUrl + "/";
                    }
                    logosBaseUrl = logosUrl;

                    // If tvg-shift is missing or does not parse, the exception is swallowed and
                    // timeOffset stays 0.
                    try { timeOffset = Integer.parseInt(IoUtils.extractValue(trimmedLine,
                                                                             tvgShiftPattern)); }
                    catch (Exception e) {}

                    if ((ps != null) && !ps.isLocal && (globalCatchup == null))
                        globalCatchup = parseCatchup(trimmedLine);
                    needHeaderCheck = false;
                }
                else if (trimmedLine.indexOf("#EXTGRP:") == 0)
                {
                    // #EXTGRP also fills the group of a pending track that has no own group yet, and
                    // is remembered for following #EXTINF lines until a URL line consumes it.
                    if (trimmedLine.length() > "#EXTGRP:".length())
                    {
                        extgrpValue = trimmedLine.substring("#EXTGRP:".length()).trim();
                        if (extgrpValue.length() == 0)
                            extgrpValue = null;
                        else if (lastTrack != null)
                        {
                            // Overwrites only a group that is missing or merely inherited, so an
                            // explicit group-title on the #EXTINF line wins over a later #EXTGRP.
                            if ((lastTrack.path == null) || groupInherited)
                                lastTrack.path = extgrpValue;
                        }
                    }
                    else
                        extgrpValue = null;
                    needHeaderCheck = false;
                } //if (trimmedLine.indexOf("#EXTGRP:") == 0)
                else if (trimmedLine.indexOf("#EXTCTRL:") == 0)
                {
                    // A bare "#EXTCTRL:" clears any earlier control value instead of keeping it.
                    if (trimmedLine.length() > "#EXTCTRL:".length())
                    {
                        ctrlValue = trimmedLine.substring("#EXTCTRL:".length()).trim();
                        if (ctrlValue.length() == 0)
                            ctrlValue = null;
                    }
                    else
                        ctrlValue = null;
                    needHeaderCheck = false;
                } //if (trimmedLine.indexOf("#EXTCTRL:") == 0)
                else if (trimmedLine.indexOf("#EXTINF:") == 0)
                {
                    int commaPos = trimmedLine.lastIndexOf(",");
                    if (commaPos == -1)
                        commaPos = trimmedLine.indexOf(" ");
                    // The title is the text after the last comma, or after the first space when
                    // there is no comma; e.g. "#EXTINF:-1 tvg-id=\"a\",News HD" gives "News HD".
                    // With neither separator, or with the separator as the final character, there
                    // is no title, so the line is skipped and any pending track is dropped.
                    if ((commaPos == -1) || (commaPos >= (trimmedLine.length() - 1)))
                    {
                        needHeaderCheck = false;
                        lastTrack = null;
                        continue;
                    }
                    Track tmpTrack = new Track();
                    title = trimmedLine.substring(commaPos + 1).replaceAll(colorTagRegex, "").trim();
                    tmpTrack.key = title;
                    // The tvg-id value is stored in thumbnail and the tvg-name value in mimeType.
                    tmpTrack.thumbnail = IoUtils.extractValue(trimmedLine, tvgIdQuotedPattern);
                    if (tmpTrack.thumbnail == null)
                        tmpTrack.thumbnail = IoUtils.extractValue(trimmedLine, tvgIdPattern);
                    tmpTrack.mimeType = IoUtils.extractValue(trimmedLine, tvgNameQuotedPattern);
                    if (tmpTrack.mimeType == null)
                        tmpTrack.mimeType = IoUtils.extractValue(trimmedLine, tvgNamePattern);
                    // Without tvg-name the title is used. Either way spaces become underscores and
                    // the result is upper-cased, e.g. "News HD" becomes "NEWS_HD".
                    if (tmpTrack.mimeType == null)
                        tmpTrack.mimeType = title;
                    tmpTrack.mimeType = (tmpTrack.mimeType != null) ?
                                 tmpTrack.mimeType.replace(' ', '_').toUpperCase() : null;
                    tmpTrack.label = IoUtils.extractValue(trimmedLine, tvgLogoQuotedPattern);
                    if (tmpTrack.label == null)
                        tmpTrack.label = IoUtils.extractValue(trimmedLine, tvgLogoPattern);
                    // With ignoreLogos set, label keeps the raw tvg-logo value or null. Otherwise
                    // every track gets a label, falling back to the title plus ".png".
                    if (!ignoreLogos)
                    {
                        if (tmpTrack.label == null)
                            tmpTrack.label = title + ".png";
                        else
                        {
                            String tmpLogo = tmpTrack.label.toLowerCase();
                            // The extension check runs on a lower-cased copy, so "news.JPG" is
                            // kept as is while "news" becomes "news.png".
                            if (!tmpLogo.endsWith(".png") &&
                                !tmpLogo.endsWith(".jpeg") &&
                                !tmpLogo.endsWith(".jpg") &&
                                !tmpLogo.endsWith(".gif") &&
                                !tmpLogo.endsWith(".bmp"))
                            {
                                tmpTrack.label = tmpTrack.label + ".png";
                            }
                            if (tmpTrack.label.contains("/"))
                            {
                                if (!tmpTrack.label.endsWith("/"))
                                {
                                    tmpTrack.checksum = tmpTrack.label;
                                    tmpTrack.label = tmpTrack.checksum.substring(tmpTrack.checksum.lastIndexOf(
                                                                                   '/') + 1);
                                }
                            }
                            else if (logosBaseUrl != null)
                                tmpTrack.checksum = logosBaseUrl + tmpTrack.label;
                        }
                    }
                    int localOffset = 0;
                    try { localOffset = Integer.parseInt(IoUtils.extractValue(trimmedLine,
                                                                              tvgShiftPattern)); }
                    catch (Exception e) {}
                    // A channel shift of 0 falls back to the header shift, so with a header value
                    // of 2, a channel with 0 or no shift gets 2 while a channel with -1 keeps -1.
                    if (localOffset == 0)
                        tmpTrack.count = timeOffset;
                    else
                        tmpTrack.count = localOffset;
                    // Group precedence is group-title on the line, then the current #EXTGRP, then
                    // the previous track's group. Only an own or #EXTGRP group updates
                    // lastGroupTitle.
                    tmpTrack.path = IoUtils.extractValue(trimmedLine, groupTitleQuotedPattern);
                    if (tmpTrack.path == null)
                        tmpTrack.path = IoUtils.extractValue(trimmedLine, groupTitlePattern);
                    if ((tmpTrack.path == null) && (extgrpValue != null))
                        tmpTrack.path = extgrpValue;
                    groupInherited = (tmpTrack.path == null);
                    if (tmpTrack.path == null)
                        tmpTrack.path = lastGroupTitle;
                    else
                        lastGroupTitle = tmpTrack.path;
                    // cached is set only when the extracted radio value equals true or yes,
                    // ignoring case.
                    String radio = IoUtils.extractValue(trimmedLine, radioPattern);
                    tmpTrack.cached = ((radio != null) && (radio.equalsIgnoreCase("true") ||
                                                      radio.equalsIgnoreCase("yes")));
                    // Local sources take the description attribute into host. Remote sources take
                    // a per-channel catch-up setting, or else the playlist-wide one. With ps null,
                    // neither is set.
                    if (ps != null)
                    {
                        if (ps.isLocal)
                            tmpTrack.host = IoUtils.extractValue(trimmedLine, descriptionPattern);
                        else
                        {
                            tmpTrack.schedule = parseCatchup(trimmedLine);
                            if (tmpTrack.schedule == null)
                                tmpTrack.schedule = globalCatchup;
                        }
                    }
                    lastTrack = tmpTrack;
                    needHeaderCheck = false;
                } //if (trimmedLine.indexOf("#EXTINF:") == 0)
                else
                {
                    // Lines arriving while no track is pending are ignored, such as comments,
                    // blank lines or a second URL after one was consumed.
                    if (lastTrack != null)
                    {
                        String trimmedUpcasedLine = trimmedLine.toUpperCase();
                        // Only these scheme prefixes count as a stream URL. Any other line leaves
                        // the track pending, so it is added only if a matching URL comes later.
                        if ((trimmedUpcasedLine.indexOf("UDP:") == 0) ||
                            (trimmedLine.toUpperCase().indexOf("HTTP:") == 0) ||
                            (trimmedLine.toUpperCase().indexOf("HTTPS:") == 0) ||
                            (trimmedLine.toUpperCase().indexOf("RTP:") == 0) ||
                            (trimmedLine.toUpperCase().indexOf("RTSP:") == 0) ||
                            (trimmedLine.toUpperCase().indexOf("RTMP:") == 0) ||
                            (trimmedLine.toUpperCase().indexOf("RTMPE:") == 0) ||
                            (trimmedLine.toUpperCase().indexOf("MMS:") == 0) ||
                            (trimmedLine.toUpperCase().indexOf("MMSH:") == 0))
                        {
                            lastTrack.title = trimmedLine.trim();
                            if (lastTrack.title.contains("|"))
                            {
                                lastTrack.subtitle = IoUtils.extractValue(trimmedLine,
                                                                   userAgentQuotedPattern);
                                if (lastTrack.subtitle == null)
                                    lastTrack.subtitle = IoUtils.extractValue(trimmedLine, userAgentPattern);
                                lastTrack.description = IoUtils.extractValue(trimmedLine,
                                                                   xForwardedForQuotedPattern);
                                if (lastTrack.description == null)
                                    lastTrack.description = IoUtils.extractValue(trimmedLine,
                                                                       xForwardedForPattern);
                                lastTrack.title = lastTrack.title.substring(0, lastTrack.title.indexOf(
                                                                    "|")).trim();
                            }
                            lastTrack.sourceInfo = ps;
                            // The current #EXTCTRL value applies to this one track, since it is
                            // cleared right after the add.
                            if (ctrlValue != null)
                                lastTrack.token = ctrlValue;
                            entries.add(lastTrack);
                            // Clearing lastTrack stops a second URL line from adding the same
                            // object again. Resetting extgrpValue and ctrlValue keeps them from
                            // leaking into the next entry.
                            lastTrack = null;
                            extgrpValue = null;
                            ctrlValue = null;
                        } //if (trimmedUpcasedLine.indexOf("UDP:") == 0)
                    } //if (lastTrack != null)
                } //else
                // Called after every line, measured against fileSize, which stays 0 if the channel
                // size could not be read.
                IoUtils.reportStreamProgress(fis, fileSize, 100, updater);
            } //while ((line = reader.readLine()) != null)
        } //try
        catch (IOException e)
        {
            // The finally block still closes the stream and reports 100 before this value is
            // returned.
            return -2;
        } //catch (IOException e)
        finally
        {
            try
            {
                // Closing the reader also closes the wrapped stream. fis is closed directly only
                // when the reader was never built, e.g. when the charset name lookup throws.
                if (reader != null)
                    reader.close();
                else if (fis != null)
                    fis.close();
            }
            catch (IOException e) {}
            IoUtils.reportProgress(100, true, updater);
        } //finally

        return 0;
    } //private int parseStream(FileInputStream fis, PlaylistSource ps, ArrayList<Track>

    /**
     * Used both for #EXTM3U and #EXTINF lines and for the '|' suffix of the playlist URL. Returns
     * null when the catchup attribute is missing or empty; otherwise it returns whatever
     * validate() yields.
     */
    private CatchupMode parseCatchup(String headerLine)
    {
        if (headerLine == null)
            return null;
        String value = IoUtils.extractValue(headerLine, catchupQuotedPattern);
        if (value == null)
            value = IoUtils.extractValue(headerLine, catchupPattern);
        if (TextUtils.isEmpty(value))
            return null;
        CatchupMode catchup = new CatchupMode(value);
        // catchup-source is optional, so urlTemplate may stay null here.
        catchup.urlTemplate = IoUtils.extractValue(headerLine, catchupSourceQuotedPattern);
        if (catchup.urlTemplate == null)
            catchup.urlTemplate = IoUtils.extractValue(headerLine, catchupSourcePattern);
        try
        {
            // For example, catchup-days=7 gives 604,800,000 ms. A missing or unparsable value
            // leaves bufferMs as the CatchupMode constructor set it.
            catchup.bufferMs = Integer.parseInt(IoUtils.extractValue(headerLine, catchupDaysPattern)) *
                        24 * 60 * 60 * 1000L; //days to milliseconds
        }
        catch (Exception e) {}
        return catchup.validate();
    } //private CatchupMode parseCatchup(String headerLine)

    /**
     * Opens the source's file through Context.openFileInput and parses it. getFileName(true)
     * always yields the .m3u name. Returns -3 for null arguments, -1 when the file does not exist,
     * and otherwise parseStream's result. Call this before getEpgUrls, which reads the header
     * value stored during the parse.
     */
    public int loadPlaylist(PlaylistSource ps, ArrayList<Track> entries, boolean ignoreLogos,
                            PlaylistUpdater updater)
    {
        if (ps == null)
            return -3;
        if (entries == null)
            return -3;

        FileInputStream fis;
        try
        {
            fis = MainActivity.appContext.openFileInput(ps.getFileName(true));
        }
        catch (FileNotFoundException fnfe)
        {
            return -1;
        }

        return parseStream(fis, ps, entries, ignoreLogos, updater);
    } //public int loadPlaylist(PlaylistSource ps, ArrayList<Track> entries,

    /**
     * Returns null when the header had no url-tvg value. A value without commas is returned as one
     * untrimmed element. Otherwise the value is split on commas, each part trimmed and empty parts
     * dropped, e.g. "a.xml, ,b.xml" gives [a.xml, b.xml].
     */
    public ArrayList<String> getEpgUrls()
    {
        if (TextUtils.isEmpty(epgUrl))
            return null;
        else if ((epgUrl.indexOf(',')) < 0)
        {
            ArrayList<String> epgUrls = new ArrayList<String>(1);
            epgUrls.add(epgUrl);
            return epgUrls;
        }
        else
        {
            ArrayList<String> epgUrls = null;
            String[] epgUrlsArray = epgUrl.split(",");
            for (int i = 0; i < epgUrlsArray.length; i++)
            {
                epgUrlsArray[i] = epgUrlsArray[i].trim();
                if (!TextUtils.isEmpty(epgUrlsArray[i]))
                {
                    // The list is created lazily at the first non-empty part and sized for the
                    // parts still remaining, so a value such as ", ," yields null rather than an
                    // empty list.
                    if (epgUrls == null)
                        epgUrls = new ArrayList<String>(epgUrlsArray.length - i);
                    epgUrls.add(epgUrlsArray[i]);
                }
            }
            return epgUrls;
        }
    } //public ArrayList<String> getEpgUrls()

} //public class PlaylistParser
