package com.belrivio.pp.f.clock;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.Gravity;

import com.belrivio.pp.OsdView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.ClipShape;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Custom segmented item that displays a date and time and lets the
 * selected segment be shifted forwards or backwards.
 */
public class DateTimeFace extends SegmentGroup
{
	// Child items
	private ImageTextItem leadSpacer       = new ImageTextItem();
	private ImageTextItem trailSpacer      = new ImageTextItem();
	private ImageTextItem firstDot         = new ImageTextItem();
	private ImageTextItem secondDot        = new ImageTextItem();
	private ImageTextItem spaceSeparator   = new ImageTextItem();
	private ImageTextItem colonSeparator   = new ImageTextItem();
	private ImageTextItem dayPart          = new ImageTextItem();
	private ImageTextItem monthPart        = new ImageTextItem();
	private ImageTextItem yearPart         = new ImageTextItem();
	private ImageTextItem hourPart         = new ImageTextItem();
	private ImageTextItem minutePart       = new ImageTextItem();
	private ImageTextItem ampmPart         = new ImageTextItem();
	
	// Set when the child weights need to be recomputed before drawing
	private boolean          dirty         = true;
	
	/**
	 * Structure the displayed time using the "time" parameter
	 * @param time The time displayed on this object
	 */
	public DateTimeFace(long time)
	{
		super();
		
		// Extract time components
		calendar.setTimeInMillis(time);
		// Runs before the field initializer for calendar has executed? No: field initializers run
		// before the constructor body, so calendar is already set here.
		updateText(true);
		
		// The order of this list fixes the child indices used elsewhere: 0 and 11 are the spacers,
		// 1 to 10 the visible parts, and index 9 is the minute part.
		ArrayList<BaseItem> items = new ArrayList<BaseItem>(12);
		items.add(leadSpacer);
		items.add(dayPart);
		items.add(firstDot);
		items.add(monthPart);
		items.add(secondDot);
		items.add(yearPart);
		items.add(spaceSeparator);
		items.add(hourPart);
		items.add(colonSeparator);
		items.add(minutePart);
		items.add(ampmPart);
		items.add(trailSpacer);	
		setChildren(items, new float[][] {
				ThemeManager.scaleMargins(1,0,1,0),
				ThemeManager.scaleMargins(1,0,1,0),
				ThemeManager.scaleMargins(1,0,1,0),
				ThemeManager.scaleMargins(1,0,1,0),
				ThemeManager.scaleMargins(1,0,1,0),
				ThemeManager.scaleMargins(1,0,1,0),
				ThemeManager.scaleMargins(1,0,1,0),
				ThemeManager.scaleMargins(1,0,1,0),
				ThemeManager.scaleMargins(1,0,1,0),
				ThemeManager.scaleMargins(1,0,1,0),
				ThemeManager.scaleMargins(1,0,1,0),
				ThemeManager.scaleMargins(1,0,1,0)
				});
		// Index 9 is minutePart, so the minute field starts out selected.
		setSelectedIndex(9);
	}
	
	/**
	 * Configures segments in the edit box.
	 * @param item   The item to configure
	 * @param text   The text to assign to the item
	 * @param enable Whether to enable the item.
	 * @param init   Whether we are setting up the item or just updating the text
	 */
	private void configurePart(ImageTextItem item, String text, boolean enable, boolean init)
	{
		item.titleText = text;
		// An update only swaps the text and refreshes the item, keeping the alignment, colours and
		// enabled state set during setup.
		if (!init) {
			// Not initializing, set text only
			item.onShow(); return;
		}
		item.titleGravity = Gravity.CENTER_HORIZONTAL;
		item.titleSize = ThemeManager.segmentSpacing;
		// Separators, spacers and the am/pm marker are disabled and drawn without fill or stroke,
		// so only the numeric fields can be selected.
		if (!enable) {
			item.fillColor = Color.TRANSPARENT;
			item.strokeColor = Color.TRANSPARENT;
		}
		item.compactText = true;
		item.setEnabled(enable);
	}
	
	/**
	 * Updates the text displayed on the segment controller.
	 * @param init Whether we are setting up the controller or just updating the text.
	 */
	private void updateText(boolean init) {
		if (init) {
			configurePart(leadSpacer,      null, false, true);
			configurePart(trailSpacer,     null, false, true);
			configurePart(firstDot,         ".", false, true);
			configurePart(secondDot,        ".", false, true);
			configurePart(spaceSeparator, " "  , false, true);
			configurePart(colonSeparator, ":"  , false, true);
		}
		configurePart(dayPart,      String.format(Locale.US, "%02d", calendar.get(Calendar.DAY_OF_MONTH)), true, init);
		configurePart(monthPart,    String.format(Locale.US, "%02d", calendar.get(Calendar.MONTH) + 1)   , true, init);
		configurePart(yearPart,     String.format(Locale.US, "%04d", calendar.get(Calendar.YEAR))         , true, init);
		// In 12-hour mode Calendar.HOUR gives 0 for both midnight and noon; those hours show as
		// "12" followed by "am" or "pm".
		configurePart(hourPart,     String.format(Locale.US, "%02d", OsdView.use24HourClock ?
				calendar.get(Calendar.HOUR_OF_DAY) : (calendar.get(Calendar.HOUR) == 0 ? 12 : calendar.get(Calendar.HOUR))), true, init);
		configurePart(minutePart,   String.format(Locale.US, "%02d", calendar.get(Calendar.MINUTE))       , true, init);
		configurePart(ampmPart,     OsdView.use24HourClock ? null :
			(calendar.get(Calendar.AM_PM) == 0 ? "am" : "pm" )                                            , false, init);
		// The new text can change the measured widths, so the weights are recomputed on the next
		// draw.
		dirty = true;
	}

