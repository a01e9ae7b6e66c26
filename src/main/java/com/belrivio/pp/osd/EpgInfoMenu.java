package com.belrivio.pp.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.alexplay.appax.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.OsdView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.cache.Programme;
import com.belrivio.pp.cache.ProgrammeNotifications;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.Carousel;
import com.belrivio.pp.f.clock.CardView;
import com.belrivio.pp.f.clock.CompositeSprite;
import com.belrivio.pp.f.clock.TimedTextView;
import com.belrivio.pp.custom.Track;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * The menu used for displaying EPG information.
 */
public class EpgInfoMenu extends Carousel {
    /**
     * Header sprite; its range, title and progress are rewritten only when a rebuild is pending,
     * so they can lag the track between refreshes.
     */
    private CompositeSprite clockSprite = null; /* The header showing the programme time range, title and progress */
    private TimedTextView timedText = null;     /* The timed text view for the programme description */

    /**
     * Measured in the same unit as row heights, so the description block is three rows tall and
     * the programme cards start below it.
     */
    private float headerHeight = 3 * OsdView.rowHeight;   /* The height of the programme description */
    private long rangeStart = 0;                /* The beginning of the current programme in ms */
    private long rangeEnd = 0;                  /* The end of the current programme in ms */

    private Track track = null;             /* A copy of the track being shown */
    private Programme lastSegment = null;   /* The last programme that was shown */
    /**
     * -1 means the programme went away, 2 means it changed and 3 means the same track was set
     * again; draw() resets it to -100 after each rebuild.
     */
    private int pendingState = -100;        /* The pending refresh state, -100 if nothing is pending */

    private long selectedTime = 0;                  /* The selected programme start time */
    private SimpleDateFormat timeFormat = null;     /* The date format for programme times */
    /**
     * Item index of the highlighted card among the programme cards, not counting the description
     * item; -1 when no cards are listed, which turns card taps into no-ops.
     */
    private int selectedIndex2 = -1;                /* The offset of the current programme within the listed programmes */

    /* Constructor */
    public EpgInfoMenu(OsdView host) {
        // The background is drawn only in split style; otherwise 0 is passed and no window colour
        // is used.
        super(host, 0, 0, 0, 0, ThemeManager.isSplitStyle() ? ThemeManager.windowBg : 0, 0, 0);

        /* Set the time format */
        if (OsdView.use24HourClock) timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
        else {
            // Only the am/pm strings are replaced, so the 12-hour format shows lowercase markers
            // while the US pattern keeps the digits fixed.
            DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
            dfs.setAmPmStrings(new String[]{"am", "pm"});

            timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
            timeFormat.setDateFormatSymbols(dfs);
        }

        /* Set the padding */
        if (OsdView.rightToLeft) {
            // Under RTL the left and right margins are swapped, so the padding mirrors the LTR
            // layout.
            setPadding(ThemeManager.scaleMargins(1, 1, 1, 0));
            setItemPadding(ThemeManager.scaleMargins(1, 1, 1, 0));
        } else {
            setPadding(ThemeManager.scaleMargins(1, 0, 1, 1));
            setItemPadding(ThemeManager.scaleMargins(1, 0, 1, 1));
        }

        setAutoScroll(false);
        setFillItems(false);

        /* Create the clock sprite */
        clockSprite = new CompositeSprite();
        clockSprite.fillColor = ThemeManager.windowTitleBg;
        clockSprite.footerSize = ThemeManager.windowTitle;
        clockSprite.headerSize = ThemeManager.epgTime;
        clockSprite.showProgress = true;
        clockSprite.headerColor = 302;
        clockSprite.footerColor = 303;
        clockSprite.setScroll(true, 2000, 2000);
        setHeader(clockSprite);

        /* Create the timed text view */
        timedText = new TimedTextView();
        timedText.loop = true;
        timedText.textColor = ThemeManager.windowItem;
        // Spreads the header height, less the top and bottom padding and a small margin, over five
        // lines of description text.
        timedText.spacing = (headerHeight - (timedText.getPadding()[0] + timedText.getPadding()[2] + 0.02f)) / 5;
        timedText.activeColor = 301;
    }

    /* Moves the selection up or down */
    private void moveSelection(int delta) {
        /* Return if delta is 0 */
        if (delta == 0) return;

        // Moves relative to the programme at selectedTime, so each step advances from the last
        // selection, not from the live programme.
        refreshEpgState();

        /* Return if track is null or the current programme is not in the timeline */
        if (track == null || track.currentIndex < 0 || track.timeline.programmes.size() <= 0) return;

        /* Calculate the new index in the timeline */
        int newIndex = track.currentIndex + delta;

        /* Make sure the new index is not out of range */
        if (newIndex < 0 || newIndex >= track.timeline.programmes.size()) return;

        /* Select the programme start time */
        selectedTime = track.timeline.programmes.get(newIndex).start;
    }

