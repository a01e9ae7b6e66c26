/*
 * PIN entry keypad of four rows: digits 1-9 in three rows of three, then a row holding a delete
 * icon, 0 and OK, with the header showing one asterisk per entered digit. Selection moves by row
 * and cell, and getPin activates the selected cell, while onKeyPress edits directly and moves the
 * selection to the matching cell. mode and track are stored through configure and read back by
 * getMode, getTrack and checkCallback.
 */
package com.belrivio.pp.osd;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.OsdView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.DraggableItem;
import com.belrivio.pp.f.clock.FramedSprite;
import com.belrivio.pp.f.clock.ImageTextItem;
import com.belrivio.pp.f.clock.SegmentGroup;

import java.util.ArrayList;

/**
 * Pin number input dialog
 *
 */
public class PinDialog extends DraggableItem {
	private StringBuilder pin = null;
	private int mode = 1;
	private Track track = null;
	/**
	 * True after navigation and false after onKeyPress; while false, getPin returns the PIN
	 * instead of activating the selected cell.
	 */
	private boolean cellMode = true;

	public PinDialog(OsdView view, float left, float top, float width, float height) {
		super(view, left, top, width, height);

		pin = new StringBuilder();
		ImageTextItem modeItem = new ImageTextItem();
		modeItem.titleText = "PIN: ";
		modeItem.titleSize = ThemeManager.windowTitle;
		modeItem.titleGravity = 0;
		modeItem.fillColor = ThemeManager.windowTitleBg;
		modeItem.setImage(ThemeManager.getIcon(2011), ThemeManager.isSplitStyle() ? 
				new float[]{0.002f, 0.004f, 0.002f, 0.004f} : null);
		setHeader(modeItem);

		ArrayList<BaseItem> segment, digits = new ArrayList<BaseItem>(4);
		for (int j=0; j<3; j++) {
			segment = new ArrayList<BaseItem>(3);

			for (int i=0; i<3; i++) {
				ImageTextItem item = new ImageTextItem();
				// Row j, column i shows j*3+i+1; for example, row 2, column 0 is 7.
				item.titleText = Integer.toString(j*3+i+1);
				item.titleSize = ThemeManager.windowItem;
				item.titleGravity = 1;
				segment.add(item);
			}

			digits.add(new SegmentGroup(segment));
		}

		segment = new ArrayList<BaseItem>(3);
		FramedSprite icon = new FramedSprite(1);
		icon.bitmap = ThemeManager.getIcon(2020);
		icon.repeatable = true;
		icon.repeatCount = 1;
		icon.filtered = false;
		segment.add(icon);
		ImageTextItem item = new ImageTextItem();
		item.titleText = "0";
		item.titleSize = ThemeManager.windowItem;
		item.titleGravity = 1;
		segment.add(item);
		item = new ImageTextItem();
		item.titleText = MainActivity.appContext.getString(android.R.string.ok);
		item.titleSize = ThemeManager.windowItem;
		item.titleGravity = 1;
		segment.add(item);
		digits.add(new SegmentGroup(segment));

		setItems(digits);
		// Starts on the middle cell, digit 5.
		setSelectedIndex(1);
		((SegmentGroup) getSelectedItem()).setSelectedIndex(1);
	}

	private void updateDisplay() {
		StringBuilder pinText = new StringBuilder("PIN: ");
		for (int i=0; i<pin.length(); i++) {
			pinText.append("*");
		}

		((ImageTextItem) header).titleText = pinText.toString();
		header.onShow();
	}

	public void configure(int mode, Track track) {
		this.mode = mode;
		this.track = track;
	}

	public boolean checkCallback(Track track) {
		// Null matches only when no track is configured.
		if (track == null) return this.track == null;
		return track.isSameAs(this.track);
	}

	public void appendDigit(int digit) {
		// At most four digits are kept, and further digits are ignored.
		if (pin.length() >= 4) return;

		pin.append(digit);
		updateDisplay();
	}

	// key is a digit 0-9, or -1 to delete the last digit
	public void onKeyPress(int key) {
		int segment = 3, subIndex = 0;

		if (key == -1) {
			subIndex = 0;
		} else if (key == 0) {
			subIndex = 1;
		} else {
			// Example: key 8 gives row 7/3 = 2 and column 7%3 = 1, the cell showing 8; -1 and 0
			// map to cells 0 and 1 of the last row.
			segment = (key-1) / 3;
			subIndex = (key-1) % 3;
		}

		setSelectedIndex(segment);
		((SegmentGroup) getSelectedItem()).setSelectedIndex(subIndex);

		if (key == -1) {
			backspace();
		} else {
			appendDigit(key);
		}

		cellMode = false;
	}

	public void moveLeft(boolean acceleration) {
		// The column is read before the row changes and set again after, so moving between rows
		// keeps the same column.
		int subIndex = ((SegmentGroup) getSelectedItem()).getSelectedIndex();
		if (acceleration) {
			scrollToPrevious();
		} else {
			selectPrevious();
		}

		((SegmentGroup) getSelectedItem()).setSelectedIndex(subIndex);
		cellMode = true;
	}

	public void moveRight(boolean acceleration) {
		int subIndex = ((SegmentGroup) getSelectedItem()).getSelectedIndex();
		if (acceleration) {
			scrollToNext();
		} else {
			selectNext();
		}

		((SegmentGroup) getSelectedItem()).setSelectedIndex(subIndex);
		cellMode = true;
	}

	public int getMode() {
		return mode;
	}

	public Track getTrack() {
		return track;
	}

	public void previousCell() {
		((SegmentGroup) getSelectedItem()).selectPrevious();
		cellMode = true;
	}

	public void nextCell() {
		((SegmentGroup) getSelectedItem()).selectNext();
		cellMode = true;
	}

	/**
	 * Activates the selected cell; returns null if it was a digit or delete cell,
	 * otherwise the entered PIN.
	 */
	public String getPin() {
		if (cellMode) {
			int segment = getSelectedIndex();
			if (segment < 3) {
				// Row 1, column 2 gives 1*3+2+1 = 6.
				int digit = segment*3 + ((SegmentGroup) getSelectedItem()).getSelectedIndex() + 1;
				appendDigit(digit);
				return null;
			} else {
				int subSegment = ((SegmentGroup) getSelectedItem()).getSelectedIndex();
				if (subSegment == 0) {
					backspace();
					return null;
				} else if (subSegment == 1) {
					appendDigit(0);
					return null;
				}
			}
		}

		// An empty PIN returns "", which leaves null meaning that a cell was activated.
		if (pin.length() == 0) return "";
		return pin.toString();
	}

	public void backspace() {
		// Deleting from an empty PIN does nothing and leaves the header unchanged.
		if (pin.length() <= 0) return;

		pin.deleteCharAt(pin.length()-1);
		updateDisplay();
	}
}
