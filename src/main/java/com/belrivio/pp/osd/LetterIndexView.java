/*
 * Shows a carousel of the logo names that fall under one letter, with an alphabet bar as header
 * for picking the letter. selectLetter binary-searches the sorted name list from LogoIndex to cut
 * out that letter's section and builds one item per name. sectionStart keeps the section's offset
 * in the full list, so scrollTo can map a name's list position to a carousel position. draw passes
 * the carousel's selection and gesture results on to the host player.
 */
package com.belrivio.pp.osd;

import android.graphics.Canvas;
import android.graphics.Color;

import com.belrivio.pp.PlayerView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.Carousel;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.f.clock.AlphabetBar;
import com.belrivio.pp.f.clock.ImageTextItem;
import com.belrivio.pp.f.clock.WrappedIndicator;
import com.belrivio.pp.logo.LogoIndex;

import java.util.ArrayList;
import java.util.Collections;

public class LetterIndexView extends Carousel {
	/**
	 * Stays -1 until selectLetter first computes a section, and scrollTo does nothing while it is
	 * negative.
	 */
	private int sectionStart = -1;
	
	public LetterIndexView(PlayerView host) {
		super(host,
		    0f, 0f, 0f, 0f,
		    ThemeManager.isSplitStyle() ? ThemeManager.windowBg : Color.TRANSPARENT,
		    ThemeManager.selectionBg, ThemeManager.rolloverBg);
		if (PlayerView.rightToLeft) {
			setPadding(ThemeManager.scaleMargins(1, 1, 1, 0));
			setItemPadding(ThemeManager.scaleMargins(1, 1, 1, 0));
		} else {		
			setPadding(ThemeManager.scaleMargins(1, 0, 1, 1));
			setItemPadding(ThemeManager.scaleMargins(1, 0, 1, 1));
		}
		AlphabetBar alphaBar = new AlphabetBar();
		alphaBar.fillColor = ThemeManager.windowTitleBg;
		setHeader(alphaBar);
	}

	// Returns the index of the entry, or the insertion point when it is absent.
	private int findIndex(ArrayList<String> texts, String char_code) {
		int i = Collections.binarySearch(texts, char_code);
		if (i >= 0) {
			return i;
		} else {
			// An absent key gives -(insertion point)-1, so a result of -3 maps back to position 2.
			return -(i+1);
		}
	}

	public void selectLetter(char character, boolean fullReset) {
    	char index = Character.toLowerCase(character);
		// Any other character rebuilds the bar's current letter instead.
		if (!(Character.isDigit(index) || (index >= 'a' && index <= 'z'))) {
			if (header != null) selectLetter(((AlphabetBar)header).getSelectedChar(), true);
			return;
    	}
    	String char_code;
    	if (fullReset || header == null || index != ((AlphabetBar)header).getSelectedChar()) {    		
    		ArrayList<String> texts = LogoIndex.getNames();
    		int end;
    		if (Character.isDigit(index)) {
        		sectionStart = 0;
    			end = findIndex(texts,"a");
    		} else if (index != 'z') {
    			char_code = Character.toString(index);
    			sectionStart = findIndex(texts, char_code);
    			char_code = Character.toString((char) (index+1));
    			end = findIndex(texts, char_code);
    		} else {
    			sectionStart = findIndex(texts,"z");
    			end = texts.size();
    		}
    		if (end > texts.size()) {
    			end = texts.size();
    		}
    		// An empty or inverted range clears the carousel and leaves the header selection
    		// unchanged.
    		if (sectionStart < 0 || end < 0 || sectionStart >= end) {
    			setItems((ArrayList<BaseItem>)null);
    			return;
    		}
    		int len = end - sectionStart;
	    	ArrayList<BaseItem> items = new ArrayList<BaseItem>(len);
	    	for (int i=0; i<end - sectionStart; i++) {
	       		ImageTextItem item = new ImageTextItem();
	       		item.titleSize = ThemeManager.windowItem;
	       		// Underscores are shown as spaces, and animateToSelection turns them back.
	       		item.titleText = texts.get(sectionStart+i).replace('_',' ');
	       		items.add(item);
	    	}
	    	setItems(items);
			if (header != null) ((AlphabetBar)header).select(index);
    	}
    }
    
    public void scrollTo(String logoName) {
    	if (sectionStart < 0) 
    		return;
		ArrayList<String> texts = LogoIndex.getNames();
		int i = findIndex(texts, logoName);
		if (i < 0 || i >= texts.size()) 
			return;
    	// Subtracting sectionStart turns a position in the full list into a carousel position.
    	if (items != null && (i - sectionStart) < items.size())
    		setSelectedIndex(i - sectionStart);
    }


	@Override
	public int[] draw(Canvas canvas) {
		int[] ret = super.draw(canvas);
		if (ret != null) {
			// A nonnegative ret[0] is an item position, and selecting it turns off the host's
			// auto-hide.
			if (ret[0] >= 0 && selectItem(ret[0])) {
				host.setAutoHide(false);
			}
			if (ret[1] > 200 || ret[4] == 2) {
				host.onStopKey();
			} else if (ret[1] > 100 || ret[4] == 1) {
				host.onPlayKey();
			}
		}
		return ret;
	}

	public void setHighlight(int value) {
		if (header == null || !(header instanceof WrappedIndicator)) 
			return;
		((WrappedIndicator) header).setProgress(value);
	}

	public void resetScroll() {
		if (header == null) return;
		((AlphabetBar)header).selectNext();
		selectLetter(((AlphabetBar)header).getSelectedChar(), true);
	}

	public void updateProgress() {
		if (header == null) return;
		((AlphabetBar)header).selectPrevious();
		selectLetter(((AlphabetBar)header).getSelectedChar(), true);
	}

	public String animateToSelection() {
		String name = null;
		BaseItem item = getSelectedItem();
		if (item != null) {
			// The cast holds because selectLetter builds only ImageTextItem entries, so this gives
			// back the underscored name used in the index.
			name = ((ImageTextItem) item).titleText;
			if (name != null)
				name = name.replace(' ', '_');
		}
		return name;
	}

}
