/*
 * Draws a slide-out on-screen remote control at the right edge of the player, or the left edge in
 * right-to-left layouts: a toggle tab plus a 3×3 grid of nine buttons, all measured in fractions
 * of canvas height. The constructor sizes everything from PlayerView.rowHeight and restores the
 * hidden state from SharedPreferences. resetScroll builds the ten sprites, and their list order
 * sets the hit indices that draw passes on to PlayerView or MainActivity. Tapping the toggle flips
 * hidden, stores it and starts a 250 ms slide, which drawFrame animates by moving the panel bounds
 * while notifyChanged places each sprite relative to the panel's current left and top.
 */
package com.belrivio.pp.osd;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerView;
import com.belrivio.pp.PointerState;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.Carousel;
import com.belrivio.pp.f.clock.FramedSprite;

import java.util.ArrayList;

public class RemoteControlPanel extends Carousel
{
	/**
	 * hiddenIcon goes on the toggle while the panel is hidden and shownIcon while it is open; the
	 * two source icons are swapped for right-to-left layouts.
	 */
	private Bitmap hiddenIcon = null, shownIcon = null;
	private FramedSprite toggleButton = null, channelUpButton = null, channelDownButton = null, muteButton = null, 
			volumeUpButton = null, volumeDownButton = null, powerButton = null, menuButton = null, homeButton = null, backButton = null;
	/**
	 * All sizes are in units of canvas height and are set once in the constructor; panelWidth
	 * includes the toggle tab, and panelHeight is the 3×3 grid plus two gaps.
	 */
	private final float buttonSize, toggleWidth, toggleHeight, buttonGap, panelWidth, panelHeight;
	private boolean hidden = true;
	/**
	 * Start time in milliseconds of the running slide animation, or 0 when no slide is running.
	 */
	private long toggleTime = 0;
	
	public RemoteControlPanel(PlayerView host)
	{
		super(host, 3, 0, 0, 0, 0, ThemeManager.isSplitStyle() ? ThemeManager.windowAccentBg : ThemeManager.windowBg, 0, ThemeManager.buttonRollover);
		
		if(PlayerView.rightToLeft)
		{
			hiddenIcon = ThemeManager.getIcon(2401);
			shownIcon = ThemeManager.getIcon(2400);
		}
		else
		{
			hiddenIcon = ThemeManager.getIcon(2400);
			shownIcon = ThemeManager.getIcon(2401);
		}
		
		buttonSize = PlayerView.rowHeight * 1.5f;
		// Keeps the toggle icon's aspect ratio at button height; for example a 40×120 px icon with
		// buttonSize 0.09 gives toggleWidth 0.03.
		toggleWidth = buttonSize * hiddenIcon.getWidth() / hiddenIcon.getHeight();
		toggleHeight = buttonSize;
		
		buttonGap = buttonSize * 0.1f;
		// With rowHeight 0.06 this gives buttonSize 0.09, buttonGap 0.009, panelWidth 0.27 + 0.018
		// + 0.03 = 0.318 for that toggle, and panelHeight 0.288.
		panelWidth = buttonSize * 3 + buttonGap * 2 + toggleWidth;
		panelHeight = buttonSize * 3 + buttonGap * 2;
		
		// Restores the last open or hidden state, starting hidden when nothing is stored;
		// resetScroll must run after this so the toggle gets the matching icon.
		hidden = MainActivity.preferences.getBoolean("pref_key_remote_control_hidden", true);
		
		resetScroll();
	}
	
