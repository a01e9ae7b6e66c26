/*
 * Draws a row of six buttons (play/pause, stop, source, video options, update and settings) and
 * turns a tap or OK key on one of them into a host or player action during draw. setupButtons
 * builds the sprites and their spacing, notifyChanged lays them out from their offsets, mirrored
 * for right-to-left, and setBounds or positionAt move them. A top-level set, one with no parent,
 * also dims the video behind it, fading in over 400 ms from when setDuration starts the fade. The
 * first button swaps between play and pause icons as the player state changes, caching each
 * rendered bitmap so it can swap back.
 */
package com.belrivio.pp.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.Carousel;
import com.belrivio.pp.f.clock.FramedSprite;
import com.belrivio.pp.player.PlaybackController;

import java.util.ArrayList;

// Carousel of playback control buttons.
public class PlaybackControls extends Carousel {
	/**
	 * In modern and split styles both icons start as null, and each is filled from the sprite's
	 * rendered bitmap the first time it is swapped out.
	 */
	private Bitmap playIcon = null;
	private Bitmap pauseIcon = null;
	
	/**
	 * True while the first button shows the pause icon, so the swap runs once per state change
	 * rather than every frame.
	 */
	private boolean paused = false;
	private PlaybackController player = null;
	/**
	 * -1 means no dimming, a positive value is the fade start in milliseconds, and 0 means the
	 * fade has finished and the dim stays at full strength.
	 */
	private long fadeStart = -1;
	/**
	 * When set, this other set's activity decides whether an action resets the hide timer. When
	 * null, this set dims the video and may offer exit in place of settings.
	 */
	private PlaybackControls parent = null;
	/** The button OK was pressed on, acted on at the next draw as a tap on it would be; -1 none. */
	private int pressedIndex = -1;
	/**
	 * Set by setupButtons, and 0 until then.
	 */
	private float margin = 0;
	
	public PlaybackControls(PlayerView host, PlaybackController player, float leftRatio, float topRatio, float widthRatio, float heightRatio, int rolloverBg) {
		super(host, 2, leftRatio, topRatio, widthRatio, heightRatio, ThemeManager.windowBg, rolloverBg, ThemeManager.buttonRollover);
		this.player = player; 
	}
	
	// Centers the six buttons horizontally within the given width.
	public void positionAt(float top, float buttonSize, float availableWidth)
	{
		// For example, buttonSize 0.1, margin 0.01 and availableWidth 1 give menuWidth 0.66 and a
		// left edge of 0.17.
		float menuWidth = (margin + buttonSize) * 6;
		this.setBounds((availableWidth - menuWidth) / 2, top, menuWidth, buttonSize);
	}
	
	/** OK on the selected button (keys): it acts at the next draw. */
	public void pressSelected() {
		// The selected index is only recorded here; drawMenu consumes it on the next frame.
		pressedIndex = getSelectedIndex();
	}
	
	public void setFadeStart(long fadeStart) {
		this.fadeStart = fadeStart;
	}
	
