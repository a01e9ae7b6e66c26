/*
 * Shows a titled text panel with an image in a 0.25-wide column beside it, on the left in
 * right-to-left layouts and on the right otherwise. update refreshes the header and the single
 * text item, then passes the image URL to loadImage, which creates the BitmapItem lazily and skips
 * a URL equal to the last one. notifyChanged narrows the text to keep the column free while
 * visible, and draw paints the image over the carousel.
 */
package com.belrivio.pp.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.belrivio.pp.OsdView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.source.InfoFormatter;
import com.belrivio.pp.util.ImageLoader;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.BitmapItem;
import com.belrivio.pp.carousel.Carousel;
import com.belrivio.pp.carousel.ClipShape;
import com.belrivio.pp.carousel.FloatExpr;
import com.belrivio.pp.f.clock.ImageTextItem;
import com.belrivio.pp.f.clock.TimedTextView;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

/**
 * Image view component
 *
 */
public class ImageDialog extends Carousel {
	private ImageTextItem titleLabel = null;
	private TimedTextView textItem = null;
	private BitmapItem imageView = null;
	private boolean visible = true;
	/**
	 * Last URL passed to loadImage; a null URL never matches, so repeated null calls reload each
	 * time.
	 */
	private String lastUrl = null;
	private InfoFormatter infoFormatter = null;
	/**
	 * Left edge of the image column in left-to-right split style: 1 minus the 0.25 column width
	 * minus half an OsdView.unit, resolved against the canvas in draw.
	 */
	private static final FloatExpr edgeExpr = new FloatExpr(1f).subtract(new FloatExpr(0.25f))
			.subtract(new FloatExpr(OsdView.unit / 2.0f, 3));
	private static final FloatExpr offsetExpr = new FloatExpr(OsdView.unit / 2.0f, 3);

	public ImageDialog(OsdView view) {
		super(view, 0f, 0f, 0f, 0f, ThemeManager.isSplitStyle() ? ThemeManager.windowBg : 0, 0, 0);
		
		if (OsdView.rightToLeft) {
			setPadding(ThemeManager.scaleMargins(1.0f, 1.0f, 1.0f, 0.0f));
			setItemPadding(ThemeManager.scaleMargins(1.0f, 1.0f, 1.0f, 0.0f));
		} else {
			setPadding(ThemeManager.scaleMargins(1.0f, 0.0f, 1.0f, 1.0f));
			setItemPadding(ThemeManager.scaleMargins(1.0f, 0.0f, 1.0f, 1.0f));
		}
		setAutoScroll(false);
		setFillItems(false);
	}
	
	private void loadImage(String url) {
		if (imageView == null) {
			imageView = new BitmapItem(true);

			if (OsdView.rightToLeft) {
				if (!ThemeManager.isSplitStyle()) {
					// Outside split style the column is fixed here at x 0 (or 0.75 below), width
					// 0.25, with the carousel's top and height adjusted by contentOffset; split
					// style sets it in draw instead.
					imageView.setFractions(0f, topRatio + contentOffset, 0.25f, heightRatio - contentOffset);
				}

				imageView.setPadding(ThemeManager.scaleMargins(1.0f, 1.0f, 1.0f, 0.0f));
			} else {
				if (!ThemeManager.isSplitStyle()) {
					imageView.setFractions(0.75f, topRatio + contentOffset, 0.25f, heightRatio - contentOffset);
				}

				imageView.setPadding(ThemeManager.scaleMargins(1.0f, 0.0f, 1.0f, 1.0f));
			}
			imageView.setHeightBased(false);
			imageView.setFitMode(1);
		}
		
		// Same URL as last time, so the current bitmap is kept and no load is started.
		if (lastUrl != null && lastUrl.equals(url)) {
			return;
		}
		
		lastUrl = url;
		imageView.setBitmap((Bitmap) null);
		
		URL src = null;
		try {
			src = new URL(url);
		} catch (MalformedURLException ex) {
		}

		// A malformed string leaves src null, and it is still passed to the loader after the
		// bitmap has been cleared.
		ImageLoader.load(src, imageView, 0, 0, true);
	}
	
