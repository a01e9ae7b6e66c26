/*
 * A carousel that lists groups for the current item, with a fixed first row that opens a dialog
 * asking for a new group name. setGroups and clearGroups rebuild the rows and blank the header
 * title. selectByText shows a name in the header and moves the selection to the matching row. draw
 * forwards the base carousel's selection and swipe results to the host. getSelectedGroup either
 * returns the chosen row's name or, for the first row, opens the dialog, which then assigns the
 * typed name itself.
 */
package com.belrivio.pp.osd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.text.InputType;
import android.text.TextUtils;
import android.widget.EditText;

import com.alexplay.appax.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.OsdView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.Carousel;
import com.belrivio.pp.f.clock.ImageTextItem;

import java.util.ArrayList;

public class GroupPickerMenu extends Carousel {

    public GroupPickerMenu(OsdView host) {
        // The window background is filled only in split style; otherwise 0 is passed.
        super(host, 0, 0, 0, 0, ThemeManager.isSplitStyle() ? ThemeManager.windowBg : 0, ThemeManager.selectionBg, ThemeManager.rolloverBg);

        float[] margins;
        if (OsdView.rightToLeft) {
            setPadding(ThemeManager.scaleMargins(1, 1, 1, 0));
            margins = ThemeManager.scaleMargins(1, 1, 1, 0);
        } else {
            setPadding(ThemeManager.scaleMargins(1, 0, 1, 1));
            margins = ThemeManager.scaleMargins(1, 0, 1, 1);
        }
        setItemPadding(margins);

        ImageTextItem textItem = new ImageTextItem();
        textItem.fillColor = ThemeManager.windowTitleBg;
        textItem.titleSize = ThemeManager.windowTitle;
        textItem.titleGravity = 1;
        setHeader(textItem);
    }

    /**
     * Changes the existing header object and sets it again. This relies on the header being the
     * ImageTextItem created in the constructor.
     */
    private void updateTitle(String title) {
        ImageTextItem headerItem = (ImageTextItem) header;
        headerItem.titleText = title;
        setHeader(headerItem);
    }

    private void showNewGroupDialog() {
        // Hide reason 2 stays raised while the dialog is open. OK clears it directly, and every
        // other exit goes through the cancel listener.
        MainActivity.instance.updateHideReason(2, true);
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.instance);
        builder.setTitle(MainActivity.appContext.getString(R.string.text_add_into_a_new_group));

        final EditText input = new EditText(MainActivity.instance);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine();
        builder.setView(input);

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String groupName = input.getText().toString().trim();

                // A blank or whitespace-only name assigns nothing, but the hide reason is still
                // cleared below.
                if (!TextUtils.isEmpty(groupName)) {
                    host.assignGroup(groupName, false);
                }

                MainActivity.instance.updateHideReason(2, false);
            }
        });

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel() is used rather than dismiss() so that the OnCancelListener runs and
                // clears hide reason 2.
                dialog.cancel();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                MainActivity.instance.updateHideReason(2, false);
            }
        });

        builder.show();
    }

    /**
     * A null group only clears the title. Otherwise the title is set and the first row whose title
     * matches exactly is selected. If no row matches, the selection is left unchanged.
     */
    public void selectByText(String group) {
        if (group == null) {
            updateTitle("");
            return;
        }

        updateTitle(group);
        ArrayList<BaseItem> items = getItems();

        if (items != null) {
            int index = 0;
            for (BaseItem item : items) {
                if (item instanceof ImageTextItem && group.equals(((ImageTextItem) item).titleText)) {
                    setSelectedIndex(index);
                    return;
                }

                index++;
            }
        }
    }

    @Override
    public int[] draw(Canvas c) {
        int[] result = super.draw(c);

        if (result != null) {
            // result[0] carries an item index, and a negative value means none. When selectItem
            // accepts it, the host is told through assignGroup with a null name. result[4] of 2 or
            // 1 is forwarded as a forward or back swipe.
            if (result[0] >= 0 && selectItem(result[0])) {
                host.assignGroup((String) null, false);
            }

            if (result[4] == 2) {
                host.onSwipeForward(false, 1);
            } else if (result[4] == 1) {
                host.onSwipeBack(false, 1);
            }
        }

        return result;
    }

    public void setGroups(ArrayList<String> groups) {
        // One extra slot is reserved for the new-group row. It is always at index 0, which
        // getSelectedGroup relies on.
        ArrayList<BaseItem> items = new ArrayList<>(groups == null ? 1 : groups.size() + 1);
        ImageTextItem newItem = new ImageTextItem();
        newItem.titleSize = ThemeManager.windowItem;
        newItem.titleText = MainActivity.appContext.getString(R.string.text_add_into_a_new_group);
        newItem.image = ThemeManager.getIcon(2315);
        items.add(newItem);

        if (groups != null) {
            for (String group : groups) {
                ImageTextItem item = new ImageTextItem();
                item.titleSize = ThemeManager.windowItem;
                item.titleText = group;
                items.add(item);
            }
        }

        setItems(items);
        updateTitle("");
    }

    public void clearGroups() {
        // Removes every row, including the new-group row.
        setItems(null);
        updateTitle("");
    }

    /**
     * Returns null both when the dialog was opened for index 0 and when the selected item is not
     * an ImageTextItem.
     */
    public String getSelectedGroup() {
        if (getSelectedIndex() == 0) {
            showNewGroupDialog();
        } else {
            BaseItem selectedItem = getSelectedItem();

            if (selectedItem instanceof ImageTextItem) {
                return ((ImageTextItem) selectedItem).titleText;
            }
        }
        return null;
    }
}
