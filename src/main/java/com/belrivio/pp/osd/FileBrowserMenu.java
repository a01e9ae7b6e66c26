package com.belrivio.pp.osd;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.alexplay.appax.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.OsdView;
import com.belrivio.pp.PointerState;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.Carousel;
import com.belrivio.pp.carousel.SelectionListener;
import com.belrivio.pp.f.clock.ImageTextItem;
import com.belrivio.pp.f.clock.WrappedIndicator;
import com.belrivio.pp.player.PlayedUrlCache;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/**
 * The menu used for browsing a file system folder.
 */
public class FileBrowserMenu extends Carousel {
    /**
     * Matching is done on a lowercased extension, so all entries must be lowercase; audio types
     * are listed as well.
     */
    private static final String[] VIDEO_EXTENSIONS = new String[]{"3gp", "avi", "dat", "flac", "flv", "m2ts", "m4v", "mkv", "mov", "mp3", "mp4", "mpeg", "mpg", "mts", "qt", "rm", "ts", "wmv"};

    private String currentPath = null;                                          /* The path of the folder to open */
    private ArrayList<BaseItem> items2 = new ArrayList<>();                     /* The temporary array of items */
    private Bitmap folderIcon = null;                                           /* The parent folder icon */
    private Bitmap folderSelectedIcon = null;                                   /* The folder icon */
    private Bitmap fileIcon = null;                                             /* The file icon */
    private Bitmap fileSelectedIcon = null;                                     /* The watched file icon */
    private HashSet<String> videoExtensions = new HashSet<>();                  /* The set of video file extensions */
    private File currentDir = null;                                             /* The current folder */
    private ArrayList<String> history = new ArrayList<>();                      /* The navigation history */
    /**
     * Index into history of the folder shown; entries after it are kept for forward navigation.
     */
    private int historyIndex = -1;                                              /* The current history index */

    /* Constructor */
    public FileBrowserMenu(OsdView host) {
        // Split style uses the accent background instead of the plain window background.
        super(host, 0, 0, 0, 0, ThemeManager.isSplitStyle() ? ThemeManager.windowAccentBg : ThemeManager.windowBg, ThemeManager.selectionBg, ThemeManager.rolloverBg);

        /* Load the files icons */
        folderIcon = ThemeManager.getIcon(2017);
        folderSelectedIcon = ThemeManager.getIcon(1009);
        fileIcon = ThemeManager.getIcon(2018);
        fileSelectedIcon = ThemeManager.getIcon(2019);

        /* Set the header */
        WrappedIndicator temp = new WrappedIndicator(false);
        temp.titleText = MainActivity.appContext.getString(R.string.osd_files_window_files);
        temp.titleSize = ThemeManager.windowTitle;
        temp.fillColor = ThemeManager.windowTitleBg;
        temp.titleGravity = 1;
        setHeader(temp);

        /* Add the video extensions to the set */
        Collections.addAll(videoExtensions, VIDEO_EXTENSIONS);

        /* Construct the listener to observe selection events */
        setListener(new SelectionListener() {
            /* Invoked when the selection is cleared */
            @Override
            public void onSelectionCleared() {

                PointerState.reset();
                PointerState.setHapticOn(true);
                // Clearing the selection closes the menu and restores pointer and haptic state.
                host.setMenuActive(false);
            }

            @Override public void onSelectionChanged(BaseItem item, int index) {
                /* Do nothing */
            }
        });
    }

