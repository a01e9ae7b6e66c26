/*
 * Draws a bitmap item whose scale value runs through timed phases, with a progress bar painted
 * over it. start arms the timer, and each drawPlain advances it: scale ramps from 0 to 1 over
 * durationMillis, then holds at 1 and restarts every periodMillis. After requestStop, one more
 * period runs, then the scale fades over fadeMillis and the bar is marked done. Once done,
 * drawPlain draws nothing, and a direct drawBar call draws the bar at the player's bar position
 * only while setVisible(true) is in effect.
 */
package com.belrivio.pp.osd;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import com.belrivio.pp.PlayerView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.BitmapItem;
import com.belrivio.pp.carousel.DrawUtil;

public class ProgressBar extends BitmapItem {

	private long startMillis = 0;
	private int durationMillis = 0;
	private int fadeMillis = 0;
	private int periodMillis = 0;
	private boolean done = false;
	private boolean restartPending = false;
	private boolean started = false;
	private boolean looping = false;
	private boolean stopped = false;
	private boolean visibleFlag = false;
	private float progressPercent = 0f;

	private RectF barRect = new RectF();
	private Path clipPath = null;
	private Paint paint8 = new Paint();
	
	
	public ProgressBar(float left, float top, float width, float height, boolean animated) {
		super(left, top, width, height, animated);
		this.setHeightBased(false);
	}
	
	
	/**
	 * A duration of 0 skips the ramp, a period of 0 goes straight to the fade after it, and a fade
	 * of 0 marks the bar done at once.
	 */
	public void setTiming(int duration, int period, int fade) {
		this.durationMillis = duration;
		this.periodMillis = period;
		this.fadeMillis = fade;
	}
	
	
	public void drawBar(Canvas canvas, float scale) {
		if(done && !visibleFlag) { return; }
		paint8.setAntiAlias(true);
		RectF bounds;
		float left;
		float top;
		float width;
		float height;
		if(!done) {
			bounds = getBounds();
			// Theme fractions of 0 or less fall back to defaults that centre a bar half the bounds
			// wide, e.g. a width fraction of 0.6 gives a left inset of 0.2 of the bounds width.
			left = bounds.left + bounds.width() * (ThemeManager.splashProgressBarWidth > 0f ? ((1f - ThemeManager.splashProgressBarWidth) / 2f) : 0.25f);
			top = bounds.top + (bounds.height() * (ThemeManager.splashProgressBarTopPos > 0f ? ThemeManager.splashProgressBarTopPos : 0.75f));
			width = bounds.width() * (ThemeManager.splashProgressBarWidth > 0f ? ThemeManager.splashProgressBarWidth : 0.5f);
			height = bounds.height() * (ThemeManager.splashProgressBarHeight > 0f ? ThemeManager.splashProgressBarHeight : 0.025f);
			// From here on, height holds the bottom edge's y coordinate, not a height.
			height = top + height;
			if(ThemeManager.splashProgressBarBg != 0) {
				barRect.set(left, top, left + width, height);
				DrawUtil.setColorWithAlpha(ThemeManager.splashProgressBarBg, scale, paint8);
				paint8.setStyle(Paint.Style.FILL);
				canvas.drawRect(barRect, paint8);
			}
		} else {
			// Once done, the geometry comes from PlayerView fractions of the canvas instead of
			// this item's bounds; without a top bar, the bar starts one bar height further right
			// and is correspondingly narrower.
			if(ThemeManager.isInfoBarTopPos()) {
				left = PlayerView.barLeftFraction * canvas.getWidth() + 0.01f * canvas.getHeight();
				top = (PlayerView.barTopFraction + 2 * PlayerView.barHeightFraction - 0.01f) * canvas.getHeight();
				width = PlayerView.barWidthFraction * canvas.getWidth() - 0.02f * canvas.getHeight();
			} else {
				if(PlayerView.hasTopBar) {
					left = PlayerView.barLeftFraction * canvas.getWidth() + 0.01f * canvas.getHeight();
				} else {
					left = PlayerView.barLeftFraction * canvas.getWidth() + (PlayerView.barHeightFraction + 0.01f) * canvas.getHeight();
				}
				top = (PlayerView.barTopFraction + 0.012999999f - 0.006f) * canvas.getHeight();
				width = PlayerView.barWidthFraction * canvas.getWidth() - (PlayerView.barHeightFraction + 0.025999999f) * canvas.getHeight();
			}
			height = top + 0.006f * canvas.getHeight();
			barRect.set(left, top, left + width, height);
			DrawUtil.setColorWithAlpha(ThemeManager.splashProgressBarBgFinished, scale, paint8);
			paint8.setStyle(Paint.Style.FILL);
			canvas.drawRect(barRect, paint8);
		}
		// The fill width is proportional to progress, e.g. 40 percent of a 300 px bar fills 120
		// px, and the outline is stroked last over the full width.
		barRect.set(left, top, left + (progressPercent / 100f) * width, height);
		DrawUtil.setColorWithAlpha(done ? ThemeManager.splashProgressBarFgFinished : ThemeManager.splashProgressBarFg, scale, paint8);
		paint8.setStyle(Paint.Style.FILL);
		canvas.drawRect(barRect, paint8);
		barRect.set(left, top, left + width, height);
		DrawUtil.setColorWithAlpha(ThemeManager.splashProgressBarStroke, scale, paint8);
		paint8.setStyle(Paint.Style.STROKE);
		canvas.drawRect(barRect, paint8);
	}
	
	
	@Override
	public void drawPlain(Canvas canvas) {
		if(done) { return; }
		if(stopped) { return; }
		// Before start has been called, startMillis is 0 and no restart is pending, so nothing is
		// drawn.
		if(startMillis == 0 && !restartPending) { return; }
		// The timer starts at the first draw after start rather than at the start call itself.
		if(restartPending) {
			startMillis = System.currentTimeMillis();
			restartPending = false;
		}
		long now = System.currentTimeMillis();
		float scale;
		if(durationMillis != 0) {
			// loop
			scale = (now - startMillis) / (float)durationMillis;
			// For example, with a duration of 1000 and 250 ms elapsed, the scale is 0.25. Once
			// past 1, zeroing durationMillis moves on to the hold or fade phase, and the restarted
			// timer measures that phase.
			if(scale > 1) {
				scale = 1;
				durationMillis = 0;
				startMillis = System.currentTimeMillis();
			}
		} else {
			// last loop (periodMillis == 0) 
			if(periodMillis == 0) {
				if(fadeMillis == 0) {
					startMillis = 0;
					done = true;
					return;
				} else {
					// For example, with a fade of 500 and 125 ms elapsed, the scale is 0.75. Below
					// 0, the fade is cleared so that the next draw marks the bar done.
					scale = 1f - (now - startMillis) / (float)fadeMillis;
					if(scale < 0) {
						fadeMillis = 0;
						scale = 0;
					}
				}
			} else {
				scale = 1;
				// periodical
				if((now - startMillis) / (float)periodMillis > 1) {
					if(looping) {
						periodMillis = 0;
					}
					startMillis = System.currentTimeMillis();
				}
			}
		}
		if(ThemeManager.isSplitStyle()) {
			// The save and restore pair keeps the rounded clip, with a radius of one sixth of the
			// bar height, from affecting later drawing.
			canvas.save();
			if(clipPath == null) {
				clipPath = new Path();
			} else {
				clipPath.reset();
			}
			float radius = (canvas.getHeight() * PlayerView.barHeightFraction) / 6f;
			clipPath.addRoundRect(getBounds(), radius, radius, Path.Direction.CW);
			canvas.clipPath(clipPath);
		}
		setScale(scale);
		super.drawPlain(canvas);
		drawBar(canvas, scale);
		if(ThemeManager.isSplitStyle()) {
			canvas.restore();
		}
	}
	
	
	@Override
	public void reload() {
		super.reload();
		// Once stopped, drawPlain never draws again.
		stopped = true;
	}


	public void setProgress(float percent) {
		if(percent < 0) {
			percent = 0;
		}
		// Clamped to the range 0 to 100, e.g. 150 becomes 100 and -5 becomes 0.
		this.progressPercent = percent > 100 ? 100 : percent;
	}


	public void start() {
		// Only the first call has an effect, and later calls are ignored.
		if(started) { return; }
		restartPending = true;
		started = true;
	}


	public void setVisible(boolean show) {
		visibleFlag = show;
	}


	public void requestStop() {
		looping = true;
	}


	public boolean isDone() {
		return done;
	}


	public boolean isStopped() {
		return stopped;
	}


	public boolean isDisplayed() {
		// False only when the bar is stopped, done and hidden all at once.
		return !stopped || !done || visibleFlag;
	}
}