	/**
	 * Configures the carousel (vertical, reversed, animated, padded) and builds the ten button
	 * sprites; their positions are set in notifyChanged, not here.
	 */
	private void resetScroll()
	{
		//buttons init
		setItemStyle(ThemeManager.buttonPressed);
		setFillItems(false);
		setAnimating(true);
		setVerticalOrientation(true);
		setReversed(true);
		// In the split theme only some corners are rounded, and the two mask patterns are mirror
		// images chosen by text direction.
		if(ThemeManager.isSplitStyle()) setCornerMask(PlayerView.rightToLeft ? new boolean[]{false, true, true, false} : new boolean[]{true, false, false, true});
		setItemPadding(new float[]{0.004f, 0.004f, 0.004f, 0.004f});
		
		toggleButton = new FramedSprite(ThemeManager.isModernOrSplitStyle() ? 2 : 1);
		toggleButton.bitmap = hidden ? hiddenIcon : shownIcon;
		toggleButton.repeatCount = 1;
		// The toggle has no fill, so only its icon shows; the next five buttons are filled with
		// buttonBg, and the last four are outlined in buttonBg instead.
		toggleButton.fillColor = 0;
		
		channelUpButton = new FramedSprite(ThemeManager.isModernOrSplitStyle() ? 2 : 1);
		channelUpButton.bitmap = ThemeManager.getIcon(2402);
		channelUpButton.repeatCount = 1;
		channelUpButton.fillColor = ThemeManager.buttonBg;
		
		channelDownButton = new FramedSprite(ThemeManager.isModernOrSplitStyle() ? 2 : 1);
		channelDownButton.bitmap = ThemeManager.getIcon(2403);
		channelDownButton.repeatCount = 1;
		channelDownButton.fillColor = ThemeManager.buttonBg;
		
		muteButton = new FramedSprite(ThemeManager.isModernOrSplitStyle() ? 2 : 1);
		muteButton.bitmap = ThemeManager.getIcon(2404);
		muteButton.repeatCount = 1;
		muteButton.fillColor = ThemeManager.buttonBg;
		
		volumeUpButton = new FramedSprite(ThemeManager.isModernOrSplitStyle() ? 2 : 1);
		volumeUpButton.bitmap = ThemeManager.getIcon(2405);
		volumeUpButton.repeatCount = 1;
		volumeUpButton.fillColor = ThemeManager.buttonBg;
		
		volumeDownButton = new FramedSprite(ThemeManager.isModernOrSplitStyle() ? 2 : 1);
		volumeDownButton.bitmap = ThemeManager.getIcon(2406);
		volumeDownButton.repeatCount = 1;
		volumeDownButton.fillColor = ThemeManager.buttonBg;
		
		powerButton = new FramedSprite(ThemeManager.isModernOrSplitStyle() ? 2 : 1);
		powerButton.bitmap = ThemeManager.getIcon(2407);
		powerButton.repeatCount = 1;
		powerButton.fillColor = 0;
		powerButton.strokeColor = ThemeManager.buttonBg;
		
		menuButton = new FramedSprite(ThemeManager.isModernOrSplitStyle() ? 2 : 1);
		menuButton.bitmap = ThemeManager.getIcon(2408);
		menuButton.repeatCount = 1;
		menuButton.fillColor = 0;
		menuButton.strokeColor = ThemeManager.buttonBg;
		
		homeButton = new FramedSprite(ThemeManager.isModernOrSplitStyle() ? 2 : 1);
		homeButton.bitmap = ThemeManager.getIcon(2409);
		homeButton.repeatCount = 1;
		homeButton.fillColor = 0;
		homeButton.strokeColor = ThemeManager.buttonBg;
		
		backButton = new FramedSprite(ThemeManager.isModernOrSplitStyle() ? 2 : 1);
		backButton.bitmap = ThemeManager.getIcon(2410);
		backButton.repeatCount = 1;
		backButton.fillColor = 0;
		backButton.strokeColor = ThemeManager.buttonBg;
		
		// The add order is the hit index that super.draw reports: 0 is the toggle and 1–9 follow
		// in the order below. The if-chain in draw depends on this order, so reordering here
		// changes which action each button fires.
		ArrayList<BaseItem> items = new ArrayList<BaseItem>(10);
		items.add(toggleButton);
		items.add(channelUpButton);
		items.add(channelDownButton);
		items.add(muteButton);
		items.add(volumeUpButton);
		items.add(volumeDownButton);
		items.add(powerButton);
		items.add(menuButton);
		items.add(homeButton);
		items.add(backButton);
		
		setItems(items);
	}
	
	/**
	 * Flips hidden and stamps toggleTime so drawFrame starts a new slide, then persists the new
	 * state with apply, which writes asynchronously.
	 */
	private void updateProgress()
	{
		hidden = !hidden;
		toggleTime = System.currentTimeMillis();
		
		SharedPreferences.Editor prefEdit = MainActivity.preferences.edit();
		prefEdit.putBoolean("pref_key_remote_control_hidden", hidden);
		prefEdit.apply();
	}
	
