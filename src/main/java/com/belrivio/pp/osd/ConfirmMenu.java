/*
 * Builds a two-row yes/no confirmation panel with the message and an optional image in its header.
 * It maps the chosen row to one of two integer results supplied by the caller. The constructor
 * sets up the header and both rows. getResult is read afterwards, once a row is selected.
 */
package com.belrivio.pp.osd;

import android.graphics.Bitmap;

import com.alexplay.appax.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.OsdView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.DraggableItem;
import com.belrivio.pp.f.clock.ImageTextItem;

import java.util.ArrayList;

public class ConfirmMenu extends DraggableItem {

    /**
     * Codes returned by getResult for the first and second rows. The caller may pass the same
     * value for both.
     */
    private int yesIndex = 0;
    private int noIndex = 0;

    public ConfirmMenu(OsdView host, float x, float y, float areaWidth, float areaHeight, String message, Bitmap image, int yesIndex, int noIndex) {
        super(host, x, y, areaWidth, areaHeight);
        this.yesIndex = yesIndex;
        this.noIndex = noIndex;
        setSwipeEnabled(false);

        ImageTextItem messageItem = new ImageTextItem();
        messageItem.titleText = message;
        messageItem.titleSize = ThemeManager.windowTitle;
        messageItem.fillColor = ThemeManager.windowTitleBg;
        messageItem.titleGravity = 1;
        messageItem.image = image;
        setHeader(messageItem);

        ArrayList<BaseItem> confirmationItems = new ArrayList<>(2);
        ImageTextItem item = new ImageTextItem();
        item.titleText = MainActivity.appContext.getString(R.string.text_yes);
        item.titleSize = ThemeManager.windowItem;
        item.titleGravity = 1;
        // A non-null footnote marks "yes"; getResult only checks for null, so its text itself does
        // not matter.
        item.footnote = "yes";
        confirmationItems.add(item);

        item = new ImageTextItem();
        item.titleText = MainActivity.appContext.getString(R.string.text_no);
        item.titleSize = ThemeManager.windowItem;
        item.titleGravity = 1;
        // The missing footnote is the only thing that tells this row apart from "yes" in
        // getResult.
        item.footnote = null;
        confirmationItems.add(item);

        // getResult looks only at the selected item's footnote, never its index, so reordering the
        // rows does not change which code each one returns.
        setItems(confirmationItems);
    }

    public int getResult() {
        // Assumes one of the two rows is selected, since the cast and footnote read need a selected
        // item.
        return ((ImageTextItem)getSelectedItem()).footnote != null ? yesIndex : noIndex;
    }
}
