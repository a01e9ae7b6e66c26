/*
 * Builds an OsdInfoBar variant whose vertical placement starts from barHeightFraction, which
 * depends on ThemeManager.isInfoBarTopPos at construction time. Many fields are assigned from
 * earlier ones or share the same FloatExpr objects, so the constructor's order matters. The static
 * margin and iconGap expressions are shared by all instances and replaced by each constructor
 * call. The draw hooks measure widths from 1.0 minus margin, iconGap and recordX, and they
 * reposition the clock and the indicator every frame. Unlike the other hooks' offsets, layoutText
 * leaves animationFraction out, so the clock width does not shift the description.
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

/**
 * Layout variant. Sizes derive from barTop, PlayerView.unit and an inner band of barTop minus
 * an 8% spacing, and the bar can sit at the top or the bottom.
 */
public class TimeInfoBarWithLayout extends OsdInfoBar {
	private long lastUpdateMillis = 0L;
	/**
	 * logoX, subtitleX and descX hold this same object, so all three see whatever value it
	 * carries.
	 */
	private static FloatExpr margin;
	private static FloatExpr iconGap;
	public TimeInfoBarWithLayout(PlaybackController ppo) {
		super(ppo);
		// For a barTop of 0.2, sp is 0.016 and the inner band barTop - sp is 0.184. Later sizes
		// are fixed shares of that band.
		final float sp = (barTop*0.08f);
		iconGap = new FloatExpr(0.01f,3);
		margin = new FloatExpr(PlayerView.unit/2f,3);
		logoX = margin;
		// With a unit of 0.04 and a barTop of 0.2, the top position gives 0.02 and the bottom
		// position gives 1 - 0.22 = 0.78, leaving half a unit of space at the screen edge.
		barHeightFraction = ThemeManager.isInfoBarTopPos()?(PlayerView.unit/2f):(1f-(barTop+PlayerView.unit/2f));
		barWidthFraction = new FloatExpr(1f).subtract(margin).subtract(margin);
		channelX = new FloatExpr(margin).add(iconGap);
		rowX = logoX;
		rowY = barHeightFraction;
		rowHeight = barTop;
		statusX = new FloatExpr(margin).add(iconGap);
		// With the 0.184 band, statusSpacing is 0.0386, iconLeft is statusLeft + 0.0773 and
		// iconRight is 0.0478. The later fields iconMargin, infoTop and titleTop are built on
		// these values.
		statusLeft = barHeightFraction+sp;
		statusSpacing = (barTop-sp)*0.21f;
		statusRight = 0.55f;
		iconLeft = statusLeft+(barTop-sp)*0.42f;
		iconRight = (barTop-sp)*0.26f;
		// Must follow iconRight, because the indicator width and the right-side reservations reuse
		// this value.
		recordX = new FloatExpr(iconRight,3);
		// The right inset is the same one drawFooter uses for the indicator's x without
		// rightToLeft.
		timeElement = new FloatExpr(1f).subtract(margin).subtract(iconGap).subtract(recordX);
		recordY = statusX;
		audioX = iconLeft;
		audioY = iconRight;
		bannerX = new FloatExpr(1f).subtract(margin).subtract(iconGap);
		subtitleX = margin;
		// audioX equals iconLeft here, so titleTop is iconLeft plus 26% of the band.
		titleTop = audioX+(barTop-sp)*0.26f;
		titleBottom = (barTop-sp)*0.32f;
		epgX = new FloatExpr(1f).subtract(margin);
		timeLabelOffset = (barTop-sp)*0.21f;
		
		descX = margin;
		infoLeft = statusX;
		infoTop = statusLeft+statusSpacing;
		infoHeight = (barTop-sp)*0.21f;
		infoRight = 0.1f;
		// Aliases the info row. barWidth and barHeight are the description's vertical slots in
		// layoutText.
		barWidth = infoTop;
		barHeight = infoHeight;
		infoMarginBottom = new FloatExpr(0.01f,3);
		
		tinyIcon = ThemeManager.loadThemeBitmap("infobar_sd.png");
		smallIcon = ThemeManager.loadThemeBitmap("infobar_720.png");
		mediumIcon = ThemeManager.loadThemeBitmap("infobar_1080.png");
		wideIcon = ThemeManager.loadThemeBitmap("infobar_uhd.png");
		playingIcon = ThemeManager.loadThemeBitmap("infobar_hw.png");
		audioIcon = ThemeManager.loadThemeBitmap("infobar_audio_tracks.png");
		subtitleIcon = ThemeManager.loadThemeBitmap("infobar_subtitles.png");
		defaultIcon = ThemeManager.loadThemeBitmap("infobar_hd.png");
		// These alias earlier values, so the clock sits in the status row and icon items sit at
		// titleTop.
		iconMargin = statusLeft;
		iconSize = statusSpacing;
		statusTop = 0.15f;
		statusMargin = titleTop;
		statusBottom = timeLabelOffset;
		statusHeight = 0.08f;
		statusWidth = 0.01f;
		epgIndicator = recordY;
		progressLeft = audioX;
		progressTop = audioY;
		rightEdge = bannerX;
		rightSlide = ((40f+PlayerView.sizeIndex*1.5f)/100f);
		menuScale = 1.0f-rightSlide;
		windowWidth = 1.0f-(barTop+PlayerView.unit*.5f*3);
		// For the bottom position, substituting windowWidth gives half a unit. With a unit of 0.04
		// and a barTop of 0.2, windowWidth is 0.74 and the top position gives 0.24, the bottom
		// 0.02.
		slideOffset = ThemeManager.isInfoBarTopPos()?(barTop+PlayerView.unit):(1.0f-(barTop+PlayerView.unit+windowWidth));
		// Fewer lines at larger sizes; a sizeIndex of 2 gives 15.
		maxLines = 17-PlayerView.sizeIndex;
		imageLayer.setPadding(new float[]{0.0f,0.0f,0.0f,0.0f});
	}
	
