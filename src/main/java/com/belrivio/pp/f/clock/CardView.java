/*
 * Draws a card made of optional header text, an optional circular progress bar, optional footer
 * text and a row of bitmaps, all placed inside the bounds managed by BaseItem. The public fields
 * hold the configuration, and onShow must run after they change, because it builds or discards the
 * child renderers from them. draw only positions and draws the children that exist, summing the
 * space each one takes into a local offset that shifts the next one. onOutOfClip re-runs the text
 * renderers' onShow, recycles the progress bitmap and reloads the images.
 */
package com.belrivio.pp.f.clock;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.belrivio.pp.OsdView;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.BitmapItem;
import com.belrivio.pp.carousel.CircleProgress;
import com.belrivio.pp.carousel.ClipShape;
import com.belrivio.pp.carousel.TextRenderer;

import java.util.ArrayList;

/**
 * This is a custom item that mimics a card view, with
 * header and footer text.
 */
public class CardView extends BaseItem
{
	// Used to create the display items in the card
	private TextRenderer                 footerLabel = null;
	private TextRenderer                 headerLabel = null;
	private CircleProgress            progressBar = null;
	
	private ArrayList<BitmapItem>        imageItems  = null;
	
	// UI designer configurations
	public  float                        scale       = OsdView.rowHeight;
	
	public  String                      headerText  = null;
	public  int                          headerColor = 0;
	/**
	 * Zero, like a null headerText, makes onShow discard the header renderer.
	 */
	public  int                          headerSize  = 0;
	
	public  String                       footerText  = null;
	public  int                          footerColor = 0;
	public  int                          footerSize  = 0;
	
	private boolean                      scrollLoop  = false;
	private int                          scrollStart = -1;
	private int                          scrollEnd   = -1;
	/**
	 * Stays true until setScroll is called. While true, draw controls footer scrolling from the
	 * pressed state, and onShow ignores the three scroll fields above.
	 */
	private boolean                      scrollDefault = true;
	
	public  boolean                      showProgress = false;
	
	/**
	 * Read only by onShow; null entries are skipped, so imageItems can end up shorter than this
	 * list.
	 */
	public  ArrayList<Bitmap>            images      = null;
	
	/**
	 * Padding handed to every bitmap item built in onShow.
	 */
	private static final float[]         padding2    = { 0.002f, 0.002f, 0.002f, 0.002f };
	
	@Override
	public int draw(Canvas canvas, ClipShape clip) {
		int result = super.draw(canvas, clip);
		// A result of -1 from BaseItem stops the card from drawing any of its children.
		if (result == -1) {
			return result;
		}
		// Paddings and the 1% margin are all scaled by canvas height, so spacing follows row
		// height rather than screen width.
		float yPadding0 = canvas.getHeight() * padding[0];
		float yPadding1 = canvas.getHeight() * padding[1];
		float yPadding2 = canvas.getHeight() * padding[2];
		float yPadding3 = canvas.getHeight() * padding[3];
		float yMargin   = canvas.getHeight() * 0.01f;
		// Local running offset, separate from the inherited this.yOffset that moves every child
		// vertically.
		float yOffset   = 0;
		float totalHeight;
		
	    if (headerLabel != null) {
	    	headerLabel.setFractions(xFrac, yFrac - this.yOffset, wFrac, scale);
	    	headerLabel.setOffsets(yMargin + yPadding1, yMargin + yPadding0, -yMargin * 2 - (yPadding1 + yPadding3), -yMargin * 2 - (yPadding0 + yPadding2));
			headerLabel.setAlpha(strokeWidth);
			
			totalHeight = headerLabel.draw(canvas, clip);
			
			// With a canvas height of 1000, yMargin is 10; a header that returns 40 leaves yOffset
			// at 40 + 15 = 55.
			yOffset += totalHeight + yMargin * 1.5f;
		}
	    
	    if (showProgress && progressBar != null) {
	    	float maxHeight;
	    		
			if (OsdView.rightToLeft) {
				progressBar.setFractions(xFrac + wFrac, yFrac - this.yOffset, hFrac);
				progressBar.setXOffset(-(canvas.getHeight() * hFrac - 4 * yMargin + yPadding3 + yMargin + yOffset));
			} else {
				progressBar.setFractions(xFrac, yFrac - this.yOffset, hFrac);
				progressBar.setXOffset(yMargin + yPadding1 + yOffset);
			}
			progressBar.setPadding(0.02f); // 2% spacing
	    	progressBar.setAlpha(strokeWidth);
	    	
	    	maxHeight = progressBar.draw(canvas);
	    	
	    	// A non-positive height means nothing was drawn, so later children are not pushed
	    	// further.
	    	if (maxHeight > 0) {
	    		yOffset += maxHeight + 1.5f * yMargin;
	    	}
	    } 
		
		if (footerLabel != null) {
			footerLabel.setFractions(xFrac, yFrac - this.yOffset, wFrac, scale);
			if (OsdView.rightToLeft) {
				// In right-to-left layout the accumulated offset only shrinks the third offset,
				// while left-to-right also adds it to the first, moving the text past the earlier
				// children.
				footerLabel.setOffsets(yMargin +yPadding1, yMargin + yPadding0, -yMargin * 2 - (yPadding1 + yPadding3) - yOffset, -yMargin * 2 - (yPadding0 + yPadding2));
			} else {
				footerLabel.setOffsets(yMargin + yPadding1 + yOffset, yMargin + yPadding0, -yMargin * 2 - (yPadding1 + yPadding3) - yOffset, -yMargin * 2 - (yPadding0 + yPadding2));
			}
			footerLabel.setAlpha(strokeWidth);
			// Without a setScroll call, the footer scrolls only while the card is pressed, with
			// both timing values set to 2000.
			if (scrollDefault) {
				if (!pressed) {
					footerLabel.setScroll(false, 0, 0);
				} else {
					footerLabel.setScroll(true, 2000, 2000);
				}
			}
			totalHeight = footerLabel.draw(canvas, clip);
		}

		if (imageItems != null) {
			for (int i=0; i<imageItems.size(); i++) {
				// Each image is a square whose side is the content height divided by 2.2. For
				// hFrac 0.2 and paddings of 0.01 top and bottom, size is 0.18 / 2.2, about 0.082.
				float size = ((hFrac - (padding[0] + padding[2])) / 2.2f);
				if (OsdView.rightToLeft) {
					// The side is a height fraction, so it is multiplied by canvas height and
					// divided by canvas width to get an x fraction. Right-to-left fills from the
					// left edge, and left-to-right places image i at i+1 sides in from the right
					// edge.
					imageItems.get(i).setFractions(
							xFrac + canvas.getHeight() * (size * i + padding[1]) / canvas.getWidth(), yFrac + this.padding[0], size, size);
				} else {
					imageItems.get(i).setFractions(
							xFrac + wFrac - canvas.getHeight() * (size * (i + 1) + padding[3]) / canvas.getWidth(), yFrac + this.padding[0], size, size);
				}
				imageItems.get(i).setVerticalOffset(this.yOffset);
	            imageItems.get(i).setScale(strokeWidth);
	            imageItems.get(i).draw(canvas, clip);
			}
		}
		
		return result;
	}

