/*
 * Holds one playlist entry's metadata and, when a programme timeline is attached, tracks which
 * programme is airing at a given moment. refreshAt scans the timeline and fills the window fields
 * with the covering programme and the one after it. It leaves those fields cleared when there is
 * no timeline or no match. A copy made with the copy constructor shares the source's timeline and
 * schedule objects but starts with an empty window, so it must be refreshed before its current and
 * next fields are read. Tracks sort by rank through compareTo, while isSameAs matches only on
 * flag, key and title.
 */
package com.belrivio.pp.custom;

import com.belrivio.pp.catchup.CatchupMode;
import com.belrivio.pp.cache.ChannelProgrammes;
import com.belrivio.pp.cache.Programme;

public class Track implements Comparable {

    public PlaylistSource sourceInfo = null;

    public boolean flagged = false;
    public String title = null;
    public String subtitle = null;
    public String description = null;
    public String thumbnail = null;

    public boolean playable = false;
    public String mimeType = null;
    public String codec = null;
    public String language = null;
    public String label = null;
    public String author = null;
    public boolean hidden = false;
    public int count = 0;
    public String path = null;
    public String uri = null;
    public String key = null;
    public boolean cached = false;
    public String host = null;
    public String token = null;
    public String signature = null;
    public String checksum = null;
    public String region = null;
    public String encoding = null;
    public int rank = 0;   // sort order
    public boolean muted = false;
    public boolean forced = false;
    public boolean ignored = false;   // left out of the stored channel order

    public int level = 0;
    public String tag = null;

    public long startOffset = 0l;
    public long endOffset = 0l;

    public CatchupMode schedule = null;
    public ChannelProgrammes timeline = null;
    /**
     * windowStart and windowEnd mirror the current programme's start and stop; they are 0, and
     * currentIndex is -1, whenever no programme covers the last refreshed time.
     */
    public long windowStart = 0l;
    public long windowEnd = 0l;
    public int currentIndex = -1;
    public Programme currentSegment = null;
    public Programme nextSegment = null;

    public Track() {
    }

    /**
     * Copies every field except windowStart, windowEnd, currentIndex, currentSegment and
     * nextSegment, so the copy has no current programme until refreshed. Object fields such as
     * sourceInfo, timeline and schedule end up referring to the same objects as the source. A null
     * source leaves every default in place.
     */
    public Track(Track src) {
        if (src == null) {
            return;
        }
        this.sourceInfo = src.sourceInfo;
        this.flagged = src.flagged;
        this.title = src.title;
        this.subtitle = src.subtitle;
        this.description = src.description;
        this.thumbnail = src.thumbnail;
        this.playable = src.playable;
        this.mimeType = src.mimeType;
        this.codec = src.codec;
        this.language = src.language;
        this.label = src.label;
        this.author = src.author;
        this.hidden = src.hidden;
        this.count = src.count;
        this.path = src.path;
        this.uri = src.uri;
        this.key = src.key;
        this.cached = src.cached;
        this.host = src.host;
        this.token = src.token;
        this.signature = src.signature;
        this.checksum = src.checksum;
        this.region = src.region;
        this.encoding = src.encoding;
        this.rank = src.rank;
        this.timeline = src.timeline;
        this.muted = src.muted;
        this.forced = src.forced;
        this.ignored = src.ignored;
        this.level = src.level;
        this.tag = src.tag;
        this.startOffset = src.startOffset;
        this.endOffset = src.endOffset;
        this.schedule = src.schedule;
    }

    /**
     * Uses the half-open span start <= time < stop, and a 0 start or stop never matches; for start
     * 100 and stop 200, time 199 matches but 200 does not.
     */
    private boolean covers(Programme prog, long time) {
        return prog != null && prog.start != 0 && prog.stop != 0 && prog.start <= time && prog.stop > time;
    }

    private void clearWindow() {
        this.windowStart = 0;
        this.windowEnd = 0;
        this.currentIndex = -1;
        this.currentSegment = null;
        this.nextSegment = null;
    }

    /**
     * Passes 0, which refreshAt replaces with the current wall-clock time in milliseconds.
     */
    public void refresh() {
        refreshAt(0l);
    }

    public void refreshAt(long time) {
        if (timeline == null) {
            clearWindow();
            return;
        }
        if (time == 0) {
            time = System.currentTimeMillis();
        }
        // While the current programme still covers the time, every window field is kept as it is,
        // nextSegment included, so repeated refreshes within one programme skip the scan.
        if (covers(this.currentSegment, time)) {
            return; // No changes, current segment still valid
        }
        clearWindow();
        // Scans in list order. The first titled, timed entry covering the time becomes current,
        // the next titled, timed entry in the list becomes nextSegment, and the scan then stops.
        // Example: A [100,200) then B [200,300) at time 150 gives currentIndex 0, window 100..200
        // and next B. With no covering entry, everything stays cleared.
        for (int p = 0; p < timeline.programmes.size(); p++) {
            if (timeline.programmes.get(p).title == null ||
                    timeline.programmes.get(p).start == 0 || timeline.programmes.get(p).stop == 0) {
                continue; // skip segments without title or timing
            }
            if (this.currentSegment != null) {
                this.nextSegment = timeline.programmes.get(p);
                break;
            }
            if (covers(timeline.programmes.get(p), time)) {
                this.currentIndex = p;
                this.currentSegment = timeline.programmes.get(p);
                this.windowStart = timeline.programmes.get(p).start;
                this.windowEnd = timeline.programmes.get(p).stop;
            }
        }
    }

    /**
     * Equal only when flagged, key and title all match, with two nulls counting as equal; uri,
     * rank and every other field are ignored.
     */
    public boolean isSameAs(Track other) {
        if (other == null) {
            return false;
        }
        if (this.flagged != other.flagged) {
            return false;
        }
        if (this.key == null) {
            if (other.key != null) {
                return false;
            }
        } else if (!this.key.equals(other.key)) {
            return false;
        }
        if (this.title == null) {
            if (other.title != null) {
                return false;
            }
        } else if (!this.title.equals(other.title)) {
            return false;
        }
        return true;
    }

    /**
     * Orders by rank ascending using comparisons rather than subtraction, so extreme ranks cannot
     * overflow; a null other throws NullPointerException.
     */
    public int compareRank(Track other) {
        if (this.rank == other.rank) {
            return 0;
        }
        return this.rank < other.rank ? -1 : 1;
    }

    @Override
    public int compareTo(Object other) {
        // The raw Comparable cast makes comparison with a non-Track throw ClassCastException;
        // sorting a list of tracks orders them by rank.
        return compareRank((Track)other);
    }
}