	/**
	 * Must run before drawing, because drawMenu and notifyChanged cast every item to FramedSprite
	 * and drawMenu reads item 0. A non-null parentButtonSet selects the second icon id of each
	 * pair and smaller offsets.
	 */
	public void setupButtons(PlaybackControls parentButtonSet, float buttonMargin) {
		this.parent = parentButtonSet;
		setItemStyle(ThemeManager.buttonPressed);
		setVerticalOrientation(true);
		
		setReversed(true);
		
		setRoundedCorners(false);
		
		Bitmap reflr1 = null, reflr2 = null, reflr3 = null, reflr4 = null, reflr5 = null;
		float[] buttonPadding = null;
		// Modern and split styles use no bitmaps, so each sprite loads its image from a theme
		// file. A top-level modern set pads its left side more than its right: with buttonMargin 1
		// it is {0.288, 0.18, 0.072, 0.18}, the same horizontal total of 0.36 as split style's
		// equal sides of 0.18.
		if (ThemeManager.isModernOrSplitStyle()) {
			pauseIcon = null;
			playIcon = null;
			if (parentButtonSet != null) {
				buttonPadding = new float[]{0.009f, 0.009f, 0.009f, 0.009f};
			} else buttonPadding = ThemeManager.isModernStyle() ? 
					new float[]{0.36f * buttonMargin * 4/5, 0.18f * buttonMargin, 
						0.36f * buttonMargin * 1/5, 0.18f * buttonMargin}
					: new float[]{0.18f * buttonMargin, 0.18f * buttonMargin, 0.18f * buttonMargin, 0.18f * buttonMargin};
		}
		else {
			playIcon = ThemeManager.getIcon(parentButtonSet != null ? 2300 : 2301);
			pauseIcon = ThemeManager.getIcon(parentButtonSet != null ? 2302 : 2303);
			reflr1 = ThemeManager.getIcon(parentButtonSet != null ? 2304 : 2305);
			reflr2 = ThemeManager.getIcon(parentButtonSet != null ? 2306 : 2307);
			reflr3 = ThemeManager.getIcon(parentButtonSet != null ? 2308 : 2309);
			reflr4 = ThemeManager.getIcon(parentButtonSet != null ? 2310 : 2311);
			reflr5 = ThemeManager.getIcon(parentButtonSet != null ? 2312 : 2313);
			buttonPadding = new float[]{0.005f, 0.005f, 0.005f, 0.005f};
		}
		
		// For example, buttonMargin 1 gives a margin of 0.035.
		margin = 0.035f * buttonMargin; //space between buttons
		
		//first button:
		FramedSprite sprite = new FramedSprite(ThemeManager.isModernOrSplitStyle() ? 6 : 1); 
		sprite.bitmap = playIcon;
		if (sprite.bitmap == null)
			sprite.imagePath = ThemeManager.toThemeUri("play.png");
		if (ThemeManager.isSplitStyle())
			sprite.filtered = false;
		sprite.repeatCount = 1;
		// notifyChanged adds offsets[1] as a gap before each button. In a top-level set the first
		// button gets half a margin and each later button a full margin.
		sprite.offsets = parentButtonSet != null ? (ThemeManager.isModernOrSplitStyle() ? new float[]{0, 0, 0, 0}
			: new float[]{0, 0.005f, 0, 0}) : new float[]{0, margin / 2, 0, 0};
		sprite.paddings = buttonPadding;
		sprite.fillColor = ThemeManager.buttonBg;
		
		FramedSprite sprite2 = new FramedSprite(ThemeManager.isModernOrSplitStyle() ? 6 : 1);
		sprite2.bitmap = reflr1;
		if (sprite2.bitmap == null)
		sprite2.imagePath = ThemeManager.toThemeUri("stop.png"); 
		if (ThemeManager.isSplitStyle())
			sprite2.filtered = false;
		sprite2.repeatCount = 1;
		sprite2.offsets = parentButtonSet != null ? (ThemeManager.isModernOrSplitStyle() ? new float[]{0, 0.002f, 0, 0}
				: new float[]{0, 0.001f, 0, 0}) : new float[]{0, margin, 0, 0};
		sprite2.paddings = buttonPadding;
		sprite2.fillColor = ThemeManager.buttonBg;
		
		FramedSprite sprite3 = new FramedSprite(ThemeManager.isModernOrSplitStyle() ? 6 : 1);
		sprite3.bitmap = reflr2;
		if (sprite3.bitmap == null)
		sprite3.imagePath = ThemeManager.toThemeUri("source.png");
		if (ThemeManager.isSplitStyle())
			sprite3.filtered = false;
		sprite3.repeatCount = 1;
		sprite3.offsets = parentButtonSet != null ? (ThemeManager.isModernOrSplitStyle() ? new float[]{0, 0.002f, 0, 0}
			: new float[]{0, 0.001f, 0, 0}) : new float[]{0, margin, 0, 0};
		sprite3.paddings = buttonPadding;
		sprite3.fillColor = ThemeManager.buttonBg;
		
		FramedSprite sprite4 = new FramedSprite(ThemeManager.isModernOrSplitStyle() ? 6 : 1);
		sprite4.bitmap = reflr3;
		if (sprite4.bitmap == null)
		sprite4.imagePath = ThemeManager.toThemeUri("video_options.png");
		if (ThemeManager.isSplitStyle())
			sprite4.filtered = false;
		sprite4.repeatCount = 1;
		sprite4.offsets = parentButtonSet != null ? (ThemeManager.isModernOrSplitStyle() ? new float[]{0, 0.002f, 0, 0}
			: new float[]{0, 0.001f, 0, 0}) : new float[]{0, margin, 0, 0};
		sprite4.paddings = buttonPadding;
		sprite4.fillColor = ThemeManager.buttonBg;
		
		FramedSprite sprite5 = new FramedSprite(ThemeManager.isModernOrSplitStyle() ? 6 : 1);
		sprite5.bitmap = reflr4;
		if (sprite5.bitmap == null)
		sprite5.imagePath = ThemeManager.toThemeUri("update.png");
		if (ThemeManager.isSplitStyle())
			sprite5.filtered = false;
		sprite5.repeatCount = 1;
		sprite5.offsets = parentButtonSet != null ? (ThemeManager.isModernOrSplitStyle() ? new float[]{0, 0.002f, 0, 0 }
			: new float[]{0, 0.001f, 0, 0}) : new float[]{0, margin, 0, 0};
		sprite5.paddings = buttonPadding;
		sprite5.fillColor = ThemeManager.buttonBg;
		
		FramedSprite sprite6 = new FramedSprite(ThemeManager.isModernOrSplitStyle() ? 6 : 1);
		sprite6.bitmap = reflr5;
		if (sprite6.bitmap == null)
		sprite6.imagePath = ThemeManager.toThemeUri("settings.png");
		if (ThemeManager.isSplitStyle())
			sprite6.filtered = false;
		sprite6.repeatCount = 1;
		sprite6.offsets = parentButtonSet != null ? (ThemeManager.isModernOrSplitStyle() ? new float[]{0, 0.002f, 0, 0}
			: new float[]{0, 0.001f, 0, 0}) : new float[]{0, margin, 0, 0};
		sprite6.paddings = buttonPadding;
		sprite6.fillColor = ThemeManager.buttonBg;
		
		// This order fixes the indices that drawMenu dispatches on, 0 through 5.
		ArrayList<BaseItem> items = new ArrayList<BaseItem>(6);
		items.add(sprite);
		items.add(sprite2);
		items.add(sprite3);
		items.add(sprite4);
		items.add(sprite5);
		items.add(sprite6);
		setItems(items);
		
		notifyChanged();
	}