	/**
	 * Shifts the laid-out status bounds by canvas height times statusWidth, yAdditional and the
	 * ValueBar text-height correction. The returned width includes 0.4% of canvas height as
	 * undrawn spacing.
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
			// The 0.004 inset goes on the second slot without rightToLeft and on the fourth slot
			// under rightToLeft, mirroring the padding with the layout direction.
			item.setPadding(PlayerView.rightToLeft?new float[]{0.002f,0,0.002f,0.004f}:new float[]{0.002f,0.004f,0.002f,0});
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
	 * Like the right-edge rules elsewhere, the width also subtracts margin, so the title stops
	 * inside the bar's side margin.
	 */
	@Override
	protected void drawBottomLine(Canvas canvas,float yAdditional) {
		if (PlayerView.rightToLeft) {
			final float left=channelX.evaluate(canvas)+recordX.evaluate(canvas)+iconGap.evaluate(canvas);
			titleElement.setFractions(left,progressLeft,1.0f-left-rowHeight*aspectRatio-iconGap.evaluate(canvas)-margin.evaluate(canvas),progressTop);
		} else {
			titleElement.setFractions(epgIndicator.evaluate(canvas),progressLeft,1.0f-epgIndicator.evaluate(canvas)-recordX.evaluate(canvas)-iconGap.evaluate(canvas)*2.0f-margin.evaluate(canvas),progressTop);	
			titleElement.setOffsets(yAdditional, 0f, -yAdditional, 0f);
		}
	}
	
	/**
	 * Only minHeight and hCorrection shift the description here. channelX and infoLeft both
	 * evaluate margin plus iconGap, so under rightToLeft the width is 1 minus that sum twice.
	 */
	@Override
	protected void layoutText(Canvas canvas,float minHeight, float marginTop,float hCorrection) {
		if (PlayerView.rightToLeft) {
			descriptionElement.setFractions(channelX.evaluate(canvas),barWidth,1f-channelX.evaluate(canvas)-infoLeft.evaluate(canvas),barHeight);
			descriptionElement.setOffsets(0f, 0f, -(minHeight+hCorrection), 0f);
		} else {
			descriptionElement.setFractions(infoLeft.evaluate(canvas),barWidth,1f-infoLeft.evaluate(canvas)-iconGap.evaluate(canvas)-margin.evaluate(canvas),barHeight);
			descriptionElement.setOffsets(minHeight+hCorrection, 0f, -(minHeight+hCorrection), 0f);
		}
	}
	
	/**
	 * iconMargin equals statusLeft, so the clock moves with the bar between the top and bottom
	 * positions. Its position is reapplied every frame, while the text refreshes at most once per
	 * rounded second.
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
	 * Same width rules as drawBottomLine, applied to progressElement.
	 */
	@Override
	protected void drawTopLine(Canvas canvas,float yAdditional) {
		if (PlayerView.rightToLeft) {
			final float left=channelX.evaluate(canvas)+recordX.evaluate(canvas)+iconGap.evaluate(canvas);
			progressElement.setFractions(left,audioX,1.0f-left-rowHeight*aspectRatio-iconGap.evaluate(canvas)-margin.evaluate(canvas),audioY);
		} else {
			progressElement.setFractions(recordY.evaluate(canvas),audioX,1.0f-recordY.evaluate(canvas)-recordX.evaluate(canvas)-iconGap.evaluate(canvas)*2-margin.evaluate(canvas),audioY);
			progressElement.setOffsets(yAdditional, 0f, -yAdditional, 0f);
		}
	}
	
	/**
	 * recordX was built from iconRight, so the indicator box is iconRight wide and high in
	 * fraction terms. Without rightToLeft it sits margin plus iconGap in from the right edge.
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
			modeListener.setFractions(channelX.evaluate(canvas),iconLeft,recordX.evaluate(canvas),iconRight);
		} else {
			modeListener.setFractions(1f-recordX.evaluate(canvas)-iconGap.evaluate(canvas)-margin.evaluate(canvas),iconLeft,recordX.evaluate(canvas),iconRight);
		}
		modeListener.setScale(alpha);
		modeListener.drawPlain(canvas);
	}
}
