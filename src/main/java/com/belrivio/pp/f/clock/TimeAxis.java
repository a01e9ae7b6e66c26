package com.belrivio.pp.f.clock;

import android.graphics.Canvas;
import android.view.Gravity;

import com.belrivio.pp.OsdView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.ClipShape;
import com.belrivio.pp.carousel.TextRenderer;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * This is a custom wrapped indicator that acts as a 
 * time axis for the time line UI.
 */
public class TimeAxis extends WrappedIndicator 
{
	// Children time tick labels
	private TextRenderer[]  ticks        = new TextRenderer[6];
	
	// Used internally to get time as well as display it appropriately (24-hour or 12-hour)
	private SimpleDateFormat
							timeFormat   = null;
	
	// Time offset for live time point.
	private int            timeOffset    = 0;
	
	public TimeAxis()
	{
		super(false);
		this.drawExtraEnabled = true;
		if (OsdView.use24HourClock) {
			timeFormat = new SimpleDateFormat("HH:mm", Locale.US);
		} else {
			DateFormatSymbols amPmSymbols = new DateFormatSymbols(Locale.getDefault());
			// Lower-case am/pm to match the date face; the locale symbols supply everything else.
			amPmSymbols.setAmPmStrings(new String[] { "am", "pm" });
			timeFormat = new SimpleDateFormat("hh:mm a", Locale.US);
			timeFormat.setDateFormatSymbols(amPmSymbols);
		}
		initTicks();
	}
	
	private void initTicks() {
		for (int i=0; i<ticks.length; i++) {
			ticks[i] = new TextRenderer();
		}
	}

	@Override
	public int draw(Canvas canvas, ClipShape clip) {
		return super.draw(canvas, clip);
	}

	@Override
	public void onOutOfClip() 
	{
		super.onOutOfClip();
		for (TextRenderer tick : ticks) {
			tick.onShow();
		}
	}

	@Override
	protected void drawExtra(Canvas canvas, ClipShape clip) {
		float spacing = canvas.getHeight() * 0.015f;
		
		// Update UI
		long timeNow = System.currentTimeMillis() + timeOffset - 30 * 60 * 1000; 
		// Rounds down to a 30-minute boundary; for example 10:47 becomes 10:30, so ticks fall on
		// whole and half hours.
		long tickStop = timeNow - timeNow % (30 * 60 * 1000);

		Date dstTime = new Date();
		
		// Half the difference between right and left padding, in pixels, keeps labels centred
		// within the padded area.
		float hMargin = (padding[3] - padding[1]) / 2 * canvas.getHeight();
		ClipShape adjClipShape = new ClipShape(clip, getBounds());
		for (TextRenderer tick : ticks) {
			// Draws a tick for every 30 minutes
			dstTime.setTime(tickStop);
			tick.setTextWithColor(timeFormat.format(dstTime), ThemeManager.windowTitle);
			tick.setGravity(Gravity.CENTER_HORIZONTAL);

			if (OsdView.rightToLeft) {
				// Each tick label is 0.12 wide and centred on its time by shifting it left by half
				// that width.
				tick.setFractions(xFrac + wFrac - ((tickStop - timeNow) * wFrac / (2 * 60 * 60 * 1000)) - 0.03f * 2, 
					yFrac, 0.06f * 2, hFrac);
			} else {
				tick.setFractions(xFrac + ((tickStop - timeNow) * wFrac / (2 * 60 * 60 * 1000)) - 0.03f * 2, 
						yFrac, 0.06f * 2, hFrac);
				
			}
			tick.setOffsets(spacing - hMargin, spacing, -spacing * 2, -spacing * 2);
			
			tick.draw(canvas, adjClipShape);
			
			tickStop += 30 * 60 * 1000; // 30 minutes
		}
	}
	
	/**
	 * Sets the time offset applied to the current time.
	 * @param timeOffset The time offset to apply to the current time.
	 */
	public void setTimeOffset(int timeOffset) {
		this.timeOffset = timeOffset;
	}
}