	@Override 
	public boolean setBounds(float leftRatio, float topRatio, float widthRatio, float heightRatio)
	{
		// Buttons are laid out again only when the superclass reports that the bounds changed.
		boolean changes = super.setBounds(leftRatio, topRatio, widthRatio, heightRatio);
		if (changes)
			notifyChanged();
		return changes;
	}
	
	@Override
	public int[] draw(Canvas canvas)
	{
		return drawMenu(canvas, null);		
	}
	
	// Dims the video behind the main menu and toggles the play/pause icon.
	public int[] drawMenu(Canvas canvas, OsdInfoBar updateMenu)
	{
		// The dim fades in over 400 ms. For example, 200 ms after the start gives alpha 0.5 and an
		// overlay alpha of round(0.5*0.75*255) = 96. After 400 ms fadeStart becomes 0 and the
		// overlay stays at 191. A negative elapsed time gives no dim.
		if ((parent == null && isActive()) && fadeStart >= 0) {
			float alpha = 1;
			if (fadeStart > 0) {
				float fadePeriod = (System.currentTimeMillis() - fadeStart) / 400.0f;
				if (fadePeriod < 0)
					alpha = 0;
				else if (fadePeriod > 1) {
					alpha = 1;
					fadeStart = 0;
				}
				else alpha = fadePeriod;
			}
			
			canvas.drawColor(Color.argb(Math.round(alpha * 0.75f * 255), 0, 0, 0));
		}
		
		// Toggle Pause icon
		if (items != null) {
			// The pause icon is shown while the backend is active but the player is not ready, and
			// the play icon otherwise. The current rendered bitmap is cached before it is replaced
			// so the reverse swap can restore it.
			if (player.isBackendActive() && !player.isReady())
			{
				if (!paused) {
					if (playIcon == null)
						playIcon = ((FramedSprite)items.get(0)).getRenderedBitmap();
					if (pauseIcon != null)
						((FramedSprite)items.get(0)).bitmap = pauseIcon;
					else ((FramedSprite)items.get(0)).imagePath = ThemeManager.toThemeUri("pause.png");
					((FramedSprite)items.get(0)).refreshRenderer();
					
					paused = true; 
				}
			}
			else if (paused) {
				if (pauseIcon == null)
					pauseIcon = ((FramedSprite)items.get(0)).getRenderedBitmap();
				if (playIcon != null)
					((FramedSprite)items.get(0)).bitmap = playIcon;
				else ((FramedSprite)items.get(0)).imagePath = ThemeManager.toThemeUri("play.png");
				((FramedSprite)items.get(0)).refreshRenderer();
				
				paused = false;
			}
		}
		
		// A key press overrides the tapped index only when draw returned a result. pressedIndex is
		// cleared every frame, so a press made on a frame without a result is dropped.
		int[] res = super.draw(canvas);
		if (res != null && pressedIndex >= 0)
			res[0] = pressedIndex;
		pressedIndex = -1;
		if (res != null) {
			// Each action resets the hide timer only when this set, or its parent if it has one,
			// is active. Button 3 also requires an active backend.
			if (res[0] >= 0) selectItem(res[0]);
			if (res[0] == 0) {
				if (parent == null ? isActive() : parent.isActive()) //reset auto-hide timer
					host.cancelHideTimer();
				
				host.onOkKey();
			}
			else if (res[0] == 1) {
				if (parent == null ? isActive() : parent.isActive()) //reset auto-hide timer
					host.cancelHideTimer();
				
				player.stop();
			}
			else if (res[0] == 2) {
				if (parent == null ? isActive() : parent.isActive()) //reset auto-hide timer
					host.cancelHideTimer();
				
				host.openSourceMenu();
			}
			else if (res[0] == 3) {
				if (player.isBackendActive() && (parent == null ? isActive() : parent.isActive())) //reset auto-hide timer
					host.cancelHideTimer();
				
				host.openOptionsMenu();
			}
			else if (res[0] == 4) {
				if (parent == null ? isActive() : parent.isActive()) //reset auto-hide timer
					host.cancelHideTimer();
				
				host.openUpdateMenu(false);
			}
			else if (res[0] == 5) {
				if (parent == null ? isActive() : parent.isActive()) //reset auto-hide timer
					host.cancelHideTimer();
				
				// Only a top-level set with the exit preference enabled exits the player; every
				// other case opens settings.
				if (parent == null && MainActivity.preferences.getBoolean("pref_key_exit_insteadof_settings", false))
					host.exitPlayer(false);
				else host.openSettings(false, false);
			}
		}
		return res;
	}

