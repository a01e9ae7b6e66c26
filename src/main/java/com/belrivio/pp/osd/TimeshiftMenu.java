/*
 * Builds a timeshift picker for one track: one slider row per programme that has already started,
 * newest first, followed by a date-time face, all kept inside the track's archive window. bindSlot
 * fills a ValuePicker from the events list through reversed indexing. The selection listener
 * collapses every other expanded picker to a single start time and expands the selected one into
 * twelve evenly spaced times. Movement calls go either to the carousel or to the selected picker,
 * and getSelectedTime and getTargetTime turn the choice into epoch milliseconds.
 */
package com.belrivio.pp.osd;

import com.belrivio.pp.OsdView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.cache.Programme;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.DraggableItem;
import com.belrivio.pp.carousel.SelectionListener;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.f.clock.DateTimeFace;
import com.belrivio.pp.f.clock.ImageTextItem;
import com.belrivio.pp.f.clock.ValuePicker;

import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class TimeshiftMenu extends DraggableItem {

    private Track epgData = null;
    /**
     * Started programmes in timeline order. Slider row i shows events[size - 1 - i], so row 0 is
     * the latest programme.
     */
    private ArrayList<Programme> events = new ArrayList<>();
    /**
     * Used both to render picker entries and to parse them back in getSelectedTime, so any pattern
     * change must still round-trip.
     */
    private SimpleDateFormat timeFormat = null;

    public TimeshiftMenu(OsdView host, float x, float y, float areaWidth, float areaHeight, Track track) {
        super(host, x, y, areaWidth, areaHeight);
        epgData = track;

        setListener(new SelectionListener() {

            @Override
            public void onSelectionCleared() {
            }

            @Override
            public void onSelectionChanged(BaseItem selectedItem, int index) {
                if (selectedItem == null || items == null) return;

                // Pickers that are expanded (showPager) but not selected are rebound collapsed, so
                // at most the selected picker shows its twelve times.
                for (int i = 0; i < items.size(); i++) {
                    if (i != index && items.get(i) instanceof ValuePicker) {
                        ValuePicker picker = (ValuePicker) items.get(i);
                        if (picker.showPager) {
                            bindSlot(picker, i, false);
                            picker.onShow();
                        }
                    }
                }

                if (selectedItem instanceof ValuePicker) {
                    bindSlot((ValuePicker) selectedItem, index, true);
                    selectedItem.onShow();
                }
            }
        });

        ImageTextItem newItem = new ImageTextItem();
        newItem.titleText = track.key;
        newItem.titleSize = ThemeManager.windowTitle;
        newItem.titleGravity = 1;
        newItem.fillColor = ThemeManager.windowTitleBg;
        setHeader(newItem);

        if (OsdView.use24HourClock) {
            timeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
        } else {
            // Digits use Locale.US, while the am/pm markers are forced to lowercase "am" and "pm".
            DateFormatSymbols amPmSymbols = new DateFormatSymbols(Locale.getDefault());
            amPmSymbols.setAmPmStrings(new String[]{"am", "pm"});
            timeFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm a", Locale.US);
            timeFormat.setDateFormatSymbols(amPmSymbols);
        }

        long currentTime = System.currentTimeMillis();
        // With no schedule, or a bufferMs of 0, there is no lower bound on the archive.
        long maxArchiveDepth = 0;

        if (epgData.schedule != null) {
            maxArchiveDepth = epgData.schedule.bufferMs;
        }

        if (epgData.timeline != null && epgData.timeline.programmes != null && epgData.timeline.programmes.size() > 0) {
            for (Programme program : epgData.timeline.programmes) {
                // Programmes that ended before the archive start are skipped. The loop stops at
                // the first programme that has not started, so it relies on the timeline being in
                // start order.
                if (maxArchiveDepth > 0 && program.stop < currentTime - maxArchiveDepth) continue;

                if (program.start < currentTime) {
                    events.add(program);
                } else {
                    break;
                }
            }
        }

        ArrayList<BaseItem> sliderItems = new ArrayList<>(events.size() + 1);
        long firstEventStartTime = 0;

        for (int i = 0; i < events.size(); i++) {
            ValuePicker picker = new ValuePicker();
            // Each pass overwrites the value, so after the loop it holds the start of the last row
            // built. That row is events[0], the earliest kept programme.
            firstEventStartTime = bindSlot(picker, i, false);
            sliderItems.add(picker);
        }

        // When there are no events, the face starts at the current time.
        if (firstEventStartTime <= 0) {
            firstEventStartTime = System.currentTimeMillis();
        }

        firstEventStartTime = clampTime(firstEventStartTime);

        DateTimeFace datePicker = new DateTimeFace(firstEventStartTime);
        sliderItems.add(datePicker);
        setItems(sliderItems);
    }

    // Keeps the time inside the archive window and rounds it down to 5 minutes
    private long clampTime(long time) {
        long currentTime = System.currentTimeMillis();
        long maxArchiveDepth = 0;

        if (epgData.schedule != null) {
            maxArchiveDepth = epgData.schedule.bufferMs;
        }

        if (maxArchiveDepth > 0) {
            long minTime = currentTime - maxArchiveDepth;
            if (time < minTime) time = minTime;
        }

        if (time > currentTime) time = currentTime;
        // Rounds down to a 5-minute boundary. For example, 1,000,450,000 loses 250,000 and becomes
        // 1,000,200,000. Rounding can land up to 5 minutes before the archive start.
        return time - time % 300000L;
    }

    private long bindSlot(ValuePicker slot, int eventIndex, boolean isActive) {

        // An out-of-range index returns 0 and leaves the slot untouched.
        int reversedEventIndex = events.size() - eventIndex - 1;

        if (reversedEventIndex < 0 || reversedEventIndex >= events.size()) return 0;

        slot.titleSize = ThemeManager.windowItem;
        slot.titleText = events.get(reversedEventIndex).title;

        if (isActive) {
            String[] timeSlots = new String[12];

            long currentTime = System.currentTimeMillis();
            long effectiveEndTime = events.get(reversedEventIndex).stop > currentTime ? currentTime : events.get(reversedEventIndex).stop;
            // The span runs from the start to whichever is earlier, the stop time or now, divided
            // into twelve steps. For example, a 20:00–21:00 programme viewed at 20:30 gives
            // 150,000 ms steps, from 20:00 to 20:27:30. The format drops the seconds.
            long progressDuration = (effectiveEndTime - events.get(reversedEventIndex).start) / timeSlots.length;

            for (int t = 0; t < timeSlots.length; t++) {
                timeSlots[t] = timeFormat.format(events.get(reversedEventIndex).start + t * progressDuration);
            }

            slot.items = timeSlots;
            slot.secondaryScale = 0.725f;
            slot.showPager = true;
            slot.trackColor = ThemeManager.spinnerPosBg;
            slot.trackSelectedColor = ThemeManager.spinnerPosSelectedBg;
            slot.dividerColor = ThemeManager.spinnerPosCenter;
            slot.selectionColor = ThemeManager.spinnerPosFg;
        } else {
            slot.items = new String[]{timeFormat.format(events.get(reversedEventIndex).start)};
            slot.secondaryScale = 1;
            slot.showPager = false;
            slot.trackColor = 0;
            slot.trackSelectedColor = 0;
            slot.dividerColor = 0;
            slot.selectionColor = 0;
        }

        // The index is reset on every bind, so collapsing or re-expanding a picker returns it to
        // the programme start.
        slot.currentIndex = 0;
        slot.textSize = ThemeManager.windowItem;
        slot.maxLines = 1;
        slot.setScale(0.65f);
        // A return of 0 means an out-of-range index; otherwise it is the programme's start.
        return events.get(reversedEventIndex).start;
    }

    @Override
    public void selectNext() {
        BaseItem selectedItem = getSelectedItem();

        // On the date-time face, this call moves the face's time instead of the carousel
        // selection. The new time is clamped to the archive window first.
        if (selectedItem instanceof DateTimeFace) {
            DateTimeFace picker = (DateTimeFace) selectedItem;
            picker.pressProgress(clampTime(picker.hasVisibleChild()));
            return;
        }

        super.selectNext();
    }

    @Override
    public void selectPrevious() {
        BaseItem selectedItem = getSelectedItem();

        if (selectedItem instanceof DateTimeFace) {
            DateTimeFace picker = (DateTimeFace) selectedItem;
            picker.pressProgress(clampTime(picker.getPreviousTime()));
            return;
        }

        super.selectPrevious();
    }

    public void stepUp() {
        BaseItem selectedItem = getSelectedItem();

        if (selectedItem instanceof ValuePicker) {
            ((ValuePicker) selectedItem).next();
            return;
        }

        if (selectedItem instanceof DateTimeFace) {
            DateTimeFace picker = (DateTimeFace) selectedItem;

            // At face index 9, with other rows present, stepping up leaves the face for the
            // carousel's next row. Index 1 in stepDown mirrors this.
            if (picker.getSelectedIndex() == 9 && items != null && items.size() > 1) {
                super.selectNext();
                return;
            }

            ((DateTimeFace) selectedItem).selectNext();
        }
    }

    public void stepDown() {
        BaseItem selectedItem = getSelectedItem();

        if (selectedItem instanceof ValuePicker) {
            ((ValuePicker) selectedItem).previous();
            return;
        }

        if (selectedItem instanceof DateTimeFace) {
            DateTimeFace picker = (DateTimeFace) selectedItem;

            if (picker.getSelectedIndex() == 1 && items != null && items.size() > 1) {
                super.selectPrevious();
                return;
            }

            ((DateTimeFace) selectedItem).selectPrevious();
        }
    }

    public long getSelectedTime() {
        BaseItem selectedItem = getSelectedItem();

        if (selectedItem instanceof ValuePicker) {
            ValuePicker picker = (ValuePicker) selectedItem;

            try {
                // Rebuilds the time from the formatted entry, so precision is limited to minutes.
                // A parse failure yields 0.
                return timeFormat.parse(picker.items[picker.currentIndex]).getTime();
            } catch (ParseException e) {
            }
            return 0;
        }

        if (selectedItem instanceof DateTimeFace) {
            return ((DateTimeFace) selectedItem).getTime();
        }

        return 0;
    }

    public long getTargetTime() {
        if (getSelectedItem() instanceof DateTimeFace) {
            long currentTime = System.currentTimeMillis();
            long endTimeFromPicker = getSelectedTime();
            // The target is at most two hours after the picked time and never later than now. For
            // example, a time picked at 14:00 gives 16:00 when it is now 17:00, and gives now when
            // it is 15:00.
            return currentTime - endTimeFromPicker > 7200000L ? endTimeFromPicker + 7200000L : currentTime;
        }

        // For a programme row, the same reversed index returns that programme's stop time.
        int eventIndex = events.size() - getSelectedIndex() - 1;

        if (eventIndex >= 0 && eventIndex < events.size()) {
            return events.get(eventIndex).stop;
        }

        return 0;
    }

    public Track getEpgData() {
        return epgData;
    }
}