	public void update(String title, String text, String image, boolean metaFlag) {
		// firstRun stays true until titleLabel exists, which forces the header and text to be set
		// even when both arguments are null.
		boolean firstRun = titleLabel == null, changed = false;
		
		if (firstRun) {
			titleLabel = new ImageTextItem();
			titleLabel.fillColor = ThemeManager.windowTitleBg;
			titleLabel.titleSize = ThemeManager.windowTitle;
			titleLabel.titleGravity = 1;
			titleLabel.setScroll(true, 2000, 2000);
		}
		
		if ((title == null && titleLabel.titleText != null)
				|| (title != null && !title.equals(titleLabel.titleText)) || firstRun) {
			titleLabel.titleText = title;
			setHeader(titleLabel);
		}
		
		if (textItem == null) {
			textItem = new TimedTextView();
			textItem.textColor = ThemeManager.windowItem;
			textItem.spacing =  OsdView.sizeTable[OsdView.sizeIndex]*0.035375f;
		}

		// With metaFlag the text goes to textUrl and is formatted through a shared InfoFormatter,
		// with text cleared. Without it the text is shown as-is. Switching modes always counts as
		// a change.
		if (metaFlag) {
			if (infoFormatter == null) {
				infoFormatter = new InfoFormatter();
			}

			if (firstRun
					|| textItem.text != null
					|| textItem.textTransformer != infoFormatter
					|| (text == null && textItem.textUrl != null)
					|| (text != null && !text.equals(textItem.textUrl))) {
				textItem.text = null;
				textItem.textUrl = text;
				textItem.textTransformer = infoFormatter;
				changed = true;
			}
		} else {
			if (firstRun
					|| textItem.textUrl != null
					|| textItem.textTransformer != null
					|| (text == null && textItem.text != null)
					|| (text != null && !text.equals(textItem.text))) {
				textItem.text = text;
				textItem.textUrl = null;
				textItem.textTransformer = null;
				changed = true;
			}
		}

		// setItems runs only on a real change, so repeating the same text leaves the carousel's
		// item list untouched.
		if (changed) {
			ArrayList<BaseItem> items = new ArrayList<BaseItem>(1);
			items.add(textItem);
			setItems(items);
		}
		
		loadImage(image);
	}
	
	@Override
	public int[] draw(Canvas canvas) {
		int[] bounds = super.draw(canvas);
		
		if (visible && imageView != null) {
			ClipShape clipShape = null;

			if (ThemeManager.isSplitStyle()) {
				if (OsdView.rightToLeft) {
					imageView.setFractions(offsetExpr.evaluate(canvas), topRatio + contentOffset, 0.25f, heightRatio - contentOffset);
				} else {
					imageView.setFractions(edgeExpr.evaluate(canvas), topRatio + contentOffset, 0.25f, heightRatio - contentOffset);
				}

				clipShape = getClipper();
			}

			// save and restore bracket the clip so it does not stay on the canvas for later
			// drawing.
			if  (clipShape != null) {
				canvas.save();
				clipShape.applyClip(canvas, false);
			}

			imageView.drawPlain(canvas);

			if (clipShape != null) {
				canvas.restore();
			}
		}
		
		return bounds;
	}
	
	@Override
	public void notifyChanged() {
		if (items == null || items.size()<=0) return;

		// Example with leftRatio 0 and widthRatio 1 while visible: right-to-left gives the text x
		// 0.25 and width 0.75, with the image at 0 outside split style; left-to-right gives x 0
		// and width 0.75, with the image at 0.75.
		if (OsdView.rightToLeft) {
			items.get(0).setFractions(leftRatio + (visible ? 0.25f : 0), topRatio + contentOffset,
					widthRatio - (visible ? 0.25f : 0), heightRatio - contentOffset);
			
			if (imageView != null) {
				if (!ThemeManager.isSplitStyle()) {
					imageView.setFractions(0f, topRatio + contentOffset, 0.25f, heightRatio - contentOffset);
				}
			}
		} else {
			items.get(0).setFractions(leftRatio, topRatio + contentOffset,
					widthRatio - (visible ? 0.25f : 0), heightRatio - contentOffset);

			if (imageView != null) {
				if (!ThemeManager.isSplitStyle()) {
					imageView.setFractions(0.75f, topRatio + contentOffset, 0.25f, heightRatio - contentOffset);
				}
			}
		}
	}
	
	@Override
	public void releaseItems() {
		super.releaseItems();
		if (imageView != null) {
			// imageView is not in the item list set by update, so it gets its own reload after the
			// carousel's items are released.
			imageView.reload();
		}
	}
	
	/**
	 * draw reads this flag at once, but the text width only follows it on the next notifyChanged.
	 */
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public Bitmap getBitmap() {
		if (imageView != null) {
			return imageView.getBitmap();
		}
		return null;
	}
}
