package com.belrivio.pp.f.clock;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.Gravity;

import com.belrivio.pp.OsdView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.cache.Programme;
import com.belrivio.pp.cache.ProgrammeNotifications;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.ClipShape;
import com.belrivio.pp.custom.Track;

import java.util.ArrayList;

/**
 * This is a custom carousel item that displays a series of events within a
 * set range with labels, e.g. program guide. Draws children within a clip shape.
 */
public class EventTimeline extends BaseItem
{
	// Array of children carousel items (text labels)
	private ImageTextItem[] labels       = null; 
	public int             baseOffset    = 0;
	public int             baseSpacing   = 0;
	// Data source containing program information
	public Track           dataSource    = null;
	private ArrayList<Programme>  events = null;
	private Programme      activeEvent   = null;
	
	// Used internally
	private RectF          barBounds     = new RectF();
	private RectF          clipBounds    = new RectF();
	
	private int            scrollOffset   = 0;
	private int            mode          = 1;
	
	@Override
	public int draw(Canvas canvas, ClipShape clip) {
		activeEvent = null;
		if (labels == null) {
			return 0;
		}
		
		long baseTimeShifted = System.currentTimeMillis() + scrollOffset;
		// The visible window is two hours wide and starts 30 minutes before the shifted now, so
		// the hairline sits a quarter of the way across (mirrored in RTL).
		long timeLimit_start = baseTimeShifted - 30 * 60 * 1000; // Start boundary
		long timeLimit_end = timeLimit_start + 2 * 60 * 60 * 1000; // End boundary
		float timeHairline  = OsdView.rightToLeft ? xFrac + wFrac - ((baseTimeShifted - timeLimit_start) * wFrac / (2 * 60 * 60 * 1000)) : xFrac + ((baseTimeShifted - timeLimit_start) * wFrac / (2 * 60 * 60 * 1000));
		int   scrollAdjust  = 0;
		boolean              foundActive     = false;
		long                 prevPos         = 0;
		long                 prevEnd         = 0;
		boolean              nowPlaying      = false;
		int 				 drawActive		 = 0;
		
		for (int i=0; i<labels.length; i++)
		{
			// Events without a start or stop time are never drawn and never become active.
			if (events.get(i).start == 0 || events.get(i).stop == 0) {
				continue;
			}
			
			long x1 = events.get(i).start;
			
			// Set by mode 2 on the previous pass: moves the offset forward by the gap from the
			// hairline to this next event's start.
			if (nowPlaying && prevEnd > 0) {
				scrollOffset += (int)(x1 - prevEnd);
				nowPlaying = false;
			}
			
			long x2 = events.get(i).stop;
			
			// Events wholly before the window are skipped but remember their start, so mode 3 can
			// jump back to them.
			if (x1 < timeLimit_start && x2 < timeLimit_start) {
				prevPos = x1;
				continue;
			} else if (x1 > timeLimit_end && x2 > timeLimit_end) {
				continue;
			}
			
			float xLeft, xRight;
			
			if (OsdView.rightToLeft) {
				xRight = xFrac + wFrac - ((x1 - timeLimit_start) * wFrac / (2 * 60 * 60 * 1000));
				xLeft  = xRight - ((x2 - x1) * wFrac / (2 * 60 * 60 * 1000));
			} else {
				xLeft  = xFrac + ((x1 - timeLimit_start) * wFrac / (2 * 60 * 60 * 1000));
				xRight = xLeft + ((x2 - x1) * wFrac / (2 * 60 * 60 * 1000));
			}
			
			float yTop = yFrac - yOffset;
			float yBottom = yTop + hFrac;
			barBounds.set(xLeft, yTop, xRight, yBottom);
			clipBounds.set(barBounds.left * canvas.getWidth(), barBounds.top * canvas.getHeight(), barBounds.right * canvas.getWidth(), barBounds.bottom * canvas.getHeight());
			
			// Once a bar falls fully above or below the clip, the rest are treated as off screen
			// and the loop stops.
			if (clip.getTop() > clipBounds.bottom || clip.getBottom() < clipBounds.top) {
				// Out of clip shape
				onOutOfClip();
				break;
			}
			
			if (clip.intersects(clipBounds)) 
			{	
				labels[i].setPadding(getPadding());
				labels[i].setFractions(barBounds.left, barBounds.top, barBounds.width(), barBounds.height());
				
				// Only the first pressed bar spanning the hairline becomes active; a shifted
				// timeline uses a different highlight colour.
				if (!foundActive && pressed && barBounds.left <= timeHairline && barBounds.left + barBounds.width() >= timeHairline) {
					labels[i].setPressed(true);
					labels[i].fillColor = scrollOffset == 0 ? ThemeManager.epgProgrammeSelectedBg : ThemeManager.epgProgrammeShiftedSelectedBg;
					foundActive = true;
					activeEvent = events.get(i);
					if (mode == 3 && prevPos > 0) {
						// Align the offset with the start of the previous event
						scrollOffset += (int)(prevPos - baseTimeShifted);
						mode = 1;
					} else if (mode == 2) {
						// Align the offset with the start of the next event
						mode = 1;
						prevEnd = baseTimeShifted;
						nowPlaying = true;
					}
				} else {
					labels[i].setPressed(false);
					labels[i].fillColor = ThemeManager.epgProgrammeBg;
				}
				// Bars crossing the clip's left or right edge are trimmed to the item's own bounds
				// so their labels stay visible.
				if (clipBounds.left < clip.getLeft() && clipBounds.right < clip.getRight()) {
					labels[i].setFractions(xFrac, barBounds.top, barBounds.width() - (xFrac - barBounds.left), barBounds.height());
				} else if (clipBounds.right > clip.getRight() && clipBounds.left > clip.getLeft()) {
					labels[i].setFractions(barBounds.left, barBounds.top, (xFrac + wFrac - barBounds.left), barBounds.height());
				} else if (clipBounds.left < clip.getLeft() && clipBounds.right > clip.getRight()) {
					labels[i].setFractions(xFrac, barBounds.top, wFrac, barBounds.height());
				}
				int result = labels[i].draw(canvas, clip);
				if (result > 0) {
					drawActive = result;
					// A label that reports ongoing drawing pulls the offset to this event's start,
					// overriding the mode shifts at the end of the pass.
					scrollAdjust = -(int)(System.currentTimeMillis() - x1);
				}
				
				prevPos = x1;
			} else {
				labels[i].onOutOfClip();
			}
		}
		
		// Modes 2 and 3 apply to a single draw only.
		mode = 1;
		if (scrollAdjust != 0) {
			scrollOffset = scrollAdjust;
		}
		
		return drawActive;
	}

