/*
 * Turns subtitle text carrying <i>, <b> and <u> tags into a styled SpannableStringBuilder. The
 * tags are stripped, and each style run is recorded as start and end offsets in the stripped text.
 * Italic and bold share one open marker that switches to a combined bold-italic run while both are
 * open, while underline uses its own marker and can overlap either. The styled text is returned
 * wrapped in a one-element list.
 */
package com.belrivio.pp.h.video;

import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import com.google.android.exoplayer2.i.b_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SubtitleSpanParser {

    /**
     * Records one style run over output offsets: type 1 italic, 2 bold, 3 bold and italic, 4
     * underline; end stays -1 until the run closes.
     */
    private class SpanMarker {

        public int type;
        public int start;
        public int end;

        public SpanMarker(int type, int start, int end) {
            this.type = type;
            this.start = start;
            this.end = end;
        }
    }

    /**
     * Read cursor into the input, advanced by consumeTag and reset by each parse call, so
     * concurrent parse calls on one instance would share it.
     */
    private int position = 0;

    /**
     * Returns 1 for an opening tag, 2 for a closing one and 0 for no match; tagType 1 selects
     * italic, 2 bold and 4 underline, and other values match nothing. Matching is exact and
     * case-sensitive, so <I> stays as text.
     */
    private int matchTagType(StringBuilder buf, int tagType) {
        switch (tagType) {
            case 1:
                if (consumeTag("<i>", buf)) {
                    return 1;
                }
                if (consumeTag("</i>", buf)) {
                    return 2;
                }
                break;
            case 2:
                if (consumeTag("<b>", buf)) {
                    return 1;
                }
                if (consumeTag("</b>", buf)) {
                    return 2;
                }
                break;
            case 4:
                if (consumeTag("<u>", buf)) {
                    return 1;
                }
                if (consumeTag("</u>", buf)) {
                    return 2;
                }
                break;
        }
        return 0;
    }

    /**
     * Advances position past tagStr only on a full match; a tag that would run past the end of buf
     * fails without reading beyond it.
     */
    private boolean consumeTag(String tagStr, StringBuilder buf) {
        boolean match = true;
        if (position + tagStr.length() <= buf.length()) {
            for (int b = 0; b < tagStr.length() && match; b++) {
                if (tagStr.charAt(b) != buf.charAt(position + b)) {
                    match = false;
                }
            }
        } else {
            match = false;
        }
        if (match) {
            position += tagStr.length();
            return true;
        }
        return false;
    }

    public List<b_2> parse(String text) {
        // Null or empty input yields null rather than an empty list.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        StringBuilder inbuf = new StringBuilder(text);
        ArrayList<SpanMarker> markers = new ArrayList<>();
        position = 0;

        int ilen = inbuf.length();
        StringBuilder outbuf = new StringBuilder(ilen);
        SpanMarker spanMarker = null;
        SpanMarker undMarker = null;
        // Each pass either consumes a tag or copies one character, so position always advances and
        // the loop ends. Example: <i>a<b>b</b>c</i> gives abc with italic over [0,1), bold-italic
        // over [1,2) and italic over [2,3).
        while (position < ilen) {
            int iType = matchTagType(inbuf, 1);
            if (iType == 1) {
                if (spanMarker == null) {
                    spanMarker = new SpanMarker(1, outbuf.length(), -1);
                } else if (spanMarker.type == 2) {
                    spanMarker.end = outbuf.length();
                    markers.add(spanMarker);
                    spanMarker = new SpanMarker(3, outbuf.length(), -1);
                }
            } else if (iType == 2) {
                if (spanMarker != null) {
                    // Closing italic inside a combined run leaves bold open from this offset; a
                    // closing tag with no matching open run is dropped.
                    if (spanMarker.type == 3) {
                        spanMarker.end = outbuf.length();
                        markers.add(spanMarker);
                        spanMarker = new SpanMarker(2, outbuf.length(), -1);
                    } else if (spanMarker.type == 1) {
                        spanMarker.end = outbuf.length();
                        markers.add(spanMarker);
                        spanMarker = null;
                    }
                }
            } else {
                iType = matchTagType(inbuf, 2);
                if (iType == 1) {
                    if (spanMarker == null) {
                        spanMarker = new SpanMarker(2, outbuf.length(), -1);
                    } else if (spanMarker.type == 1) {
                        spanMarker.end = outbuf.length();
                        markers.add(spanMarker);
                        spanMarker = new SpanMarker(3, outbuf.length(), -1);
                    }
                } else if (iType == 2) {
                    if (spanMarker != null) {
                        if (spanMarker.type == 3) {
                            spanMarker.end = outbuf.length();
                            markers.add(spanMarker);
                            spanMarker = new SpanMarker(1, outbuf.length(), -1);
                        } else if (spanMarker.type == 2) {
                            spanMarker.end = outbuf.length();
                            markers.add(spanMarker);
                            spanMarker = null;
                        }
                    }
                } else {
                    iType = matchTagType(inbuf, 4);
                    if (iType == 1) {
                        // Nested <u> tags are not counted, so the first </u> ends underlining.
                        if (undMarker == null) {
                            undMarker = new SpanMarker(4, outbuf.length(), -1);
                        }
                    } else if (iType == 2) {
                        if (undMarker != null) {
                            undMarker.end = outbuf.length();
                            markers.add(undMarker);
                            undMarker = null;
                        }
                    } else {
                        outbuf.append(inbuf.charAt(position));
                        position++;
                    }
                }
            }
        }
        // Input made only of tags strips to nothing and also yields null. Runs still open at this
        // point were never added to markers, so an unclosed tag styles nothing.
        if (TextUtils.isEmpty(outbuf)) {
            return null;
        }
        SpannableStringBuilder strbuf = new SpannableStringBuilder(outbuf);
        Iterator markerit = markers.iterator();
        while (markerit.hasNext()) {
            SpanMarker marker = (SpanMarker) markerit.next();
            if (marker.start < 0 || marker.end < 0 || marker.start > marker.end) {
                // invalid range, skipped
            } else {
                // StyleSpan takes android.graphics.Typeface style constants: 2 is ITALIC, 1 is
                // BOLD and 3 is BOLD_ITALIC.
                if (marker.type == 1) {
                    strbuf.setSpan(new StyleSpan(2), marker.start, marker.end, 0);
                }
                if (marker.type == 2) {
                    strbuf.setSpan(new StyleSpan(1), marker.start, marker.end, 0);
                } else if (marker.type == 3) {
                    strbuf.setSpan(new StyleSpan(3), marker.start, marker.end, 0);
                } else if (marker.type == 4) {
                    strbuf.setSpan(new UnderlineSpan(), marker.start, marker.end, 0);
                }
            }
        }
        // The whole styled string goes into a single b_2 in a one-element list.
        List<b_2> cueList = new ArrayList<>(1);
        cueList.add(new b_2(strbuf));
        return cueList;
    }
}