	@Override
	public void onShow()
	{
		super.onShow();

		// An existing renderer is reused, with only its text and color refreshed.
		if (headerText != null && headerSize != 0) {
			if (headerLabel == null) {
				headerLabel = new TextRenderer();
				if (OsdView.rightToLeft) {
					headerLabel.setGravity(2);
				}
			}
			headerLabel.setTextWithColor(headerText, headerSize);
			headerLabel.setActiveColor(headerColor);
		} else {
			headerLabel = null;
		}
		
		if (footerText != null && footerSize != 0) {
			if (footerLabel == null) {
				footerLabel = new TextRenderer();
				if (OsdView.rightToLeft) {
					footerLabel.setGravity(2);
				}
			}
			footerLabel.setTextWithColor(footerText, footerSize);
			// Custom scroll settings reach the footer only here, so calling setScroll after onShow
			// takes effect at the next onShow.
			if (!scrollDefault) {
				footerLabel.setScroll(scrollLoop, scrollStart, scrollEnd);
			}
			footerLabel.setActiveColor(footerColor);
		} else {
			footerLabel = null;
		}
		
		if (!showProgress) {
			progressBar  = null;
		} else if (progressBar == null) {
			progressBar  = new CircleProgress();
		}
		
		if (images != null && images.size() != 0) {
			// Rebuilt from scratch on every call, unlike the text renderers. If every bitmap is
			// null, the list is left empty but non-null.
			imageItems   = new ArrayList<BitmapItem>();
			for (int i=0; i<images.size(); i++) {
				// Create a bitmap item for each non-null image
				Bitmap b = images.get(i);
				if (b == null) {
					continue;
				}
				BitmapItem bitmapItem = new BitmapItem(true);
				bitmapItem.setHeightBased(true);
				bitmapItem.setPadding(padding2);
				bitmapItem.setBitmap(b);
				imageItems.add(bitmapItem);
			}
		} else {
			imageItems = null;
		}
	}
	
	/**
	 * Sets the images displayed within the card view.
	 * @param images The images to set.
	 */
	public void setImages(ArrayList<Bitmap> images) {
		this.images = images;
		if (imageItems != null && images != null) {
			// Bitmaps are swapped in place only when the counts match. Otherwise the new list is
			// just stored and used at the next onShow.
			if (imageItems.size() != images.size()) {
				// Must have same number of images
				return;
			}
			for (int i=0; i<imageItems.size(); i++) {
				imageItems.get(i).setBitmap(images.get(i));
			}
		}
	}
	
	
	/**
	 * Sets the scrolling parameters for the footer(text).
	 * @param scrollLoop   Loop the footer continuously
	 * @param scrollStart  The scroll start time
	 * @param scrollEnd    The scroll end time
	 */
	public void setScroll(boolean scrollLoop, int scrollStart, int scrollEnd) {
		this.scrollLoop  = scrollLoop;
		this.scrollStart = scrollStart;
		this.scrollEnd   = scrollEnd;
		// Once the default is off, draw no longer overrides the footer's scroll state.
		this.scrollDefault = false;
	}
	
	@Override
	public void onOutOfClip() 
	{
		super.onOutOfClip();
		if (headerLabel != null) {
			headerLabel.onShow();
		}
		if (progressBar != null) {
			progressBar.recycleBitmap();
		}
		if (footerLabel != null) {
			footerLabel.onShow();
		}
		if (imageItems != null) {
			for (int i=0; i<imageItems.size(); i++) {
				imageItems.get(i).reload();
			}
		}
	}
	
	/**
	 * Updates the progress of the progress bar.
	 * @param progress The progress in fractions.
	 */
	public void setProgress(float progress) {
		// Progress is ignored while showProgress is false or before onShow has created the bar.
		if (showProgress && progressBar != null) {
			progressBar.setProgress(progress);
		}
	}
}
