/*
 * Draws an on-screen indicator whose bitmap depends on a mode set by loadAt, and stops drawing
 * once its duration runs out. Mode 1 cycles four frames every 2000 ms, mode 2 shows a fixed idle
 * bitmap, and modes 3 and 4 show play or pause images. When no play or pause bitmap was preloaded,
 * the image is loaded from a theme file instead. Each draw first calls isActive, which resets the
 * mode to 0 on expiry and so suppresses drawing.
 */
package com.belrivio.pp.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.BitmapItem;
import com.belrivio.pp.carousel.ClipShape;

public class PlayPauseIndicator extends BitmapItem {

	private Bitmap frameOne = null;
	private Bitmap frameTwo = null;
	private Bitmap frameThree = null;
	private Bitmap frameFour = null;
	private Bitmap idleBitmap = null;
	private Bitmap playBitmap = null;
	private Bitmap pauseBitmap = null;

	private int mode = 0;
	private int lastMode = 0;

	private int durationMillis = 0;
	private long startMillis = 0;


	public PlayPauseIndicator(float left, float top, float width, float height, boolean isAlt) {
		super(left, top, width, height, true);
		this.setFitMode(2);
		this.setHeightBased(false);
		frameOne = ThemeManager.getIcon(isAlt ? 1101 : 2200);
		frameTwo = ThemeManager.getIcon(isAlt ? 1102 : 2201);
		frameThree = ThemeManager.getIcon(isAlt ? 1103 : 2202);
		frameFour = ThemeManager.getIcon(isAlt ? 1104 : 2203);
		idleBitmap = ThemeManager.getIcon(1100);
		if(ThemeManager.isModernOrSplitStyle()) {
			this.pauseBitmap = null;
			this.playBitmap = null;
		} else {
			this.playBitmap = ThemeManager.getIcon(isAlt ? 1105 : 2204);
			this.pauseBitmap = ThemeManager.getIcon(isAlt ? 1106 : 2205);
		}
		if(ThemeManager.isSplitStyle()) {
			this.setKeepRaw(false);
		}
	}


	/**
	 * A duration of 0 keeps the indicator active indefinitely, -1 switches it off at the next
	 * check, and a positive value is measured from the time of this call.
	 */
	public void loadAt(int mode, int durationMillis) {
		this.mode = mode;
		this.durationMillis = durationMillis;
		this.startMillis = System.currentTimeMillis();
	}


	@Override
	public void draw(Canvas canvas, ClipShape clipShape) {
		if(!isActive()) { return; }
		long now = System.currentTimeMillis();
		switch(mode) {
		case 0:
			return;
		case 1:
			// Each frame shows for 500 ms of the 2000 ms cycle, e.g. a remainder of 1250 selects
			// frameThree.
			int cyclePos = (int)(now % 2000);
			if(cyclePos < 500) {
				setBitmap(frameOne);
			} else if(cyclePos < 1000) {
				setBitmap(frameTwo);
			} else if(cyclePos < 1500) {
				setBitmap(frameThree);
			} else if(cyclePos < 2000) {
				setBitmap(frameFour);
			}
			break;
		case 2:
			setBitmap(idleBitmap);
			break;
		case 3:
			// The first draw in a new mode requests the image, and later draws in the same mode
			// keep the bitmap the base item then holds, so a switch back to this mode reuses it.
			if(mode != lastMode) {
				if(playBitmap != null) {
					setBitmap(playBitmap);
				} else {
					setSource(ThemeManager.toThemeUri("play.png"));
				}
			} else {
				if(playBitmap == null) {
					playBitmap = getBitmap();
				}
			}
			break;
		case 4:
			if(mode != lastMode) {
				if(pauseBitmap != null) {
					setBitmap(pauseBitmap);
				} else {
					setSource(ThemeManager.toThemeUri("pause.png"));
				}
			} else {
				if(pauseBitmap == null) {
					pauseBitmap = getBitmap();
				}
			}
			break;
		}
		// Updated only after the switch so the comparison above sees the previous draw's mode,
		// while mode 0 returns early and leaves it unchanged.
		lastMode = mode;
		super.drawPlain(canvas);
	}


	@Override
	public void drawPlain(Canvas canvas) {
		// Routed through draw so the expiry check and bitmap choice apply, while draw calls
		// super.drawPlain to avoid recursing back here.
		draw(canvas, null);
	}


	public int getMode() {
		return mode;
	}


	public boolean isActive() {
		long now = System.currentTimeMillis();
		if(durationMillis != 0) {
			// -1 disables the indicator immediately
			if(durationMillis == -1 || (now - startMillis) > durationMillis) {
				this.mode = 0;
				return false;
			}
		}
		return true;
	}
}