	@Override
	public void notifyChanged()
	{
		if (items != null) {
			// orOffset adds up the gaps of the earlier buttons. For a top-level set with size b
			// and margin m, button 0 sits at left + m/2, button 1 at left + b + 1.5m, and button 2
			// at left + 2b + 2.5m. Right-to-left measures the same distances back from the right
			// edge.
			float orOffset = 0;
			for (int i = 0; i < items.size(); i++) {
				if (PlayerView.rightToLeft) items.get(i).setFractions(leftRatio + widthRatio - ((i + 1) * baseSize
					+ orOffset + ((FramedSprite)items.get(i)).offsets[1]),
					topRatio, baseSize, itemSize);
				else items.get(i).setFractions(leftRatio + (baseSize) * i
					+ orOffset + ((FramedSprite)items.get(i)).offsets[1],
					topRatio, baseSize, itemSize);
				
				orOffset += ((FramedSprite)items.get(i)).offsets[1] + ((FramedSprite)items.get(i)).offsets[3];		
			}
		}
	}
	
	@Override
	public void setDuration(int timeout) {
		super.setDuration(timeout);
		// Only a top-level set given a non-negative timeout starts the fade; every other case
		// turns the dim off.
		if (parent == null && timeout >= 0) 
			fadeStart = System.currentTimeMillis();
		else fadeStart = -1;
	}
}
