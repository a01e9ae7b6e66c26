/*
 * Draws a window border from eight themed bitmap pieces: four corners and four edges. The
 * constructor and setBounds build one BitmapItem per piece from the frame rectangle, with the
 * edges spanning the frame's width or height. Each draw lays out every piece and then repositions
 * it clockwise from the top-left corner, taking its x/y from the rectangles already computed for
 * earlier pieces. All pieces are drawn at 0.6 of the current scale, and one scratch RectF carries
 * each piece's rectangle into its draw call.
 */
package com.belrivio.pp.carousel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.belrivio.pp.ThemeManager;

/** Window decoration */
public class BorderFrame {

	/**
	 * Static, so these bitmaps are shared by every instance and reloaded by icon id each time an
	 * instance is constructed.
	 */
	private static Bitmap topLeftIcon = null, topIcon = null, topRightIcon = null, rightIcon = null,
		bottomRightIcon = null, bottomIcon = null, bottomLeftIcon = null, leftIcon = null;

	/**
	 * One BitmapItem per piece; createButtons replaces all eight, so setBounds discards the
	 * previous ones.
	 */
	private BitmapItem topLeftButton = null, topButton = null, topRightButton = null, rightButton = null,
		bottomRightButton = null, bottomButton = null, bottomLeftButton = null, leftButton = null;
	private float left, top, width, height;
	/**
	 * Scratch rectangle returned by toRect; every call overwrites it, so each result must be
	 * consumed before the next call.
	 */
	private RectF tempRect = new RectF();
	private float scale = 1.0f;

	public BorderFrame(float l, float t, float w, float h) {
		this.left = l;
		this.top = t;
		this.width = w;
		this.height = h;

		// Bitmaps must be loaded first because createButtons hands them to setBitmap.
		loadBitmaps();
		createButtons();
	}

	/**
	 * Converts an [x, y, width, height] array to left/top/right/bottom, e.g. {10, 20, 5, 8}
	 * becomes (10, 20, 15, 28).
	 */
	private RectF toRect(int[] a) {
		this.tempRect.set(a[0], a[1], a[0] + a[2], a[1] + a[3]);
		return this.tempRect;
	}

	private void loadBitmaps() {
		this.topLeftIcon = ThemeManager.getIcon(1200);
		this.topIcon = ThemeManager.getIcon(1201);
		this.topRightIcon = ThemeManager.getIcon(1202);
		this.rightIcon = ThemeManager.getIcon(1203);
		this.bottomRightIcon = ThemeManager.getIcon(1204);
		this.bottomIcon = ThemeManager.getIcon(1205);
		this.bottomLeftIcon = ThemeManager.getIcon(1206);
		this.leftIcon = ThemeManager.getIcon(1207);
	}

	/**
	 * Corners and edge thickness use a fixed 0.011; the top and bottom edges span the width with
	 * setHeightBased(false), the left and right edges span the height with true, and corners keep
	 * the default.
	 */
	private void createButtons() {
		this.topLeftButton = new BitmapItem(this.left, this.top, 0.011f,
			0.011f, false);
		this.topLeftButton.setBitmap(this.topLeftIcon);

		this.topButton = new BitmapItem(this.left, this.top, this.width, 0.011f,
			false);
		this.topButton.setHeightBased(false);
		this.topButton.setBitmap(this.topIcon);

		this.topRightButton = new BitmapItem(this.left + this.width, this.top,
			0.011f, 0.011f, false);
		this.topRightButton.setBitmap(this.topRightIcon);

		this.rightButton = new BitmapItem(this.left + this.width, this.top, 0.011f,
			this.height, false);
		this.rightButton.setHeightBased(true);
		this.rightButton.setBitmap(this.rightIcon);

		this.bottomRightButton = new BitmapItem(this.left + this.width,
			this.top + this.height, 0.011f, 0.011f, false);
		this.bottomRightButton.setBitmap(this.bottomRightIcon);

		this.bottomButton = new BitmapItem(this.left, this.top + this.height,
			this.width, 0.011f, false);
		this.bottomButton.setHeightBased(false);
		this.bottomButton.setBitmap(this.bottomIcon);

		this.bottomLeftButton = new BitmapItem(this.left, this.top + this.height,
			0.011f, 0.011f, false);
		this.bottomLeftButton.setBitmap(this.bottomLeftIcon);

		this.leftButton = new BitmapItem(this.left, this.top, 0.011f,
			this.height, false);
		this.leftButton.setHeightBased(true);
		this.leftButton.setBitmap(this.leftIcon);
	}

