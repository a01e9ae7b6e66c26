/*
 * Shows one programme's details in a window: a scrolling title header, then rows for channel,
 * start, stop and category, and a description block. setEpgInfo fills labels that are created on
 * the first call and reused on later ones, then hands the five items to the carousel.
 * notifyChanged stacks those items top to bottom and gives the description a taller slot. A click
 * that draw reports is forwarded to the host.
 */
package com.belrivio.pp.osd;

import android.graphics.Canvas;

import com.alexplay.appax.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.cache.Programme;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.Carousel;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.f.clock.ImageTextItem;
import com.belrivio.pp.f.clock.TimedTextView;
import com.belrivio.pp.f.clock.ValuePicker;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

// Programme (EPG) information window.
public class EpgInfoWindow extends Carousel {
	/**
	 * Height of the description slot, equal to three rows, which is also used to compute the
	 * description's spacing.
	 */
	public final static float infoWidth = 3 * PlayerView.rowHeight;
	
	private ImageTextItem titleLabel = null;
	private ValuePicker startLabel = null;
	private ValuePicker stopLabel = null;
	private ValuePicker channelLabel = null;
	private ValuePicker categoryLabel = null;
	private TimedTextView descriptionLabel = null;
	private SimpleDateFormat dateFormat = null;
	
	public EpgInfoWindow(PlayerView host, float leftRatio, float topRatio, float widthRatio, float heightRatio) {
		super(host, leftRatio, topRatio, widthRatio, heightRatio, ThemeManager.windowBg, 0, 0);
		
		// The pattern always uses Locale.US. For the 12-hour clock, symbols come from the default
		// locale with the markers replaced by lowercase am and pm, so 14:05 prints as 02:05 pm.
		if (PlayerView.use24HourClock) {
			dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US);
		} else {	
			DateFormatSymbols dfs = new DateFormatSymbols(Locale.getDefault());
			dfs.setAmPmStrings(new String[]{"am", "pm"});
			dateFormat = new SimpleDateFormat("dd.MM.yyyy hh:mm a", Locale.US);
			dateFormat.setDateFormatSymbols(dfs);
		}
		
		setFillItems(false);
		setOverlayEnabled(!ThemeManager.isSplitStyle());
		
		setAnimating(true);
		setDuration(-1);
	}
	
	/**
	 * Both arguments are dereferenced without checks, so neither may be null. A start or stop of 0
	 * shows as empty, and so does a null category.
	 */
	public void setEpgInfo(Programme programme, Track channel) {
		if (titleLabel == null) {
			titleLabel = new ImageTextItem();
			titleLabel.fillColor = ThemeManager.windowTitleBg;
			titleLabel.titleSize = ThemeManager.windowTitle;
			titleLabel.setScroll(true, 2000, 2000);
		}
		titleLabel.titleText = programme.title;
		setHeader(titleLabel);
		
		if (channelLabel == null) {
			channelLabel = new ValuePicker();
			channelLabel.titleSize = ThemeManager.windowItem;
			channelLabel.textSize = ThemeManager.windowItem;
			channelLabel.setScale(0.4f);
			channelLabel.setFixedPosition(true, 2000, 2000);
		}
		channelLabel.titleText = MainActivity.appContext.getString(R.string.osd_epg_info_window_channel);
		channelLabel.items = new String[]{channel.key};
		
		if (startLabel == null) {
			startLabel = new ValuePicker();
			startLabel.titleSize = ThemeManager.windowItem;
			startLabel.textSize = ThemeManager.windowItem;
			startLabel.setScale(0.4f);
			startLabel.setFixedPosition(true, 2000, 2000);
		}
		startLabel.titleText = MainActivity.appContext.getString(R.string.osd_epg_info_window_start);
		startLabel.items = new String[]{programme.start == 0 ? "" : dateFormat.format(programme.start)};
		
		if (stopLabel == null) {
			stopLabel = new ValuePicker();
			stopLabel.titleSize = ThemeManager.windowItem;
			stopLabel.textSize = ThemeManager.windowItem;
			stopLabel.setScale(0.4f);
			stopLabel.setFixedPosition(true, 2000, 2000);
		}
		stopLabel.titleText = MainActivity.appContext.getString(R.string.osd_epg_info_window_stop);
		stopLabel.items = new String[]{programme.stop == 0 ? "" : dateFormat.format(programme.stop)};
		
		if (categoryLabel == null) {
			categoryLabel = new ValuePicker();
			categoryLabel.titleSize = ThemeManager.windowItem;
			categoryLabel.textSize = ThemeManager.windowItem;
			categoryLabel.setScale(0.4f);
			categoryLabel.setFixedPosition(true, 2000, 2000);
		}
		categoryLabel.titleText = MainActivity.appContext.getString(R.string.osd_epg_info_window_category);
		categoryLabel.items = new String[]{programme.category != null ? programme.category : ""};
		
		if (descriptionLabel == null) {
			descriptionLabel = new TimedTextView();
			descriptionLabel.textColor = ThemeManager.windowItem;
			// Spacing is infoWidth minus the description's left and right padding (entries 0 and
			// 2) and a further 0.02, divided by 4.
			descriptionLabel.spacing = (infoWidth - (descriptionLabel.getPadding()[0] + descriptionLabel.getPadding()[2] + 0.02f)) / 4;
		}
		descriptionLabel.text = programme.description;
		
		// This order is the row order used by notifyChanged. The description must stay last to
		// receive the taller slot.
		ArrayList<BaseItem> items = new ArrayList<BaseItem>(5);
		items.add(channelLabel);
		items.add(startLabel);
		items.add(stopLabel);
		items.add(categoryLabel);
		items.add(descriptionLabel);
		setItems(items);
	}
	
	@Override
	public int[] draw(Canvas canvas)
	{
		int[] res = super.draw(canvas);
		// A positive fourth entry of the draw result counts as a click on the window.
		if (res != null && res[3] > 0) {
			host.notifyItemClicked();
		}
		return res;
	}

	@Override
	public void notifyChanged()
	{
		// Row i starts at topRatio + contentOffset + i * itemSize. For example, with itemSize 0.05
		// the description, at i = 4, starts 0.2 below the content top, and as the last item it is
		// infoWidth tall instead of itemSize.
		if (items != null) {
			for (int i = 0; i < items.size(); i++)
				items.get(i).setFractions(leftRatio, topRatio + contentOffset + i * itemSize, widthRatio, i == items.size() - 1 ? infoWidth : itemSize);
		}
	}
}