    /* Loads a specified directory, if addToHistory is false a new entry is not added to the history */
    private void loadDirectory(String path, boolean newDirSelected, boolean addToHistory) {
        /* Return if path is null */
        if (path == null) return;

        /* Load the requested folder */
        File fileDir = new File(path);

        /* Convert to the canonical file path */
        try {
            // Canonicalising gives each folder one spelling in the history, so ".." segments and
            // links are resolved.
            fileDir = new File(fileDir.getCanonicalPath());
        } catch (IOException ex) {
            /* Do nothing */
            return;
        }

        /* Return if the path is not an existing folder */
        if (!fileDir.isDirectory()) {
            // A folder that is missing or unreadable falls back to the root, which also resets the
            // history.
            navigateTo("/");
            return;
        }

        /* Grab the file list */
        File[] fileList = fileDir.listFiles();

        /* Add the current folder to the history */
        if (addToHistory) {
            // Inserted after the current index, so older forward entries shift along and are still
            // reachable.
            historyIndex += 1;
            history.add(historyIndex, fileDir.getAbsolutePath());
        }

        /* Sort the file list */
        if (fileList != null) Arrays.sort(fileList);

        /* Prepare the new items array, the array size includes the default item '..' */
        items2.clear();
        // Capacity is one for ".." plus every entry, although files without a matching extension
        // are later skipped.
        items2.ensureCapacity(1 + (fileList == null ? 0 : fileList.length));

        /* Add the default item '..' to the root array, kind 2 is the parent folder */
        ImageTextItem temp = new ImageTextItem();
        temp.titleText = "..";
        temp.titleSize = ThemeManager.windowItem;
        temp.titleGravity = OsdView.rightToLeft ? 2 : 0;
        temp.imageMode = 2;
        temp.image = folderIcon;
        items2.add(temp);

        int folderIndex = 0;

        /* Populate the list with the contents of the current directory */
        int folderLen = 0;
        if (fileList != null) {
            /* Add the folders to the root array, kind 1 is a folder */
            for (File file : fileList) {
                /* Skip if file is not a folder */
                if (!file.isDirectory()) continue;

                /* Add to the items array */
                temp = new ImageTextItem();
                temp.titleText = file.getName();
                // When coming up from a child folder, that child is selected; the +1 skips the
                // ".." item.
                if (newDirSelected && currentDir.getName().equals(temp.titleText)) folderIndex = folderLen + 1;
                temp.imageMode = 1;
                temp.image = folderSelectedIcon;
                temp.titleSize = ThemeManager.windowItem;
                temp.titleGravity = OsdView.rightToLeft ? 2 : 0;
                items2.add(temp);

                folderLen++;
            }

            /* Add the files to the root array, kind 3 is a video file */
            for (File file : fileList) {
                /* Skip if file is a folder */
                if (file.isDirectory()) continue;

                /* Get the filename */
                String title = file.getName().toLowerCase();

                /* Skip the file if it doesn't have a video extension */
                int index = title.lastIndexOf('.');
                // Names with no dot or a trailing dot are skipped before the extension lookup.
                if (index < 0 || index >= title.length() - 1 ||
                             !videoExtensions.contains(title.substring(index + 1))) continue;

                /* Add to the items array */
                temp = new ImageTextItem();
                temp.titleText = file.getName();
                temp.imageMode = 3;
                temp.image = fileIcon;
                temp.titleSize = ThemeManager.windowItem;
                temp.titleGravity = OsdView.rightToLeft ? 2 : 0;
                items2.add(temp);
            }
        }

        /* Set the new list of items */
        setItems(items2);
        // Selects ".." (index 0) unless the child folder was found.
        setSelectedIndex(folderIndex);

        /* Save the new directory */
        currentDir = fileDir;

        refreshProgress();
    }

    /* Navigates to the requested folder */
    public void navigateTo(String path) {
        /* Clear the list if path is null */
        if (path == null) {
            /* Reset the items and return */
            setItems((ArrayList<BaseItem>) null);
            return;
        }

        /* Return if path is the same as the path being displayed */
        if (currentPath != null && currentPath.equals(path) && currentDir != null && currentDir.getPath().equals(path)) return;

        // Outside navigation starts a new history; only in-menu moves build it up.
        history.clear();
        historyIndex = -1;

        /* Save the path and load the directory contents */
        currentPath = path;

        /* Load the requested directory */
        loadDirectory(path.length() == 0 ? "/" : path, false, true);
    }

    /* Sets the view bounds, parameters are percentages of superview bounds */
    @Override
    public boolean setBounds(float leftRatio, float topRatio, float widthRatio, float heightRatio) {
        /* Calculate the origin on the left if this is an RTL menu */
        return super.setBounds(OsdView.rightToLeft ? 1 - widthRatio - leftRatio : leftRatio, topRatio, widthRatio, heightRatio);
    }

    /* Overrides the draw method from the base class in order to provide additional features */
    @Override
    public int[] draw(Canvas canvas) {
        /* Draw the list */
        int[] selection = super.draw(canvas);
        // A null result means nothing was drawn or hit, so the panel is left as it is.
        if (selection == null) return selection;

        /* Select the selected item and show the panel */
        if (selection[0] >= 0 && selectItem(selection[0])) host.showPanel(0);

        /* Update the panel depending on the draw result */
        if (selection[1] > 200 || selection[4] == 2) host.showPanel(0, false);
        else if (selection[1] > 100 || selection[4] == 1) host.setPanelVisible(0, false);

        return selection;
    }

