/*
 * Configures an OsdInfoBar variant whose theme icons are loaded by file name. Horizontal extents
 * are measured from the right edge 1.0 minus recordX and the shared iconGap expression. Unlike the
 * construct-once positioning in the constructor, drawExtra and drawFooter reapply the clock's and
 * the indicator's fractions on every call, so they follow the current canvas. drawTextElement adds
 * the top or bottom text height of timeLabel when timeLabel is a ValueBar. animationFraction, set
 * from the clock draw, shifts the description only in layoutText; status items here are shifted
 * without it.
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
import com.belrivio.pp.f.bar.ValueBar;
import com.belrivio.pp.osd.OsdInfoBar;
import com.belrivio.pp.osd.PlayPauseIndicator;
import com.belrivio.pp.player.PlaybackController;

import java.util.Date;

public class TimeInfoBarWithIcons extends OsdInfoBar {
	private long lastUpdateMillis = 0L;
	
	/**
	 * Static, so all instances share it. Each constructor call assigns a new expression, and every
	 * instance evaluates the most recent one.
	 */
	private static FloatExpr iconGap;
	public TimeInfoBarWithIcons(PlaybackController ppo) {
		super(ppo);
		iconGap = new FloatExpr(0.01f,3);
		logoX = new FloatExpr(0f);
		descX = new FloatExpr(0f);
		titleTop = 1f-barTop;
		titleBottom = 0.06375f;
		timeLabelOffset = 0.045f;
		
		infoLeft = new FloatExpr(0.01f,3);
		infoTop = 0.95f;
		infoHeight = 0.045f;
		infoRight = 0.1f;
		infoMarginBottom = new FloatExpr(0.01f,3);
		
		tinyIcon = ThemeManager.loadThemeBitmap("infobar_sd.png");
		smallIcon = ThemeManager.loadThemeBitmap("infobar_720.png");
		mediumIcon = ThemeManager.loadThemeBitmap("infobar_1080.png");
		wideIcon = ThemeManager.loadThemeBitmap("infobar_uhd.png");
		playingIcon = ThemeManager.loadThemeBitmap("infobar_hw.png");
		audioIcon = ThemeManager.loadThemeBitmap("infobar_audio_tracks.png");
		subtitleIcon = ThemeManager.loadThemeBitmap("infobar_subtitles.png");
		defaultIcon = ThemeManager.loadThemeBitmap("infobar_hd.png");
		iconMargin = 0.95f;
		iconSize = 0.045f;
		channelX = new FloatExpr(0.01f,3);
		statusLeft = 0.855f;
		statusRight = 0.7f;
		statusSpacing = 0.045f;
		statusTop = 0.12f;
		// Must follow the titleBottom and timeLabelOffset assignments. The result is 1 - barTop +
		// 0.01875; for a barTop of 0.2 that is 0.81875.
		statusMargin = 1f-barTop+(titleBottom-timeLabelOffset);
		statusBottom = 0.04f;
		statusHeight = 0.08f;
		statusWidth = 0.01f;
		epgIndicator = new FloatExpr(0.01f,3);
		timeElement = new FloatExpr(0.95f);
		iconLeft = 0.91f;
		iconRight = 0.04f;
		recordX = new FloatExpr(0.04f,3);
		recordY = new FloatExpr(0.01f,3);
		rowX = new FloatExpr(0f);
		rowY = 1f-barTop;
		// Used as a width in the draw hooks after multiplying by aspectRatio, which reserves a
		// slot at the right under rightToLeft.
		rowHeight = barTop;
		statusX = new FloatExpr(0.01f,3);
		audioX = 0.9f;
		audioY = 0.05f;
		progressLeft = 0.9f;
		progressTop = 0.05f;
		barHeight = 0.045f;
		barWidth = 0.95f;
		barHeightFraction = 1.0f-barTop;
		barWidthFraction = new FloatExpr(1.0f);
		epgX = new FloatExpr(1.0f);
		// rightEdge holds this same expression object. The value is 1 minus iconGap minus recordX.
		bannerX = new FloatExpr(1f).subtract(iconGap).subtract(recordX);
		subtitleX = new FloatExpr(0f);
		rightEdge = bannerX;
		rightSlide = ((40f+PlayerView.sizeIndex*1.5f)/100f);
		menuScale = 1.0f-rightSlide;
		windowWidth = 1.0f-(barTop+0.025f);
		// Substituting windowWidth makes this zero apart from rounding, whatever barTop is.
		slideOffset = 0.975f-barTop-windowWidth;
		maxLines = 18;
		imageLayer.setPadding(new float[]{0.0f,0.0f,0.0f,0.0f});
	}
	
	/**
	 * The vertical-text correction uses the ValueBar's top text height under rightToLeft and its
	 * bottom text height otherwise. It is zero for any other timeLabel. The returned width adds
	 * 0.4% of canvas height, which is 4.32 px on a 1080-pixel canvas, as spacing that is not
	 * drawn.
	 */
	@Override
	protected float drawTextElement(Canvas canvas,BitmapItem status,float yAdditional) {
		status.setScale(alpha);
		status.layout(canvas);
		RectF bounds = status.getBounds();
		float vCorrection=0f;
		if (PlayerView.rightToLeft) {
			if (timeLabel instanceof ValueBar)
				vCorrection=((ValueBar)timeLabel).getTopTextHeight();
			bounds.set(bounds.left+(canvas.getHeight()*statusWidth+vCorrection+yAdditional),bounds.top,bounds.right+(vCorrection+canvas.getHeight()*statusWidth+yAdditional),bounds.bottom);
		} else {
			if (timeLabel instanceof ValueBar)
				vCorrection=((ValueBar)timeLabel).getBottomTextHeight();
			bounds.set(bounds.left-(canvas.getHeight()*statusWidth+vCorrection+yAdditional),bounds.top,bounds.right-(vCorrection+canvas.getHeight()*statusWidth+yAdditional),bounds.bottom);
		}
		
		final float w=bounds.width()+canvas.getHeight()*0.4f/100f;
		status.drawInRect(canvas, null, bounds);
		return w;
	}
	
	/**
	 * Creates the item on the first call (null input), including its padding. Later calls only
	 * swap the bitmap when updateBitmap is true.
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
			item.setPadding(new float[]{0.004f,0.002f,0,0.002f});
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
	 * Under rightToLeft, the left edge skips channelX, recordX and iconGap, and the width also
	 * leaves rowHeight*aspectRatio and one gap at the right. Otherwise the width stops before
	 * recordX and two gaps. If epgIndicator, recordX and iconGap evaluated to 0.01, 0.04 and 0.01,
	 * the width would be 1 - 0.01 - 0.04 - 0.02 = 0.93.
	 */
	@Override
	protected void drawBottomLine(Canvas canvas,float yAdditional) {
		if (PlayerView.rightToLeft) {
			final float left=channelX.evaluate(canvas)+recordX.evaluate(canvas)+iconGap.evaluate(canvas);
			titleElement.setFractions(left,progressLeft,1-left-rowHeight*aspectRatio-iconGap.evaluate(canvas),progressTop);
		} else {
			titleElement.setFractions(epgIndicator.evaluate(canvas),progressLeft,1-epgIndicator.evaluate(canvas)-recordX.evaluate(canvas)-iconGap.evaluate(canvas)*2,progressTop);	
			titleElement.setOffsets(yAdditional, 0f, -yAdditional, 0f);
		}
	}
	
	@Override
	protected void layoutText(Canvas canvas,float minHeight, float marginTop,float hCorrection) {
		if (PlayerView.rightToLeft) {
			descriptionElement.setFractions(channelX.evaluate(canvas)+infoMarginBottom.evaluate(canvas),barWidth,1f-channelX.evaluate(canvas)-infoMarginBottom.evaluate(canvas)-infoLeft.evaluate(canvas),barHeight);
			descriptionElement.setOffsets(animationFraction, 0f, -(minHeight+hCorrection+animationFraction), 0f);
		} else {
			descriptionElement.setFractions(infoLeft.evaluate(canvas),barWidth,1f-infoMarginBottom.evaluate(canvas)-infoLeft.evaluate(canvas)-iconGap.evaluate(canvas),barHeight);
			descriptionElement.setOffsets(minHeight+hCorrection, 0f, -(animationFraction+minHeight+hCorrection), 0f);
		}
	}
	
	/**
	 * The text refreshes at most once per rounded second, as in the stamp check below. The
	 * fractions are reapplied every call. Without rightToLeft the clock box is statusTop wide and
	 * ends one iconGap before epgX: 1.0 - 0.12 - 0.01 = 0.87 if the gap evaluates to 0.01.
	 */
	@Override
	protected void drawExtra(Canvas canvas) {
		final long time = System.currentTimeMillis();
		if (lastUpdateMillis==0L||time<lastUpdateMillis||(time-lastUpdateMillis)>1000) {
			lastUpdateMillis = (time/1000)*1000; // round to last second
			String now = longTimeFormat.format(new Date(time));
			if (channelElement==null) {
				channelElement = new TextRenderer(now,ThemeManager.infoBarNowDate);
				if (PlayerView.rightToLeft) {
					channelElement.setGravity(0);
				} else {
					channelElement.setGravity(2);
				}
			}
			channelElement.setTextWithColor(now,ThemeManager.infoBarNowDate);
		}
		if (PlayerView.rightToLeft) {
			channelElement.setFractions(channelX.evaluate(canvas), iconMargin, statusTop, iconSize);
		} else {
			channelElement.setFractions(epgX.evaluate(canvas)-statusTop-iconGap.evaluate(canvas), iconMargin, statusTop, iconSize);
		}
		channelElement.setAlpha(alpha);
		animationFraction = channelElement.draw(canvas);
	}
	
	/**
	 * Same width rules as drawBottomLine, applied to progressElement with recordY, audioX and
	 * audioY.
	 */
	@Override
	protected void drawTopLine(Canvas canvas,float yAdditional) {
		if (PlayerView.rightToLeft) {
			final float left=channelX.evaluate(canvas)+recordX.evaluate(canvas)+iconGap.evaluate(canvas);
			progressElement.setFractions(left,audioX,1.0f-left-rowHeight*aspectRatio-iconGap.evaluate(canvas),audioY);
		} else {
			progressElement.setFractions(recordY.evaluate(canvas),audioX,1.0f-recordY.evaluate(canvas)-recordX.evaluate(canvas)-iconGap.evaluate(canvas)*2,audioY);
			progressElement.setOffsets(yAdditional, 0f, -yAdditional, 0f);
		}
	}
	
	/**
	 * Built with zero fractions because the real placement is set below on every call. The
	 * indicator is iconRight high and iconRight*aspectRatio wide.
	 */
	@Override
	protected void drawFooter(Canvas canvas) {
		if (modeListener == null) {
			if (PlayerView.rightToLeft) {
				modeListener = new PlayPauseIndicator(0f,0f,0f,0f,false);
				modeListener.setFitMode(0);
			} else 
				modeListener = new PlayPauseIndicator(0f,0f,0f,0f,false);
			modeListener.loadAt(infoModeValue,timeoutMs);
		}
		if (PlayerView.rightToLeft) {
			modeListener.setFractions(channelX.evaluate(canvas),iconLeft,iconRight*aspectRatio,iconRight);
		} else {
			// Right-aligned one gap in from the edge. For an aspectRatio of 0.5625, iconRight of
			// 0.04 and a gap of 0.01, the width is 0.0225 and x is 1 - 0.0225 - 0.01 = 0.9675.
			modeListener.setFractions(1f-iconRight*aspectRatio-iconGap.evaluate(canvas),iconLeft,iconRight*aspectRatio,iconRight);
		}
		modeListener.setScale(alpha);
		modeListener.drawPlain(canvas);
	}
}
