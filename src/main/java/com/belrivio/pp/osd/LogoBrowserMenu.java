package com.belrivio.pp.osd;

import android.graphics.Canvas;
import android.text.TextUtils;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.OsdView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.Carousel;
import com.belrivio.pp.f.clock.ImageTextItem;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;

/**
 * The menu used for browsing the logos folder.
 */
public class LogoBrowserMenu extends Carousel {
    /**
     * Extensions are compared after lowercasing, so these entries must stay lowercase.
     */
    private static final String[] LOGO_EXTENSIONS = new String[]{"png", "jpg", "jpeg", "gif", "bmp"};

    private HashSet<String> logoExtensions = new HashSet<>();       /* The set of logo file extensions */
    /**
     * Lowercased names kept in the same order as the items, so a binary search finds the item
     * index.
     */
    private ArrayList<String> logoNames = new ArrayList<>();        /* The list of logo file names */

    /* Constructor */
    public LogoBrowserMenu(OsdView host) {
        super(host, 0, 0, 0, 0, ThemeManager.isSplitStyle() ? ThemeManager.windowBg : 0, ThemeManager.selectionBg, ThemeManager.rolloverBg);

        if (OsdView.rightToLeft) {
            setPadding(ThemeManager.scaleMargins(1, 1, 1, 0));
            setItemPadding(ThemeManager.scaleMargins(1, 1, 1, 0));
        } else {
            setPadding(ThemeManager.scaleMargins(1, 0, 1, 1));
            setItemPadding(ThemeManager.scaleMargins(1, 0, 1, 1));
        }

        /* Set the header */
        ImageTextItem temp = new ImageTextItem();
        temp.fillColor = ThemeManager.windowTitleBg;
        temp.titleSize = ThemeManager.windowTitle;
        temp.titleGravity = 1;
        setHeader(temp);

        Collections.addAll(logoExtensions, LOGO_EXTENSIONS);
    }

    /* Set the menu header */
    private void setLabel(String text) {
        // The header is always the ImageTextItem set in the constructor.
        ImageTextItem item = (ImageTextItem) header;
        item.titleText = text;
        setHeader(item);
    }

    /* Navigates to a new logo */
    public void selectLogo(String title) {
        /* Unselect if title is null */
        if (title == null) title = "";
        else {
            // A miss gives -(insertion point) - 1, which is turned back into the nearest position.
            int index = Collections.binarySearch(logoNames, title.toLowerCase());
            if (index < 0) index = -(index + 1);

            /* Return if there are no items */
            if (items != null && items.size() > 0) {
                /* Make sure the index is valid */
                if (index < 0) index = 0;
                else if (index >= items.size()) index = items.size() - 1;

                /* Navigate backwards until the item is found */
                boolean found = title.equals(((ImageTextItem) items.get(index)).titleText);
                // Names that differ only in case sort next to each other, so the exact match is
                // searched for on both sides, first backwards, then forwards.
                if (!found) for (int i = index - 1; i >= 0 && title.equalsIgnoreCase(((ImageTextItem) items.get(i)).titleText); --i) {
                    if (title.equals(((ImageTextItem) items.get(i)).titleText)) {
                        index = i;
                        found = true;

                        break;
                    }
                }

                /* Navigate forwards until the item is found */
                if (!found) for (int i = index + 1; i < items.size() && title.equalsIgnoreCase(((ImageTextItem) items.get(i)).titleText); ++i) {
                    if (title.equals(((ImageTextItem) items.get(i)).titleText)) {
                        index = i;

                        break;
                    }
                }

                // Without an exact match the case-insensitive nearest position is still selected.
                setSelectedIndex(index);
            }
        }

        /* Set the menu header */
        setLabel(title);
    }

    @Override
    public int[] draw(Canvas canvas) {
        /* Draw the list */
        int[] selection = super.draw(canvas);
        if (selection == null) return selection;

        /* Select the selected item, return if the selection was unsuccessful */
        if (selection[0] >= 0 && selectItem(selection[0])) {
            /* Hide the panels */
            host.setPanelsVisible(false);
        }

        return selection;
    }

    /* Reloads the list of logos from the logos folder */
    public void resetScroll() {
        // No setting, or an empty one, clears the list and header.
        final String folder = MainActivity.preferences.getString("pref_key_logos_dir", null);

        logoNames.clear();

        /* Return if the logos folder has not been set */
        File fileList[] = TextUtils.isEmpty(folder) ? null : new File(folder).listFiles();
        if (fileList == null) {
            setItems((ArrayList<BaseItem>) null);
            setLabel("");
            return;
        }

        /* Sort the file list */
        Arrays.sort(fileList, new Comparator() {
            // The list is sorted without regard to case, so it has the same order as the
            // lowercased logoNames list the binary search relies on.
            public int compareFiles(File o1, File o2) {
                if (o1 == null || o2 == null) return 0;

                int result = o1.getName().compareToIgnoreCase(o2.getName());
                return result;
            }

            @Override
            public int compare(Object o1, Object o2) {
                return compareFiles((File) o1, (File) o2);
            }
        });

        // Shadows the items field on purpose; it is passed to setItems below.
        final ArrayList<BaseItem> items = new ArrayList<>(fileList.length);
        ImageTextItem temp;

        /* Add the image files to the array */
        for (File file : fileList) {
            /* Get the filename */
            String title = file.getName();

            /* Skip the file if it doesn't have an image extension */
            int index = title.lastIndexOf('.');
            if (index < 0 || index >= title.length() - 1 ||
                             !logoExtensions.contains(title.substring(index + 1).toLowerCase())) continue;

            temp = new ImageTextItem();
            temp.titleSize = ThemeManager.windowItem;
            temp.titleText = title;

            items.add(temp);
            logoNames.add(temp.titleText.toLowerCase());
        }

        /* Set the list items */
        setItems(items);
        setLabel("");
    }

    /* Returns the file name of the selected logo */
    public String updateProgress() {
        final BaseItem item = getSelectedItem();
        return item != null ? ((ImageTextItem) item).titleText : null;
    }
}
