/*
 * Wraps a bitmap with its sample size, a cache flag, a visibility flag, an optional width override
 * and a zoom level that is tuned against a child view's width.
 */
package com.belrivio.pp.util;

import android.graphics.Bitmap;
import android.graphics.Color;

public class ScaledBitmap {
	private Bitmap bitmap;
	private int width, sampleSize;
	private boolean cached, visible;
	private float zoom, maxZoom;
	
	public ScaledBitmap(Bitmap bitmap, int width, int sampleSize, boolean cached, int zoom, int maxZoom) {
		super();
		this.bitmap = bitmap;
		this.width = width;
		this.sampleSize = sampleSize;
		this.cached = cached;
		this.visible = true;
		// The zoom arguments are ints but are kept as floats, because adjustZoom moves zoom by
		// half steps.
		this.zoom = zoom;
		this.maxZoom = maxZoom;
	}
	
	void setWidth(int w) {
		this.width = w;
	}
	
	void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	boolean isVisible() {
		return visible;
	}
	
	public int getWidth() {
		// A negative width override means the bitmap's own width is used.
		return width >= 0 ? width : bitmap.getWidth();
	}
	
	/**
	 * Raises or lowers zoom depending on how the child width compares to the bitmap width, clamps
	 * it to the range 0 to maxZoom, and returns whether zoom is still above 0.
	 */
	boolean adjustZoom(int _childWidth) {
		if (_childWidth > getBitmapWidth()) {
			// For a bitmap width of 1000 and a child width of 1200, this subtracts 1.5 × (1 −
			// 1000/1200) = 0.25.
			zoom -= 1.5f * (1 - getBitmapWidth() / (float) _childWidth);
		}
		else {
			// A child width of 870 against 1000 gives 0.87, which falls in the 0.85 band and adds
			// 0.5.
			float percent = _childWidth / (float) getBitmapWidth();
			if(percent >= 0.9f)
	        	zoom += 1;
			else if(percent >= 0.85f)
				zoom += 0.5f;
			else if (percent >= 0.8f)
				zoom -= 0.5f;
			else if (percent >= 0.3f)
				zoom -= 1;
			else
				zoom -= 1.5f;
		}
		
		if(zoom > maxZoom)
			zoom = maxZoom;
		if(zoom < 0)
			zoom = 0;
		
		return zoom > 0;
	}
	
	public int getHeight() {
		return bitmap.getHeight();
	}
	
	int getBitmapWidth() {
		return bitmap.getWidth();
	}
	
	int getBitmapHeight() {
		return bitmap.getHeight();
	}
	
	public Bitmap getBitmap() {
		return bitmap;
	}
	
	public int getSampleSize() {
		return sampleSize;
	}
	
	public boolean isCached() {
		return cached;
	}
	
	boolean hasBitmap() {
		return bitmap != null && !bitmap.isRecycled();
	}
	
	void clearPixels() {
		if(hasBitmap())
			bitmap.eraseColor(Color.TRANSPARENT);
	}
	
	void recycleBitmap() {
		if(hasBitmap())
			bitmap.recycle();
	}
}