    /* Selects a file (or folder) based on the supplied path */
    public boolean selectFileByName(String path) {
        /* Return if path is null */
        if (path == null) return false;

        /* Grab the folder part of the path */
        int separatorPos = path.lastIndexOf(File.separator);
        // A separator at position 0 is rejected, so files directly in the root cannot be selected
        // by name.
        if (separatorPos <= 0) return false;

        /* Load the folder */
        navigateTo(path.substring(0, separatorPos));

        /* Return if there is no filename */
        if (separatorPos + 1 >= path.length()) return false;

        /* Grab the filename */
        String filename = path.substring(separatorPos + 1);

        /* Return if there are no items */
        if (items == null) return false;

        /* Search for the filename */
        int index = 0;
        for (BaseItem item : items) {
            /* Move on if the item type is unknown */
            if (!(item instanceof ImageTextItem)) continue;

            ImageTextItem temp = (ImageTextItem) item;

            /* Return true if the filename matches */
            if (temp.imageMode == 3 && filename.equals(temp.titleText)) {
                setSelectedIndex(index);
                return true;
            }

            // The index counts only ImageTextItem entries, so it matches the list position only
            // when every item is one.
            index++;
        }

        return false;
    }

    /* Passes the value to the header indicator */
    public void setFolderIndex(int index) {
        /* Make sure the header is a wrapped indicator */
        if (header == null || !(header instanceof WrappedIndicator)) return;

        ((WrappedIndicator) header).setProgress(index);
    }

    /* Opens the selected item, returns the item if it is a file */
    public BaseItem openSelected(boolean navigate) {
        /* Return if there is no selected item */
        BaseItem item = getSelectedItem();
        if (item == null) return null;

        // All items here are ImageTextItem: kind 1 is a folder, 2 is "..", 3 is a file.
        ImageTextItem item2 = (ImageTextItem) item;

        if (item2.imageMode == 1) {
            /* Navigate into the selected folder */
            if (navigate) loadDirectory((currentDir == null ? "" : (currentDir.getPath() + File.separator)) + item2.titleText, false, true);

            return null;
        }

        if (item2.imageMode == 2) {
            /* Navigate to the parent folder */
            if (navigate) {
                /* Return if there is no current folder */
                if (currentDir == null) return null;

                // At the root getParent() is null and loadDirectory ignores it, so ".." does
                // nothing there.
                loadDirectory(currentDir.getParent(), true, true);
            }

            return null;
        }

        /* Return if there is no current folder */
        if (currentDir == null) return null;

        return item;
    }

    /* Returns the current folder path with a trailing separator */
    public String resetScroll() {
        return currentDir == null ? null : (currentDir.getPath() + File.separator);
    }

    /* Navigates back in the history */
    public void updateProgress() {
        // Back stops at the first entry; it reloads without adding to the history.
        if (history.size() == 0 || historyIndex <= 0) return;

        historyIndex -= 1;

        /* Load the previous folder */
        loadDirectory(history.get(historyIndex), false, false);
    }

    /* Navigates forward in the history */
    public void animateToSelection() {
        if (history.size() == 0 || historyIndex >= history.size() - 1) return;

        historyIndex += 1;

        /* Load the next folder */
        loadDirectory(history.get(historyIndex), false, false);
    }

    /* Refresh the play progress of the video files */
    public void refreshProgress() {
        /* Return if there are no items */
        final String temp = resetScroll();
        if (items == null || temp == null) return;

        /* Set the video files play progress */
        for (BaseItem item : items) {
            // Progress comes from the played-URL cache keyed by the full path, which is the folder
            // path plus the name.
            final ImageTextItem item2 = (ImageTextItem) item;

            /* Skip items other than video files */
            if (item2.imageMode != 3) continue;

            /* Set the progress */
            final float progress = PlayedUrlCache.getProgress(temp + item2.titleText);
            final boolean watched;
            if (progress > 0) {
                item2.progress = progress;
                // Above 95% a file counts as watched and gets the watched icon.
                watched = progress > 0.95;
            } else {
                item2.progress = -1;
                watched = false;
            }

            /* Set the item icon */
            item2.setImage(watched ? fileSelectedIcon : fileIcon);
        }
    }
}