	// Proxy calendar used to update this time correctly
	private Calendar calendar = GregorianCalendar.getInstance();
	
	/**
	 * Returns a shifted time based on currently selected field
	 * @param next Whether to get the next or previous shifted time.
	 * @return The shifted time.
	 */
	private long shiftedTime(boolean next)
	{
		// Find out what is selected and shift it one step
		BaseItem currentItem = getSelectedChild();
		
		if (currentItem instanceof ImageTextItem) {
			// Shifting works on a copy, so the displayed time only changes once the caller passes
			// the result back through pressProgress.
			Calendar result = GregorianCalendar.getInstance();
			result.setTimeInMillis(calendar.getTimeInMillis());
			
			if (currentItem == dayPart) {
				result.add(Calendar.DAY_OF_MONTH, next ? +1 : -1);
			} else if (currentItem == monthPart) {
				result.add(Calendar.MONTH, next ? +1 : -1);
			} else if (currentItem == yearPart) {
				result.add(Calendar.YEAR, next ? +1 : -1);
			} else if (currentItem == hourPart) {
				result.add(Calendar.HOUR_OF_DAY, next ? +1 : -1);
			} else if (currentItem == minutePart) {
				// Minutes step by five; add() carries into the hour and day, so 23:58 plus 5 gives
				// 00:03 on the next day.
				result.add(Calendar.MINUTE, next ? +5 : -5);
			} else {
				// Zero means no shift is possible for the current selection; callers must treat 0
				// as "no new time".
				return 0;
			}
			
			return result.getTimeInMillis();
		}
		
		return 0;
	}

	@Override
	public int draw(Canvas canvas, ClipShape clip)
	{
		// Recompute the child weights from their measured sizes
		if (dirty) {
			float[] weights = new float[12];
			
			// Each weight is the part's measured text width (a fraction of the screen) over the
			// row's width fraction, times 1.3, so wider text takes a larger share of the row.
			weights[1]  = dayPart.measureHeight(canvas)      / wFrac * 1.3f;
			weights[2]  = firstDot.measureHeight(canvas)     / wFrac * 1.3f;
			weights[3]  = monthPart.measureHeight(canvas)    / wFrac * 1.3f;
			weights[4]  = secondDot.measureHeight(canvas)    / wFrac * 1.3f;
			weights[5]  = yearPart.measureHeight(canvas)     / wFrac * 1.3f;
			weights[6]  = spaceSeparator.measureHeight(canvas) / wFrac * 1.3f;
			weights[7]  = hourPart.measureHeight(canvas)     / wFrac * 1.3f;
			weights[8]  = colonSeparator.measureHeight(canvas)  / wFrac * 1.3f;
			weights[9]  = minutePart.measureHeight(canvas)   / wFrac * 1.3f;
			// In 24-hour mode the am/pm part gets no width, since its text is null.
			weights[10] = OsdView.use24HourClock ? 0 : ampmPart.measureHeight(canvas)     / wFrac * 1.3f;

			// Distribute the remaining space evenly before and after the weighted ones			
			float totalWeight = 0;
			for (int i=1; i<=10; i++) {
				totalWeight += weights[i];
			}
			// The spacers share what the ten parts leave over; for example, parts summing to 0.6
			// give each spacer 0.2. A sum above 1 makes the spacers negative.
			weights[0] = (1 - totalWeight) / 2;
			weights[11] = weights[0];
			setWeights(weights);
			
			// Apply the same fractions as those assigned externally
			setFractions(xFrac, yFrac, wFrac, hFrac);
			dirty = false;
		}
		return super.draw(canvas, clip);
	}
	
	/**
	 * Sets the displayed time and refreshes the digits without reconfiguring the parts.
	 */
	public void pressProgress(long time)
	{
		calendar.setTimeInMillis(time);
		updateText(false);
	}
	
	/**
	 * Get the shifted time, one step after the current one.
	 * @return The shifted time
	 */
	public long hasVisibleChild()
	{
		return shiftedTime(true);
	}
	
	/**
	 * Get the shifted time, one step before the current one.
	 * @return The shifted time
	 */
	public long getPreviousTime()
	{
		return shiftedTime(false);
	}

	/**
	 * Get the current time
	 * @return The current time.
	 */
	public long getTime()
	{
		return calendar.getTimeInMillis();
	}
}