    /* Rebuilds the header and the items if the shown programme has changed */
    private void animateToSelection() {
        /* Refresh the current programme watched */
        final int state = refreshEpgState();
        // State 1 means the segment is unchanged, which lets a pending 3 rebuild the cards without
        // a new programme.
        final boolean updated = state == 1;

        /* Return if nothing is pending */
        if (pendingState == -100) return;

        selectedIndex2 = -1;

        // The programme has disappeared, so the range, title and cards are cleared and the
        // progress bar hides because the range is zero.
        if (pendingState == -1) {
            rangeStart = rangeEnd = 0;
            clockSprite.headerText = null;
            clockSprite.footerText = null;
            setHeader(clockSprite);
            setItems((ArrayList<BaseItem>) null);
        } else if (pendingState == 2 || (updated && pendingState == 3)) {
            // A zero start or stop means the time is unknown, so the range text is dropped and
            // progress stays hidden.
            if (track.currentSegment.start != 0 && track.currentSegment.stop != 0) {
                rangeStart = track.currentSegment.start;
                rangeEnd = track.currentSegment.stop;
                clockSprite.headerText = timeFormat.format(Long.valueOf(rangeStart)) + " - " + timeFormat.format(Long.valueOf(rangeEnd));
            } else {
                rangeStart = rangeEnd = 0;
                clockSprite.headerText = null;
            }

            clockSprite.footerText = track.currentSegment.title;
            setHeader(clockSprite);

            // Stays null when the programme has neither category nor description, and then no
            // description item is added.
            String temp = null;

            /* Build the timed text string */
            if (OsdView.rightToLeft) {
                if (track.currentSegment.category != null)
                    temp = "\u202b{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_category) + ": }\u202c" + track.currentSegment.category;
                if (track.currentSegment.description != null)
                    temp = (temp == null ? "" : (temp + "\n")) + "\u202b{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_description) + ": }\u202c" + track.currentSegment.description;
            } else {
                if (track.currentSegment.category != null)
                    temp = "{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_category) + ":} " + track.currentSegment.category;
                if (track.currentSegment.description != null)
                    temp = (temp == null ? "" : (temp + "\n")) + "{" + MainActivity.appContext.getString(R.string.osd_epg_info_window_description) + ":} " + track.currentSegment.description;
            }

            timedText.text = temp;

            /* Construct the new items array */
            ArrayList<BaseItem> items2 = new ArrayList<>((temp == null ? 0 : 1) + 15);

            /* Add the timed text view */
            if (temp != null) items2.add(timedText);

            /* Add the programmes if the current programme is in the timeline */
            if (track.timeline != null && track.timeline.programmes != null && track.currentIndex >= 0) {
                /* Start one programme before the current one */
                int start = track.currentIndex > 0 ? track.currentIndex - 1 : track.currentIndex;
                // end is the index of the current programme, one after start unless the current
                // programme is first. Example: currentIndex 4 gives start 3 and end 4, so
                // selectedIndex2 is 1.
                int end = track.currentIndex > 0 ? start + 1 : start;
                selectedIndex2 = end - start;

                boolean hasNotifications = ProgrammeNotifications.hasNotifications();
                // Lists at most 15 programmes from start, which matches the capacity reserved
                // above.
                for (int i = start; i < start + 15 && i < track.timeline.programmes.size(); ++i) {
                    // Programmes with no start time are skipped, so the card positions can drift
                    // from i - start after a skipped entry.
                    if (track.timeline.programmes.get(i).start == 0) continue;

                    CardView cardView = new CardView();
                    cardView.setScroll(false, 0, 0);
                    // Only the current programme is filled; a different colour shows the user has
                    // moved away from the live programme.
                    cardView.fillColor = (i != end) ? 0 : (selectedTime == 0 ? ThemeManager.epgProgrammeSelectedBg : ThemeManager.epgProgrammeShiftedSelectedBg);
                    cardView.footerSize = ThemeManager.windowItem;
                    cardView.headerSize = ThemeManager.epgTime;
                    cardView.headerText = timeFormat.format(Long.valueOf(track.timeline.programmes.get(i).start));
                    cardView.footerText = track.timeline.programmes.get(i).title;
                    cardView.headerColor = 302;
                    cardView.footerColor = 303;

                    if (hasNotifications && ProgrammeNotifications.isScheduled(track.timeline.programmes.get(i), track)) {
                        ArrayList<Bitmap> temp2 = new ArrayList<>();
                        temp2.add(ThemeManager.getIcon(3003));
                        cardView.setImages(temp2);
                    }

                    items2.add(cardView);
                }
            }

            setItems(items2);
        }

        // The flag is cleared even when a pending 3 saw a changed segment, because that case has
        // already set 2 and been handled above.
        pendingState = -100;
    }

    /* Refreshes the EPG state */
    private int refreshEpgState() {
        /* Refresh the state for the current time */
        if (track != null) track.refreshAt(selectedTime);

        /* Set the pending state and return status */
        if (track != null && track.currentSegment != null) {
            // An unchanged segment leaves pendingState alone, so a rebuild already waiting still
            // runs.
            if (track.currentSegment.equals(lastSegment)) return 1;
            lastSegment = track.currentSegment;

            pendingState = 2;
            return 2;
        }

        /* Return 0 if the last programme segment was also null*/
        if (lastSegment == null) return 0;
        // Reports -1 only once per loss of the programme; later calls return 0 until a segment
        // shows up again.
        lastSegment = null;

        pendingState = -1;
        return -1;
    }

    /* Sets the EPG state */
    public void setEpgState(Track newTrack) {
        if (newTrack != null) {
            // A different track drops any browsed selection; the same track keeps it and asks for
            // the cards to be refreshed.
            if (!newTrack.isSameAs(track)) selectedTime = 0;
            else pendingState = 3;

            // A copy is kept so later changes by the caller do not alter the state shown here.
            track = new Track(newTrack);
        } else {
            selectedTime = 0;
            track = null;
        }
    }

    /* Draws the items */
    @Override
    public int[] draw(Canvas canvas) {
        /* Rebuild the items if necessary */
        animateToSelection();

        /* Set the progress of the current programme */
        clockSprite.setProgress(rangeStart != 0 && rangeEnd != 0 && rangeStart != rangeEnd && selectedTime == 0 ? (float) (System.currentTimeMillis() - rangeStart) / (rangeEnd - rangeStart) : -1);

        /* Draw the items */
        int[] selection = super.draw(canvas);
        if (selection == null) return selection;

        /* Handle item selection */
        if (selection[0] == -1) {
            // Values over 200 map to offset 1 (next) and values over 100 to offset 2 (previous);
            // anything else is ignored.
            int selection2 = selection[1] > 200 ? 1 : (selection[1] > 100 ? 2 : 0);
            if (selection2 == 0) return selection;

            selectOffset(selection2);
        } else {
            int selection2 = selection[0];
            // The description item sits first, so it is taken off to get the card index.
            if (items.get(0) instanceof TimedTextView) selection2--;
            if (selectedIndex2 < 0 || selection2 < 0) return selection;

            // The move is measured from the highlighted card, so tapping the card right after it
            // moves forward by one.
            moveSelection(selection2 - selectedIndex2);
        }

        return selection;
    }

    /* Invoked when the view is resized */
    @Override
    public void notifyChanged() {
        /* Return if there are no items */
        if (items == null || items.size() <= 0) return;

        // Set once the first item turns out to be the description, so later rows are pushed below
        // its taller block.
        boolean hasHeader = false;

        /* Set the item bounds */
        for (int i = 0; i < items.size(); ++i) {
            if (i == 0 && items.get(i) instanceof TimedTextView) {
                items.get(0).setFractions(leftRatio, topRatio + contentOffset, widthRatio, headerHeight);
                hasHeader = true;
            } else {
                // Example: with a header, item 2 sits at headerHeight plus one row height below
                // the top.
                items.get(i).setFractions(leftRatio, topRatio + contentOffset + (hasHeader ? headerHeight + OsdView.rowHeight * (i - 1) : OsdView.rowHeight * i), widthRatio, OsdView.rowHeight);
            }
        }
    }

    /* Selects the requested offset */
    public void selectOffset(int offset) {
        /* Clear the selected programme if offset is 0 */
        if (offset == 0) {
            selectedTime = 0;
            return;
        }

        /* Return if offset is unknown */
        if (offset != 1 && offset != 2) return;

        refreshEpgState();

        /* Return if track is null or the current programme is not in the timeline */
        if (track == null || track.currentIndex < 0 || track.timeline.programmes.size() <= 0) return;

        /* Select the next or previous programme */
        if (offset == 1) {
            // Offset 1 goes forward and stops at the last programme; offset 2 goes back and stops
            // at the first.
            if (track.currentIndex >= track.timeline.programmes.size() - 1) return;

            selectedTime = track.timeline.programmes.get(track.currentIndex + 1).start;
        } else {
            if (track.currentIndex <= 0) return;

            selectedTime = track.timeline.programmes.get(track.currentIndex - 1).start;
        }
    }

    /* Sets the gravity of the header */
    public void setProgress(int gravity) {
        if (clockSprite != null) clockSprite.setGravity(gravity);
    }

    /* Returns true if a programme other than the current one is selected */
    public boolean resetScroll() {
        // Non-zero selectedTime means the user is browsing away from the live programme.
        return selectedTime != 0;
    }

    /* Refreshes the EPG state and returns the current programme */
    public Programme updateProgress() {
        /* Refresh the EPG state */
        final int status = refreshEpgState();

        // Returns null when there is no segment (status 0 or -1) or no track; otherwise the
        // segment current at selectedTime.
        return status != 1 && status != 2 || track == null ? null : track.currentSegment;
    }
}