	@Override
	public int[] draw(Canvas canvas)
	{
		// Pointer bounds are cleared before each draw; drawFrame sets them again while the panel
		// is active.
		PointerState.invalidateBounds();
		int[] myHit = super.draw(canvas);
		
		// A null result means nothing was hit this frame; otherwise element 0 is the index of the
		// hit item in resetScroll's list.
		if(myHit != null)
		{
			if(myHit[0] == 0) //toggle
			{
				updateProgress();
			}
			else if(myHit[0] == 1)
			{
				host.channelUp(false, 0);
			}
			else if(myHit[0] == 2)
			{
				host.channelDown(false, 0);
			}
			else if(myHit[0] == 3)
			{
				host.muteAudio(0, false);
			}
			else if(myHit[0] == 4)
			{
				host.volumeUp(0, false);
			}
			else if(myHit[0] == 5)
			{
				host.volumeDown(0);
			}
			else if(myHit[0] == 6)
			{
				MainActivity.instance.handleBack();
			}
			else if(myHit[0] == 7)
			{
				host.openMenu();
			}
			else if(myHit[0] == 8)
			{
				host.goHome(false);
			}
			else if(myHit[0] == 9)
			{
				host.navigateBack();
			}
		}
		
		return myHit;
	}
	
	/**
	 * Per-frame layout only: computes slide progress, swaps the toggle icon once a slide ends,
	 * moves the panel bounds and publishes its pixel rectangle to PointerState.
	 */
	public void drawFrame(Canvas canvas)
	{
		if(!isActive())
		{
			PointerState.invalidateBounds();
			return;
		}
		
		// Horizontal positions are in height units, so the right edge of the canvas sits at x =
		// width/height, e.g. 1.777 on a 1920×1080 canvas.
		float canvasAspectRatio = (float)canvas.getWidth() / (float)canvas.getHeight();
		
		float progress = 1;
		if(toggleTime != 0)
		{			
			// Progress is linear over 250 ms, so 125 ms after a tap gives 0.5; a negative value
			// (clock moved back) or a value past 1 ends the slide at 1.
			progress = ((float)(System.currentTimeMillis() - toggleTime)) / 250.0f;
			
			if(progress < 0 || progress > 1)
			{
				toggleTime = 0;
				progress = 1;
			}
		}
		
		// The toggle icon changes only after the slide has finished, so during the animation it
		// still shows the previous state's icon.
		if(progress >= 1 &&
				((hidden && toggleButton.bitmap != hiddenIcon) || 
						(!hidden && toggleButton.bitmap != shownIcon)))
					{
						toggleButton.bitmap = hidden ? hiddenIcon : shownIcon;
						toggleButton.refreshRenderer();
					}		
		
		
		
		// The slide offset is (panelWidth - toggleWidth) times a factor that runs 1→0 when hiding
		// and 0→1 when showing. Left-to-right, fully hidden gives left = aspect - toggleWidth,
		// which leaves just the tab at the right edge, and fully shown gives aspect - panelWidth.
		// Right-to-left, hidden puts left at -(panelWidth - toggleWidth), so only the tab shows at
		// x 0. The top centres the panel: with panelHeight 0.288 it is 0.356.
		if(PlayerView.rightToLeft)
			setBounds((hidden ? (1 - progress) : progress) * (panelWidth - toggleWidth) - (panelWidth - toggleWidth), (1.0f - panelHeight)/2f, panelWidth, panelHeight);
		else
			setBounds(canvasAspectRatio - (hidden ? (1 - progress) : progress) * (panelWidth - toggleWidth) - toggleWidth, (1.0f - panelHeight)/2f, panelWidth, panelHeight);	
		
		// Converts the ratios back to pixels; leftRatio and widthRatio are scaled by canvas height
		// because the carousel is reversed and vertical, which matches the height units used
		// above.
		float topLeftX = leftRatio * (reversed ? canvas.getHeight() : canvas.getWidth());
		float topLeftY = topRatio * canvas.getHeight();
		PointerState.setBounds(topLeftX, topLeftY, 
				topLeftX + widthRatio * (verticalOrientation ? canvas.getHeight() : canvas.getWidth()), 
				topLeftY + heightRatio * canvas.getHeight());
	}
	
