/*
 * Draws a vertical scrollbar for a Carousel and turns pointer input on it into scrolling. Each
 * frame, drawAndScroll compares the visible length with the total item height, sizes and places
 * the thumb from the list's scroll position, and draws the thumb and the track outline. It then
 * drags by the thumb, drags the list by a swipe in the indicator area, pages on a tap on the
 * track, or continues a decaying fling. Fling velocity, its timestamp and the last drag position
 * persist between frames and are cleared by reset, which setLayout also calls when the layout
 * changes.
 */
package com.belrivio.pp.carousel;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.belrivio.pp.OsdView;
import com.belrivio.pp.PointerState;
import com.belrivio.pp.ThemeManager;

import java.util.ArrayList;

/** Scroll indicator on the side of the screen */
public class ScrollIndicator {

	/**
	 * drawAndScroll draws and scrolls only in mode 1; otherwise it returns false.
	 */
	int mode = 1;

	private RectF bounds = new RectF();
	private float alpha = 1f;
	private float velocity = 0f;
	private long lastTime = 0;

	private float downX = -1f, downY = -1f;

	private Paint paint = new Paint();

	private float leftRatio, widthRatio, topRatio, length;
	/**
	 * Thumb and track are inset by half of canvas height times this ratio at each end.
	 */
	private float thumbRatio = ThemeManager.getVerticalMargin() / 2f;

	public ScrollIndicator(int mode, float lr, float tr, float wr, float l) {
		this.mode = mode;
		this.leftRatio = lr;
		this.widthRatio = wr;
		this.topRatio = tr;
		this.length = l;
	}

