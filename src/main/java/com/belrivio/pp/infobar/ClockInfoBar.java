/*
 * Fills the layout fields inherited from OsdInfoBar with fixed proportions and theme icons looked
 * up by id, then overrides the drawing hooks to place a clock, status and icon items, the title
 * and progress lines, a description block and a play/pause indicator. Each hook checks
 * PlayerView.rightToLeft and mirrors positions when it is set. drawExtra redraws the clock text
 * and stores the value returned by drawing it in animationFraction. drawTextElement and layoutText
 * add the latest stored value to their horizontal shifts, so they move with the clock. The clock
 * renderer, the icon items and the indicator are built on first use and reused after that.
 */
package com.belrivio.pp.infobar;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;

import com.belrivio.pp.PlayerView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.BitmapItem;
import com.belrivio.pp.carousel.FloatExpr;
import com.belrivio.pp.carousel.TextRenderer;
import com.belrivio.pp.osd.OsdInfoBar;
import com.belrivio.pp.osd.PlayPauseIndicator;
import com.belrivio.pp.player.PlaybackController;

import java.util.Date;

public class ClockInfoBar extends OsdInfoBar {
	/**
	 * Whole-second time of the last clock text refresh. Zero means no refresh has happened yet,
	 * which forces one on the first drawExtra.
	 */
	private long lastUpdateMillis = 0;
	/**
	 * Runs after super(ppo), so every assignment here replaces whatever the base constructor left
	 * in that field. Most values are proportions between 0 and 1, passed later to setFractions or
	 * to BitmapItem.
	 */
	public ClockInfoBar(PlaybackController ppo) {
		super(ppo);
		logoX = new FloatExpr(0.f);
		descX = new FloatExpr(0.05f);
		titleTop = 0.885f;
		titleBottom = 0.04f;
		
		infoLeft = new FloatExpr(0.07f);
		infoTop = 0.925f;
		infoHeight = 0.04f;
		infoRight = 0.1f;
		infoMarginBottom = new FloatExpr(0.05f);
		
		tinyIcon = ThemeManager.getIcon(1006);
		smallIcon = ThemeManager.getIcon(1004);
		mediumIcon = ThemeManager.getIcon(1003);
		wideIcon = ThemeManager.getIcon(1002);
		playingIcon = ThemeManager.getIcon(1001);
		audioIcon = ThemeManager.getIcon(1007);
		subtitleIcon = ThemeManager.getIcon(1008);
		defaultIcon = ThemeManager.getIcon(1005);
		iconMargin = 0.925f;
		iconSize = 0.04f;
		channelX = new FloatExpr(0.05f);
		statusLeft = 0.79f;
		statusRight = 0.6f;
		statusTop = 0.12f;
		statusSpacing = 0.04f;
		statusMargin = 0.925f;
		statusBottom = 0.04f;
		statusHeight = 0.08f;
		statusWidth = 0.015f;
		recordX = new FloatExpr(0.05f);
		recordY = new FloatExpr(0.07f);
		epgIndicator = new FloatExpr(0.07f);
		timeLabelOffset = 0.04f;
		epgX = new FloatExpr(0.95f);
		timeElement = new FloatExpr(0.9f);
		iconLeft = 0.79f;
		iconRight = 0.04f;
		rowX = new FloatExpr(0.05f);
		rowY = 0.775f;
		rowHeight = 0.2f;
		statusX = new FloatExpr(0.07f);
		audioX = 0.83f;
		audioY = 0.055f;
		progressLeft = 0.83f;
		progressTop = 0.055f;
		barHeight = 0.04f;
		barWidth = 0.925f;
		// Depends on the inherited barTop. For example, a barTop of 0.2 gives 0.8.
		barHeightFraction = 1.0f-barTop;
		barWidthFraction = new FloatExpr(1.0f);
		bannerX = new FloatExpr(0.95f);
		subtitleX = new FloatExpr(0.07f);
		rightEdge = new FloatExpr(0.95f);
		// Grows by 1.5 points per size step. A sizeIndex of 2 gives (40+3)/100 = 0.43, which makes
		// menuScale 0.57.
		rightSlide = ((40f+PlayerView.sizeIndex*1.5f)/100f);
		menuScale = 1.0f-rightSlide;
		windowWidth = 1.0f-(barTop+0.025f);
		// Substituting windowWidth gives 0.975 - barTop - 1 + barTop + 0.025, so this is zero
		// apart from float rounding. For example, a barTop of 0.2 gives a windowWidth of 0.775 and
		// 0.975 - 0.2 - 0.775 = 0.
		slideOffset = 0.975f-barTop-windowWidth;
		maxLines = 17;
		imageLayer.setPadding(new float[]{0.0025f,0.0025f,0.0025f,0.0025f});
	}
	
