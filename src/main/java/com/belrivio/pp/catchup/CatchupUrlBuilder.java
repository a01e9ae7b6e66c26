/*
 * Turns a live channel track into a catch-up request for a past start time. It writes a rewritten
 * stream URL into track.tag and sets startOffset and endOffset. applyCatchup is the entry point.
 * It takes a given stream type or, for 0, asks detectStreamType, which prefers the schedule's
 * modeId and otherwise matches host names in the title (used as the channel URL) or in the source
 * URL. Each type either uses the schedule's own builder or one of three private builders that
 * splice time values into the URL. A builder returns null on input it cannot parse, and
 * applyCatchup turns that into false.
 */
package com.belrivio.pp.catchup;

import android.text.TextUtils;

import com.belrivio.pp.custom.Track;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CatchupUrlBuilder {

  /**
   * Host names whose appearance in the title selects type 100.
   */
  private final static String[] knownIptvDomains = {
      "edem.tv",
      "iptvbot.biz",
      "iptvbot.net",
      "iptvbot.ru",
      "iptvspy.me",
      "iptvspy.net",
      "iptvspy.ru",
      "iptvzone.me",
      "iptvzone.net",
      "iptvzone.ru",
      "ottclub.mobi",
      "ottclub.ru",
      "ottv.biz",
      "ottv.info",
  };

  // Type codes: 0 none, 1-5 as in CatchupMode, 100 utc query, 101 timeshift query
  public static int detectStreamType(Track track) {
    if(track == null || track.flagged)
      return 0;

    if(TextUtils.isEmpty(track.title))
      return 0;

    // A schedule's modeId wins over any host match, even when that modeId is 0.
    if(track.schedule != null)
      return track.schedule.modeId;

    String lowerCase = track.title.toLowerCase();
    for(String domain : knownIptvDomains) {
      // indexOf > 0 rather than >= 0, so a match at the very start of the title is ignored.
      if(lowerCase.indexOf(domain) > 0)
        return 100;
    }

    if(lowerCase.indexOf("ott.watch") > 0)
      return 101;

    if(lowerCase.indexOf("spacetv.in") > 0)
      return 101;

    // The source URL is checked only after every title match fails; the first substring test that
    // matches decides between 100 and 101.
    if(track.sourceInfo != null && track.sourceInfo.url != null) {
      String channelUrl = track.sourceInfo.url.toLowerCase();
      if(channelUrl.contains("edem"))
        return 100;
      else if(channelUrl.contains("ottclub"))
        return 101;
    }

    // Tested after the source URL, so a source match takes precedence over this one.
    if(lowerCase.indexOf("ottg.tv") > 0)
      return 5;

    return 0;
  }

  private static String buildCatchupM3u8Url(String channelTlr, long start, long end) {
    long durationMs = end - start;
    if(durationMs <= 0)
      return null;

    long startSec = start / 1000;
    int idxInsertAt = channelTlr.indexOf(".m3u8");
    // <= 0 also rejects a URL that begins with .m3u8; only the first occurrence is used as the
    // insertion point.
    if(idxInsertAt <= 0)
      return null;

    int durationSec = (int) Math.ceil((double) durationMs / 1000);
    if(durationSec <= 0)
      return null;

    // Example: "ch/index.m3u8" with start 10,000 and end 3,610,500 gives durationMs 3,600,500,
    // startSec 10 and durationSec 3601 (rounded up), so the result is "ch/index-10-3601.m3u8".
    String url = channelTlr.substring(0, idxInsertAt) +
        "-" + startSec +
        "-" + durationSec +
        channelTlr.substring(idxInsertAt);
    return url;
  }

  private static String buildTimeshiftUrl(String channelUrl, long start, long end, Track track) {
    long durationMs = end - start;
    if(durationMs <= 0)
      return null;

    int plainWatchUrlIdx = 0;
    int idxLive = channelUrl.indexOf("/live/");
    if(idxLive > 0)
      plainWatchUrlIdx = 1;
    else {
      int idx3Slash = channelUrl.indexOf("://");
      if(idx3Slash <= 0)
        return null;
      if(channelUrl.length() <= (idx3Slash + 4))
        return null;
      // The search starts one character into the host, past the slashes of ://, so it finds the
      // first path slash.
      idxLive = channelUrl.indexOf("/", idx3Slash + 4);
      plainWatchUrlIdx = 2;
      if(idxLive <= 0)
        return null;
    }
    String tlr = channelUrl.substring(0, idxLive) + "/streaming/timeshift.php?username=";
    if(channelUrl.length() <= (idxLive + 1))
      return null;

    int idx = idxLive;
    if(plainWatchUrlIdx == 1) {
      // Moves from the slash before "live" to the one after it, so the username is the next
      // segment.
      idx = channelUrl.indexOf("/", idxLive + 1);
      if(idx < 0 || channelUrl.length() <= idx + 1)
        return null;
    }

    int usernameEndIdx = channelUrl.indexOf("/", idx + 1);
    if(usernameEndIdx < 0)
      return null;
    tlr += channelUrl.substring(idx + 1, usernameEndIdx) + "&password=";
    if(channelUrl.length() <= usernameEndIdx + 1)
      return null;
    int passwordEndIdx = channelUrl.indexOf("/", usernameEndIdx + 1);
    if(passwordEndIdx < 0)
      return null;
    tlr += channelUrl.substring(usernameEndIdx + 1, passwordEndIdx) + "&stream=";
    if(channelUrl.length() <= passwordEndIdx + 1)
      return null;
    if(plainWatchUrlIdx == 1) {
      int streamIdIdx = channelUrl.indexOf(".", passwordEndIdx + 1);
      if(streamIdIdx < 0)
        return null;
      tlr += channelUrl.substring(passwordEndIdx + 1, streamIdIdx) + "&start=";
    } else {
      tlr += channelUrl.substring(passwordEndIdx + 1) + "&start=";
    }

    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US);
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));

    // Partial minutes round up: 90,001 ms gives 2.
    int durationMin = (int) Math.ceil((double) durationMs/(1000*60));
    if(durationMin <= 0)
      return null;

    int tsAdj = 0;
    // urlTemplate is read here as a whole-hour shift for the start time. Values beyond ±24 or
    // non-numeric text leave the shift at 0. Example: "3" adds 10,800,000 ms.
    if(track != null && track.schedule != null && !TextUtils.isEmpty(track.schedule.urlTemplate)) {
      try {
        int v = Integer.parseInt(track.schedule.urlTemplate);
        if (v > 24) v = 0; else
        if (v < -24) v = 0;
        tsAdj = v * (60 * 60 * 1000);
      } catch (Exception ignored) {}
    }
    // Example: prefix/live/u/p/7.ts with a 60-minute window gives
    // prefix/streaming/timeshift.php?username=u&password=p&stream=7&start= followed by the UTC
    // time and &duration=60.
    tlr += formatter.format(new Date(start + tsAdj))
         + "&duration="
         + durationMin;
    return tlr;
  }

  private static String buildTimestampUrl(String channelUrl, long start, long currentTime, Track track) {
    if(track == null || track.schedule == null)
      return null;

    if(track.schedule.bufferMs <= 0)
      return null;

    // Example: bufferMs 7,200,000 with start 1,800,000 ms before currentTime leaves 5,400,000,
    // appended as ":timestamp=5400000". A start older than the buffer gives a non-positive value
    // and null.
    long durationMs = track.schedule.bufferMs - (currentTime - start);

    if(durationMs <= 0)
      return null;

    String tlr = channelUrl;
    tlr += ":timestamp=" + Long.toString(durationMs);
    return tlr;
  }

  /**
   * Returns true only when track.tag was filled. The failing cases for types 1 to 5 leave tag set
   * to null; the early checks leave the track untouched.
   */
  public static boolean applyCatchup(Track track, int streamType, long start, long end) {

    if(track == null || track.flagged)
        return false;

    if(TextUtils.isEmpty(track.title))
      return false;

    long now = System.currentTimeMillis();
    // Only a start in the past can be caught up; now also serves as the end for the open-ended
    // types.
    if(start >= now)
      return false;

    if(streamType == 0) {
      streamType = detectStreamType(track);
    }

    // Types 1, 2, 100, 101 and 4 treat the window as open up to now and store endOffset 0; types 3
    // and 5 use the given end and store it.
    switch(streamType) {
    case 1:
      if(track.schedule == null)
        return false;
      track.tag = track.schedule.buildUrl(start, now);
      if(track.tag == null)
        return false;
      track.startOffset = start;
      track.endOffset = 0;
      return true;
    case 2:
      if(track.schedule == null)
        return false;
      track.tag = track.schedule.buildUrl(start, now);
      if(track.tag == null)
        return false;
      // Type 2's schedule builder yields only a suffix, so the channel URL is put in front of it.
      track.tag = track.title + track.tag;
      track.startOffset = start;
      track.endOffset = 0;
      return true;
    case 100:
      // Times are sent in whole seconds; for example, start 1,000,500 ms becomes utc=1000.
      track.tag = track.title + "?utc=" + start / 1000 + "&lutc=" + now / 1000;
      track.startOffset = start;
      track.endOffset = 0;
      return true;
    case 101:
      track.tag = track.title + "?timeshift=" + start / 1000 + "&timenow=" + now / 1000;
      track.startOffset = start;
      track.endOffset = 0;
      return true;
    case 3:
      track.tag = buildTimeshiftUrl(track.title, start, end, track);
      if(track.tag == null)
        return false;
      track.startOffset = start;
      track.endOffset = end;
      return true;
    case 5:
      track.tag = buildCatchupM3u8Url(track.title, start, end);
      if(track.tag == null)
        return false;
      track.startOffset = start;
      track.endOffset = end;
      return true;
    case 4:
      track.tag = buildTimestampUrl(track.title, start, now, track);
      if(track.tag == null)
        return false;
      track.startOffset = start;
      track.endOffset = 0;
      return true;
    }
    // Unknown types, including 0 when detection finds nothing, fail without changing the track.
    return false;
  }

  /**
   * Restores the null tag and zero offsets; a null track is ignored.
   */
  public static void clearCatchup(Track track) {
    if(track == null)
      return;
    track.tag = null;
    track.startOffset = 0;
    track.endOffset = 0;
  }
}