	/**
	 * Places every sprite from the current leftRatio and topRatio, so the whole panel moves with
	 * its bounds. Grid cells are buttonSize apart with no gap between cells; the middle row keeps
	 * its order in both directions, while the corner buttons swap sides in right-to-left.
	 */
	@Override
	public void notifyChanged()
	{
		if(PlayerView.rightToLeft)
		{
			// Right-to-left puts the grid first and the tab after three buttons and two gaps, at
			// the panel's far edge.
			toggleButton.setFractions(leftRatio + buttonGap * 2 + buttonSize * 3,
										topRatio + (panelHeight - toggleHeight)/2f, 
										toggleWidth, 
										toggleHeight);
			
			channelUpButton.setFractions(leftRatio + buttonGap + buttonSize,
											topRatio + buttonGap, 
											buttonSize, 
											buttonSize);
			
			channelDownButton.setFractions(leftRatio + buttonGap + buttonSize,
											topRatio + buttonGap + buttonSize * 2, 
											buttonSize, 
											buttonSize);
			
			muteButton.setFractions(leftRatio + buttonGap,
									topRatio + buttonGap + buttonSize, 
									buttonSize, 
									buttonSize);
			
			volumeUpButton.setFractions(leftRatio + buttonGap + buttonSize * 2,
										topRatio + buttonGap + buttonSize, 
										buttonSize, 
										buttonSize);
			
			volumeDownButton.setFractions(leftRatio + buttonGap + buttonSize,
											topRatio + buttonGap + buttonSize, 
											buttonSize, 
											buttonSize);
			
			powerButton.setFractions(leftRatio + buttonGap + buttonSize * 2,
										topRatio + buttonGap + buttonSize * 2, 
										buttonSize, 
										buttonSize);
			
			menuButton.setFractions(leftRatio + buttonGap,
									topRatio + buttonGap + buttonSize * 2, 
									buttonSize, 
									buttonSize);
			
			homeButton.setFractions(leftRatio + buttonGap + buttonSize * 2,
									topRatio + buttonGap, 
									buttonSize, 
									buttonSize);
			
			backButton.setFractions(leftRatio + buttonGap,
									topRatio + buttonGap, 
									buttonSize, 
									buttonSize);
		}
		else
		{
			// Left-to-right puts the tab first and starts the grid at toggleWidth + buttonGap.
			toggleButton.setFractions(leftRatio,
										topRatio + (panelHeight - toggleHeight)/2f, 
										toggleWidth, 
										toggleHeight);
			
			channelUpButton.setFractions(leftRatio + toggleWidth + buttonGap + buttonSize,
											topRatio + buttonGap, 
											buttonSize, 
											buttonSize);
			
			channelDownButton.setFractions(leftRatio + toggleWidth + buttonGap + buttonSize,
											topRatio + buttonGap + buttonSize * 2, 
											buttonSize, 
											buttonSize);
			
			muteButton.setFractions(leftRatio + toggleWidth + buttonGap,
											topRatio + buttonGap + buttonSize, 
											buttonSize, 
											buttonSize);
			
			volumeUpButton.setFractions(leftRatio + toggleWidth + buttonGap + buttonSize * 2,
											topRatio + buttonGap + buttonSize, 
											buttonSize, 
											buttonSize);
			
			volumeDownButton.setFractions(leftRatio + toggleWidth + buttonGap + buttonSize,
											topRatio + buttonGap + buttonSize, 
											buttonSize, 
											buttonSize);
			
			powerButton.setFractions(leftRatio + toggleWidth + buttonGap,
											topRatio + buttonGap + buttonSize * 2, 
											buttonSize, 
											buttonSize);
			
			menuButton.setFractions(leftRatio + toggleWidth + buttonGap + buttonSize * 2,
											topRatio + buttonGap + buttonSize * 2, 
											buttonSize, 
											buttonSize);
			
			homeButton.setFractions(leftRatio + toggleWidth + buttonGap,
											topRatio + buttonGap, 
											buttonSize, 
											buttonSize);
			
			backButton.setFractions(leftRatio + toggleWidth + buttonGap + buttonSize * 2,
											topRatio + buttonGap, 
											buttonSize, 
											buttonSize);
		}
}
}
