/*
 * Dialog listing messages: the constructor adds a title row as the first item, and each non-empty
 * showMessage call appends a ValuePicker row whose secondary line holds the message, so rows
 * accumulate. nextValue and previousValue forward to the selected row only when it is a
 * ValuePicker.
 */
package com.belrivio.pp.osd;

import android.text.TextUtils;

import com.alexplay.appax.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.OsdView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.DraggableItem;
import com.belrivio.pp.f.clock.ImageTextItem;
import com.belrivio.pp.f.clock.ValuePicker;

/**
 * Message display dialog
 *
 */
public class MessageDialog extends DraggableItem {
	public MessageDialog(OsdView view, float left, float top, float width, float height) {
		super(view, left, top, width, height);

		ImageTextItem modeItem = new ImageTextItem();
		modeItem.titleText = MainActivity.appContext.getString(R.string.osd_options_window_title);
		modeItem.titleSize = ThemeManager.windowTitle;
		modeItem.titleGravity = 1;
		modeItem.fillColor = ThemeManager.windowTitleBg;
		addItem(modeItem);
	}

	public void showMessage(String message) {
		// Null or empty messages add no row.
		if (TextUtils.isEmpty(message)) {
			return;
		}

		ValuePicker msgItem = new ValuePicker();
		msgItem.fillColor = ThemeManager.windowTitleBg;
		// The primary entry reuses the dialog title string, and the message goes in the secondary
		// entry.
		msgItem.items = new String[]{MainActivity.appContext.getString(R.string.osd_options_window_title)};
		msgItem.secondaryItems = new String[]{message};
		msgItem.textSize = ThemeManager.windowItem;
		msgItem.maxLines = 1;
		msgItem.setScale(0f);
		msgItem.secondaryScale = 0.65f;
		msgItem.secondaryTextSize = ThemeManager.windowItem;
		msgItem.secondaryMaxLines = 1;
		addItem(msgItem);
	}

	public void nextValue() {
		// The bounds and type checks make this do nothing when nothing is selected or the title
		// row at index 0 is selected.
		if ((getSelectedIndex()>=0)  && (getSelectedIndex()<items.size()) && (items.get(getSelectedIndex()) instanceof ValuePicker)) {
			((ValuePicker) items.get(getSelectedIndex())).next();
		}
	}

	public void previousValue() {
		if ((getSelectedIndex()>=0)  && (getSelectedIndex()<items.size()) && (items.get(getSelectedIndex()) instanceof ValuePicker)) {
			((ValuePicker) items.get(getSelectedIndex())).previous();
		}
	}
}
