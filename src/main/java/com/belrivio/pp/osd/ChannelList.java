/*
 * Shows the sorted custom EPG channel list as a carousel of one-line rows, with a header that
 * names the chosen channel and its user EPG id. refreshChannels builds one row per entry of
 * EpgLoader's sorted list, in the same order, so a carousel index and a list index refer to the
 * same channel. selectChannel and getSelectedChannel rely on that and re-read the sorted list on
 * each call. Drawing turns a picked row into a selection that hides the OSD, and passes panel
 * requests to the host.
 */
package com.belrivio.pp.osd;

import android.graphics.Canvas;

import com.belrivio.pp.PlayerView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.cache.EpgCustom;
import com.belrivio.pp.cache.EpgLoader;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.Carousel;
import com.belrivio.pp.f.clock.ValuePicker;

import java.util.ArrayList;
import java.util.Collections;

// Channels selection dialog.
public class ChannelList extends Carousel {
	public ChannelList(PlayerView host) {
		super(host, 0, 0, 0, 0, ThemeManager.isSplitStyle() ? ThemeManager.windowBg : 0,
			ThemeManager.rolloverBg, ThemeManager.listRollover);
		if (PlayerView.rightToLeft) {
			setPadding(ThemeManager.scaleMargins(1, 1, 1, 0));
			setItemPadding(ThemeManager.scaleMargins(1, 1, 1, 0));
		}
		else {
			setPadding(ThemeManager.scaleMargins(1, 0, 1, 1));
			setItemPadding(ThemeManager.scaleMargins(1, 0, 1, 1));
		}
		
		setShadowEnabled(true);
		
		//Header shows the selected channel and its EPG id
		ValuePicker header = new ValuePicker();
		header.titleSize = ThemeManager.windowTitle;
		header.fillColor = ThemeManager.windowTitleBg;
		header.textSize = ThemeManager.windowTitle;
		header.maxLines = 1;
		header.setScale(0.85f);
		setHeader(header);
	}
	
	private void setInfo(String title, String epgId, int color)
	{
		((ValuePicker)header).titleText = title;
		((ValuePicker)header).titleSize = color;
		((ValuePicker)header).items = new String[]{epgId != null ? epgId : ""};
		setHeader(header);
	}
	
	/**
	 * Returns {index, matchFlag}. An exact binary-search hit gives its index and flag 1. A miss
	 * gives the insertion point, for example -4 from the search becomes index 3. The flag is then
	 * 1 only if the entry at that point has the same tvg name and the item either has no user EPG
	 * id or has the same id as that entry.
	 */
	private int[] findChannel(ArrayList<EpgCustom> customs, EpgCustom item)
	{
		int result[] = new int[2];
		result[0] = Collections.binarySearch(customs, item);
			
		if (result[0] >= 0) result[1]++;
		else {
			result[0] = -result[0] - 1;
				
			if (result[0] < customs.size() && item.getTvgName().equals(customs.get(result[0]).getTvgName()) &&
					(item.getEpgIdUser() == null || item.getEpgIdUser().equals(customs.get(result[0]).getEpgIdUser())))
				result[1]++;//same name and EPG id counts as a match
		}
		return result;
	}
	
	public void selectChannel(EpgCustom item)
	{
		ArrayList<EpgCustom> customs = EpgLoader.getSortedCustoms();
		// A null list, item or name, or an empty carousel, skips the search and blanks the header.
		if (customs != null && item != null && item.getTvgName() != null && items != null && items.size() != 0) {
			int[] res = findChannel(customs, item);
			
			//Clamp to the list bounds
			if (res[0] < 0) res[0] = 0;
			else if (res[0] >= items.size()) res[0] = items.size() - 1;
			
			// The index was clamped just above. An insertion point equal to the row count, for
			// example 10 with ten rows, becomes 9, so an unmatched channel selects the nearest
			// row. The header uses the warning colour unless findChannel flagged a match.
			setSelectedIndex(res[0]);
			setInfo(item.getTvgName().replace('_', ' '), item.getEpgIdUser(), 
				res[1] == 1 ? ThemeManager.windowTitle : ThemeManager.windowItemWarning);
		}
		else setInfo("", null, 0);
	}

	@Override
	public int[] draw(Canvas canvas)
	{
		// A non-negative first entry of the result is treated as a picked row, and the OSD hides
		// only if selectItem accepts it. The fifth entry, when 2 or 1, asks the host to show or
		// set panel 1.
		int[] res = super.draw(canvas);
		if (res != null) {
			if (res[0] >= 0) {
				if (selectItem(res[0])) {
					host.setOsdVisible(false);
				}
			}
			if (res[4] == 2) {
				host.showPanel(false, 1);
			}
			else if (res[4] == 1) {
				host.setPanel(false, 1);
			}
		}
		
		return res;
	}

	public void refreshChannels()
	{
		ArrayList<EpgCustom> customs = EpgLoader.getSortedCustoms();
		if (customs == null) {
			clearChannels();
			return;
		}
		// Rows are added in list order so that each row index matches the index of its entry in
		// the sorted list.
		ArrayList<BaseItem> items = new ArrayList<>(customs.size());
		for (int i = 0; i < customs.size(); i++)
		{
			ValuePicker item = new ValuePicker();
			item.titleSize = ThemeManager.windowItem;
			item.titleText = customs.get(i).getTvgName().replace('_', ' ');
			item.items = new String[]{customs.get(i).getEpgIdUser()};
			
			item.textSize = ThemeManager.windowItem;
			item.maxLines = 1;
			item.setScale(0.85f);
			items.add(item);
		}
		setItems(items);
		setInfo("", null, 0);
	}
	
	public void clearChannels()
	{
		setItems((ArrayList<BaseItem>)null); //clear
		setInfo("", null, 0);
	}

	public EpgCustom getSelectedChannel()
	{
		ArrayList<EpgCustom> customs = EpgLoader.getSortedCustoms();
		final int select = getSelectedIndex();
		// The list is fetched again and bounds-checked, so a selection past a shorter list yields
		// null.
		if (customs != null && select >= 0 && select < customs.size()) return customs.get(select);
		return null;
	}
}