	/**
	 * Lays out the status item at the current alpha scale, then moves both edges by the same
	 * amount: right under rightToLeft, left otherwise. The shift is animationFraction plus canvas
	 * height times statusWidth plus yAdditional. On a 1080-pixel-high canvas the statusWidth part
	 * is 16.2 px.
	 */
	@Override
	protected float drawTextElement(Canvas canvas,BitmapItem status,float yAdditional) {
		status.setScale(alpha);
		status.layout(canvas);
		RectF bounds = status.getBounds();
		if (PlayerView.rightToLeft) {
			bounds.set(bounds.left+(animationFraction+canvas.getHeight()*statusWidth+yAdditional),bounds.top,bounds.right+(animationFraction+canvas.getHeight()*statusWidth+yAdditional),bounds.bottom);
		} else {
			bounds.set(bounds.left-(animationFraction+canvas.getHeight()*statusWidth+yAdditional),bounds.top,bounds.right-(animationFraction+canvas.getHeight()*statusWidth+yAdditional),bounds.bottom);
		}
		// Both edges moved by the same amount, so this equals the width from layout. The returned
		// value does not include the shift.
		final float w=bounds.width();
		status.drawInRect(canvas, null, bounds);
		return w;
	}
	
	/**
	 * Builds the item only when the caller passes null. Under rightToLeft it is anchored at descX
	 * with fit mode 0. Otherwise it is anchored at epgX minus statusHeight with fit mode 2. On
	 * later calls the caller's item is returned, and its bitmap is replaced only when updateBitmap
	 * is true.
	 */
	@Override
	protected BitmapItem drawIconElement(Canvas canvas, BitmapItem item, Bitmap bitmap, boolean updateBitmap) {
		if (item==null) {
			if (PlayerView.rightToLeft) {
				item = new BitmapItem(descX.evaluate(canvas), statusMargin, statusHeight, statusBottom, true);
				item.setFitMode(0);
			} else {
				item = new BitmapItem(epgX.evaluate(canvas) - statusHeight, statusMargin, statusHeight, statusBottom, true);
				item.setFitMode(2);
			}
			item.setHeightBased(false);
			item.setBitmap(bitmap);
			return item;
		} else {
			if (updateBitmap) {
				item.setBitmap(bitmap);
			}
			return item;
		}
	}

	/**
	 * The rightToLeft branch starts at channelX and also reserves rowHeight*aspectRatio of width;
	 * it sets no offsets. The other branch starts at epgIndicator, ends at rightEdge, and applies
	 * yAdditional inward on both sides.
	 */
	@Override
	protected void drawBottomLine(Canvas canvas,float yAdditional) {
		if (PlayerView.rightToLeft)
			titleElement.setFractions(channelX.evaluate(canvas),progressLeft,rightEdge.evaluate(canvas)-epgIndicator.evaluate(canvas)-rowHeight*aspectRatio,progressTop);
		else {
			titleElement.setFractions(epgIndicator.evaluate(canvas),progressLeft,rightEdge.evaluate(canvas)-epgIndicator.evaluate(canvas),progressTop);
			titleElement.setOffsets(yAdditional, 0f, -yAdditional, 0f);
		}
	}