	public void reset() {
		this.velocity = 0f;
		this.lastTime = 0;
		downX = downY = -1f;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	public void setLayout(float lr, float tr, float wr, float l) {
		// An unchanged layout keeps the fling state; any change clears it.
		if (this.leftRatio != lr || this.widthRatio != wr ||
			this.topRatio != tr || this.length != l)
		{
			this.leftRatio = lr;
			this.widthRatio = wr;
			this.topRatio = tr;
			this.length = l;
			reset();
		}
	}

	public boolean drawAndScroll(Carousel list, Canvas canvas, ArrayList<BaseItem> items, float topOffset, float itemVerticalSpace) {
		if ((items != null) && (this.mode == 1)) {
			// Nothing to scroll when the items fit in the visible length (length minus topOffset),
			// with a 1e-7 tolerance for float error; returning false means nothing was drawn.
			if ((this.length - topOffset >= items.size() * itemVerticalSpace) ||
				(Math.abs((this.length - topOffset) - (items.size() * itemVerticalSpace)) < 1e-7f))
				return false;

			paint.setAntiAlias(true);

			// Thumb height is visible squared over total, e.g. visible 0.5 and total 2 give 0.125,
			// a quarter of the track; it is clamped below to 0.03.
			float sbH = (float)(Math.pow(this.length - topOffset, 2f) / (items.size() * itemVerticalSpace));
			float thumbH = sbH;

			if (thumbH < 0.03f)
				thumbH = 0.03f;

			// diff is the overflow; thumb offset is free track times scrollPos over diff, e.g.
			// free 0.375, scrollPos 0.75 and diff 1.5 give 0.1875.
			float diff = (items.size() * itemVerticalSpace) - (this.length - topOffset);
			float thumbLength = ((this.length - topOffset) - thumbH) * list.getScrollPos() / diff;
			float h = canvas.getHeight() * this.thumbRatio;

			float left = canvas.getWidth() * this.leftRatio;
			float top = canvas.getHeight() * (this.topRatio + topOffset) + h / 2f;
			float right = left + (canvas.getWidth() * this.widthRatio);
			float bottom = top + (canvas.getHeight() * (this.length - topOffset)) - h;

			// This first rectangle, the whole indicator area, is used only for hit; when radius is
			// not -1 it stands in for the pointer's Y.
			this.bounds.set(left, top, right, bottom);

			boolean hit = this.bounds.contains(PointerState.getX(),
					PointerState.getRadius() == -1 ? PointerState.getY() : PointerState.getRadius());

			// The thumb sits in an edge strip list.edgeWidth wide: on the left, inset by h, in
			// right-to-left layouts, otherwise at the right edge.
			left = OsdView.rightToLeft ? canvas.getWidth() * this.leftRatio + h :
				canvas.getWidth() * (this.leftRatio + this.widthRatio - list.edgeWidth);

			right = left + (canvas.getWidth() * list.edgeWidth) - h;
			top = canvas.getHeight() * (this.topRatio + topOffset + thumbLength) + h / 2f;
			bottom = top + (canvas.getHeight() * thumbH) - h;

			this.bounds.set(left, top, right, bottom);
			
			DrawUtil.setColorWithAlpha(ThemeManager.scrollBarFg, this.alpha, this.paint);
			paint.setStyle(Paint.Style.FILL);
			canvas.drawRect(this.bounds, this.paint);

			// hit2 tests the current pointer against the thumb and hit3 the second position;
			// scrubbarTop keeps the thumb top for the paging direction because bounds is
			// overwritten next.
			boolean hit2 = this.bounds.contains(PointerState.getX(),
					PointerState.getRadius() == -1 ? PointerState.getY() : PointerState.getRadius());
			boolean hit3 = this.bounds.contains(PointerState.getX2(), PointerState.getY2());
			float scrubbarTop = this.bounds.top;

			left = OsdView.rightToLeft ? canvas.getWidth() * this.leftRatio + h :
				canvas.getWidth() * (this.leftRatio + this.widthRatio - list.edgeWidth);

			right = left + (canvas.getWidth() * list.edgeWidth) - h;
			top = canvas.getHeight() * (this.topRatio + topOffset) + h / 2f;
			bottom = top + (canvas.getHeight() * (this.length - topOffset)) - h;

			// bounds now holds the full track strip for the rest of the method.
			this.bounds.set(left, top, right, bottom);

			DrawUtil.setColorWithAlpha(ThemeManager.scrollBarStroke, this.alpha, this.paint);
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawRect(this.bounds, this.paint);

			// True when the pointer is in the indicator area but outside the track strip.
			boolean mouse = hit && !this.bounds.contains(PointerState.getX(), PointerState.getY());

			// A recorded drag position that no longer matches the pointer clears the fling state.
			if ((this.downX != -1f) && (this.downY != -1f) && (PointerState.getX() != -1f) &&
				(PointerState.getY() != -1f) &&
				((this.downX != PointerState.getX()) || (this.downY != PointerState.getY())))
				reset();

			if (hit2 || mouse) {
				// Moves only while Y3 lies within the track; delta is taken from radius when set,
				// otherwise from Y.
				if ((PointerState.getY3() >= this.bounds.top) &&
					(PointerState.getY3() <= this.bounds.bottom)) {
					float delta = PointerState.getY3() -
						((PointerState.getRadius() == -1) ? PointerState.getY() : PointerState.getRadius());

					if (!hit2) {
						// A drag outside the thumb moves the content the opposite way, as a
						// fraction of canvas height, and averages into velocity for a later fling.
						delta = -delta;

						float newPos = delta / canvas.getHeight();

						list.scrollBy(newPos);
						velocity = (velocity == 0) ? newPos : (velocity + newPos) / 2f;
						this.downX = PointerState.getX();
						this.downY = PointerState.getY();
						this.lastTime = System.currentTimeMillis();
					} else {
						// A thumb drag maps pixels to scroll units as diff over the free track in
						// pixels; reset leaves no fling after it.
						list.scrollBy((diff * delta / ((this.length - topOffset - sbH) * canvas.getHeight())));
						reset();
					}

					// Storing Y3 in radius makes the next frame's delta relative to this one;
					// width accumulates the total distance moved.
					PointerState.setRadius(PointerState.getY3());
					PointerState.setWidth(PointerState.getWidth() + Math.abs(delta));
				}

				return true;
			} else if (bounds.contains(PointerState.getX2(), PointerState.getY2()) && !hit3 &&
					(Math.round(PointerState.getX()) == Math.round(PointerState.getX2())) &&
					(Math.round(PointerState.getY()) == Math.round(PointerState.getY2()))) {
				// A tap on the track outside the thumb pages by one screenful of items, e.g.
				// visible 0.5 over spacing 0.1 gives 5, upward when above the thumb.
				int dir = Math.round((this.length - topOffset) / itemVerticalSpace);

				if (PointerState.getY2() < scrubbarTop)
					dir = -dir;

				list.scrollByItems(dir);
			} else {
				// Keep scrolling with a decaying velocity
				if (velocity == 0f) {
					// No fling in progress; still true because the indicator was drawn.
					return true;
				}

				float interval = (System.currentTimeMillis() - this.lastTime) / 1000f;
				// Velocity decays by 1 + 2 × seconds since the last step, e.g. 0.5 s halves it;
				// scrolling stops once it falls below 0.0001.
				velocity /= (1f + 2f * interval);

				if (Math.abs(velocity) > 0.0001f) {
					list.scrollBy(velocity);
					this.lastTime = System.currentTimeMillis();
					return true;
				}
			}

			// Reached after a page tap or when the fling has died out.
			reset();
			return true;
		}

		return false;
	}
}