	/**
	 * Only stored; it takes effect at the next draw, where each piece uses 0.6 of it.
	 */
	public void setScale(float s) {
		this.scale = s;
	}

	/**
	 * Rebuilds all eight pieces so they match the new rectangle.
	 */
	public void setBounds(float l, float t, float w, float h) {
		this.left = l;
		this.top = t;
		this.width = w;
		this.height = h;
		createButtons();
	}

	public void draw(Canvas canvas) {
		// Pieces are drawn clockwise, each placed relative to the previous ones
		this.topLeftButton.layout(canvas);
		int[] a = this.topLeftButton.getBoundsArray();
		// The corner moves up and left by its size minus one, so it sits outside the frame and
		// overlaps it by one pixel, e.g. bounds {100, 50, 8, 8} become {93, 43, 8, 8}.
		a[0] = a[0] - (a[2] - 1);
		a[1] = a[1] - (a[3] - 1);

		this.topLeftButton.setScale(this.scale * 0.6f);
		this.topLeftButton.drawInRect(canvas, null, toRect(a));

		this.topButton.layout(canvas);

		int[] b = this.topButton.getBoundsArray();
		// The top edge starts where the corner ends (93 + 8 = 101 in that example), on the
		// corner's row, two pixels shorter than laid out.
		b[0] = a[0] + a[2];
		b[1] = a[1];
		b[2] = b[2] - 2;

		this.topButton.setScale(this.scale * 0.6f);
		this.topButton.drawInRect(canvas, null, toRect(b));

		this.topRightButton.layout(canvas);

		int[] c = this.topRightButton.getBoundsArray();
		// The top-right corner follows the end of the top edge on the same row.
		c[0] = b[0] + b[2];
		c[1] = b[1];

		this.topRightButton.setScale(this.scale * 0.6f);
		this.topRightButton.drawInRect(canvas, null, toRect(c));

		this.rightButton.layout(canvas);

		int[] d = this.rightButton.getBoundsArray();
		// The right edge hangs below the top-right corner in its column, two pixels shorter.
		d[0] = c[0];
		d[1] = c[1] + c[3];
		d[3] = d[3] - 2;

		this.rightButton.setScale(this.scale * 0.6f);
		this.rightButton.drawInRect(canvas, null, toRect(d));

		this.bottomRightButton.layout(canvas);

		int[] e = this.bottomRightButton.getBoundsArray();
		// The bottom-right corner sits directly below the right edge.
		e[0] = d[0];
		e[1] = d[1] + d[3];

		this.bottomRightButton.setScale(this.scale * 0.6f);
		this.bottomRightButton.drawInRect(canvas, null, toRect(e));

		this.bottomButton.layout(canvas);

		int[] f = this.bottomButton.getBoundsArray();
		// The bottom edge takes the top edge's x and the bottom-right corner's y, so both
		// horizontal edges line up.
		f[0] = b[0];
		f[1] = e[1];
		f[2] = f[2] - 2;

		this.bottomButton.setScale(this.scale * 0.6f);
		this.bottomButton.drawInRect(canvas, null, toRect(f));

		this.bottomLeftButton.layout(canvas);

		int[] g = this.bottomLeftButton.getBoundsArray();
		// f[0] - a[2] equals the top-left corner's x, so the bottom-left corner lines up under it.
		g[0] = f[0] - a[2];
		g[1] = f[1];

		this.bottomLeftButton.setScale(this.scale * 0.6f);
		this.bottomLeftButton.drawInRect(canvas, null, toRect(g));

		this.leftButton.layout(canvas);

		int[] h = this.leftButton.getBoundsArray();
		// The left edge hangs below the top-left corner, two pixels shorter, like the right edge.
		h[0] = a[0];
		h[1] = a[1] + a[3];
		h[3] = h[3] - 2;

		this.leftButton.setScale(this.scale * 0.6f);
		this.leftButton.drawInRect(canvas, null, toRect(h));
	}
}