	/**
	 * Both branches fold animationFraction into the offsets, which keeps the description clear of
	 * the clock. Without rightToLeft, the width runs from infoLeft to epgX minus infoMarginBottom.
	 * With 0.07, 0.95 and 0.05 that is 0.95 - 0.05 - 0.07 = 0.83.
	 */
	@Override
	protected void layoutText(Canvas canvas,float minHeight, float marginTop,float hCorrection) {
		if (PlayerView.rightToLeft) {
			descriptionElement.setFractions(channelX.evaluate(canvas)+infoMarginBottom.evaluate(canvas),barWidth,1f-channelX.evaluate(canvas)-infoMarginBottom.evaluate(canvas)-infoLeft.evaluate(canvas),barHeight);
			descriptionElement.setOffsets(animationFraction+marginTop, 0f, -(minHeight+hCorrection+animationFraction+marginTop), 0f);
		} else {
			descriptionElement.setFractions(infoLeft.evaluate(canvas),barWidth,epgX.evaluate(canvas)-infoMarginBottom.evaluate(canvas)-infoLeft.evaluate(canvas),barHeight);
			descriptionElement.setOffsets(minHeight+hCorrection, 0f, -(animationFraction+minHeight+hCorrection+marginTop), 0f);
		}
	}

	@Override
	protected void drawExtra(Canvas canvas) {
		final long time = System.currentTimeMillis();
		// Refreshes on the first call, when the clock moved backwards, or when more than 1000 ms
		// have passed since the rounded stamp. A time of 12345 stores 12000, so the next refresh
		// comes at 13001.
		if (lastUpdateMillis==0||time<lastUpdateMillis||(time-lastUpdateMillis)>1000) {
			lastUpdateMillis = (time/1000)*1000; // round to last second
			String now = longTimeFormat.format(new Date(time));
			// Gravity and fractions are set only when the renderer is built. Later changes to
			// rightToLeft or epgX do not move it.
			if (channelElement==null) {
				channelElement = new TextRenderer(now,ThemeManager.infoBarNowDate);
				if (PlayerView.rightToLeft) {
					channelElement.setGravity(0);
					channelElement.setFractions(channelX.evaluate(canvas), iconMargin, statusTop, iconSize);
				} else {
					channelElement.setGravity(2);
					channelElement.setFractions(epgX.evaluate(canvas)-statusTop, iconMargin, statusTop, iconSize);
				}
			}
			channelElement.setTextWithColor(now,ThemeManager.infoBarNowDate);
		}
		// Alpha and drawing run every frame, even when the text did not change. The draw result
		// feeds the offsets of the other hooks.
		channelElement.setAlpha(alpha);
		animationFraction = channelElement.draw(canvas);
	}

	/**
	 * Same scheme as drawBottomLine, for progressElement, using recordY, bannerX, audioX and
	 * audioY.
	 */
	@Override
	protected void drawTopLine(Canvas canvas,float yAdditional) {
		if (PlayerView.rightToLeft) {
			progressElement.setFractions(channelX.evaluate(canvas),audioX,bannerX.evaluate(canvas)-recordY.evaluate(canvas)-rowHeight*aspectRatio,audioY);
		} else {
			progressElement.setFractions(recordY.evaluate(canvas),audioX,bannerX.evaluate(canvas)-recordY.evaluate(canvas),audioY);
			progressElement.setOffsets(yAdditional, 0f, -yAdditional, 0f);
		}
	}

	/**
	 * The indicator is built once, with fractions evaluated against the canvas at that first draw.
	 * loadAt receives infoModeValue and timeoutMs only at creation. Only the alpha scale is
	 * updated per frame.
	 */
	@Override
	protected void drawFooter(Canvas canvas) {
		if (modeListener == null) {
			if (PlayerView.rightToLeft) {
				modeListener = new PlayPauseIndicator(channelX.evaluate(canvas),iconLeft,recordX.evaluate(canvas),iconRight,false);
				modeListener.setFitMode(0);
			} else 
				modeListener = new PlayPauseIndicator(timeElement.evaluate(canvas),iconLeft,recordX.evaluate(canvas),iconRight,false);
			modeListener.loadAt(infoModeValue,timeoutMs);
		}
		modeListener.setScale(alpha);
		modeListener.drawPlain(canvas);
	}
}
