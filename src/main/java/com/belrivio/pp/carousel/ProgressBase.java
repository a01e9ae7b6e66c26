/*
 * Shared state and drawing for timeline-style progress bars whose fill tracks the time between a
 * start and an end. Callers set bounds, times, colour and text; measure runs the subclass's
 * computeValue inside a saved canvas state, and subclasses call drawBar to fill a rectangle in
 * proportion to elapsed time. touchPercent turns a pointer position inside given bounds into a
 * percentage along them.
 */
package com.belrivio.pp.carousel;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belrivio.pp.PointerState;
import com.belrivio.pp.ThemeManager;

/** Base class for progress bars */
public abstract class ProgressBase {

	protected float x = 0f, width = 0f, y = 0f, maxValue = 0f, value = 0f;
	protected TextRenderer titleText = null;
	protected TextRenderer subtitleText = null;
	private RectF progressRect = new RectF();
	private long startTime = 0, endTime = 0, currentTime = 0;
	protected float target = 0f;
	protected boolean animated = false;
	private int colorId = 0;
	protected float alpha = 1f;
	protected Paint paint = new Paint();

	protected abstract float computeValue(Canvas canvas);

	protected float touchPercent(RectF bounds) {
		// Returns 0 unless both the first (X, Y) and second (X2, Y2) pointer positions lie inside
		// bounds; the percentage uses X2, e.g. left 100, width 200 and X2 150 give 25.
		if (bounds.contains(PointerState.getX(), PointerState.getY()) &&
			bounds.contains(PointerState.getX2(), PointerState.getY2()))
			return (PointerState.getX2() - bounds.left) * 100f / bounds.width();

		return 0f;
	}

	@SuppressWarnings("hiding")
	public void setValue(float value) {
		// Values at or above maxValue are ignored; setBounds resets value to max.
		if (value < this.maxValue)
			this.value = value;
	}

	@SuppressWarnings("hiding")
	public void setBounds(float x, float y, float w, float max) {
		this.x = x;
		this.y = y;
		this.width = w;
		this.maxValue = max;
		this.value = max;
	}

	public void setTarget(float target, boolean animated) {
		this.target = target;
		this.animated = animated;
	}

	public void setColor(int colorId) {
		this.colorId = colorId;
	}

	public void setTimes(long start, long end, long current) {
		this.startTime = start;
		this.endTime = end;
		// current is clamped to end; a current of -1 passes through when end is positive, and
		// drawBar then reads the clock instead.
		this.currentTime = (current <= this.endTime) ? current : this.endTime;
	}

	protected void drawBar(Canvas ctx, RectF bounds, float lineHeight) {
		// No bar while the end time is zero or negative.
		if (this.endTime <= 0)
			return;

		// Equal start and end would divide by zero below, so nothing is drawn then.
		if ((this.endTime != this.startTime) && (this.endTime > 0)) {
			long now = this.currentTime;
			if (now == -1L)
				now = Math.min(System.currentTimeMillis(), this.endTime);

			// Fill width is the elapsed fraction, e.g. width 200, start 1000, end 3000 and now
			// 2000 give 100.
			float w = bounds.width() * (now - this.startTime) /
				(this.endTime - this.startTime);

			this.progressRect.set(bounds.left, bounds.top,
				bounds.left + w, bounds.top + lineHeight);

			paint.setStyle(Paint.Style.FILL);
			// Colour id 0 falls back to the theme's timeline colour; alpha is scaled by
			// this.alpha.
			DrawUtil.setColorWithAlpha((this.colorId == 0) ?
				ThemeManager.timelineLineFg : this.colorId, this.alpha, this.paint);
			paint.setStyle(Paint.Style.FILL);

			// Rounded ends use half the line height as radius.
			if (ThemeManager.roundedTimeline)
				ctx.drawRoundRect(this.progressRect, lineHeight / 2f,
					lineHeight / 2f, paint);
			else
				ctx.drawRect(this.progressRect, paint);
		}
	}

	public void setTitle(String title) {
		// The first call creates the renderer; later calls reuse it and only change text and
		// colour.
		if (this.titleText == null)
			this.titleText = new TextRenderer(title,
				ThemeManager.timelineText);
		else
			this.titleText.setTextWithColor(title, ThemeManager.timelineText);
	}

	public void setSubtitle(String title) {
		if (this.subtitleText == null) {
			this.subtitleText = new TextRenderer(title,
					ThemeManager.timelineText);
			// Gravity 2 is set only on creation; later calls keep it.
			this.subtitleText.setGravity(2);
		}
		else
			this.subtitleText.setTextWithColor(title, ThemeManager.timelineText);
	}

	public float measure(Canvas canvas) {
		// Only a negative end time skips measuring; zero still runs computeValue.
		if (this.endTime < 0)
			return 0f;

		// Saving and restoring keeps canvas changes made by computeValue from reaching later
		// drawing.
		canvas.save();
		paint.setAntiAlias(true);
		paint.setStrokeWidth(1);
		float result = computeValue(canvas);
		canvas.restore();
		return result;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}
}