	@Override
	public void onShow()
	{
		// With no programmes, draw returns 0 and nothing is shown.
		if (dataSource == null || dataSource.timeline == null || dataSource.timeline.programmes == null || dataSource.timeline.programmes.size() == 0) {
			labels = null;
			return;
		}
		events = dataSource.timeline.programmes;
		labels = new ImageTextItem[events.size()];
		boolean yNotif = ProgrammeNotifications.hasNotifications();
		for (int i=0; i < events.size(); i++) {
			labels[i] = new ImageTextItem();
			labels[i].titleText = events.get(i).title != null ? events.get(i).title : "";
			labels[i].titleColor = baseOffset;
			labels[i].titleSize = baseSpacing;
			labels[i].titleGravity = Gravity.CENTER_HORIZONTAL;
			labels[i].fillColor = ThemeManager.epgProgrammeBg;
			if (yNotif && ProgrammeNotifications.isScheduled(events.get(i), dataSource)) {
				// Add alarm icon
				ArrayList<Bitmap> background = new ArrayList<Bitmap>();
				background.add(ThemeManager.getIcon(3003));
				labels[i].setFrames(background);
			}
			labels[i].onShow();
		}
	}

	@Override
	public void onOutOfClip()
	{
		super.onOutOfClip();
		if (labels != null) {
			for (ImageTextItem label : labels) {
				label.onOutOfClip();
			}
		}
	}
	
	/**
	 * Sets the shift mode applied on the next draw, used to align the
	 * scroll offset with an event boundary.
	 * @param mode The shift mode.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * Sets the scroll offset of the event shift.
	 * @param scrollOffset The scroll offset of the timeline
	 */
	public void setScrollOffset(int scrollOffset)
	{
		this.scrollOffset = scrollOffset;
		// Labels are reset so they redraw at the new position.
		onOutOfClip();
	}
	
	/**
	 * Gets the current scroll offset
	 * @return the current scroll offset.
	 */
	public int getScrollOffset()
	{
		return scrollOffset;		
	}
	
	/**
	 * Gets the active event caught by the time hair-line.
	 * @return the active event in the time hair-line.
	 */
	public Programme getActiveEvent() {
		return activeEvent;
	}
}
