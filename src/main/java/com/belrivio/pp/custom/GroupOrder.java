/*
 * Keeps a user-defined order of channel groups, taken from each track's path, in the static
 * groupOrder list backed by the app-private file groupsOrder.txt. loadGroupOrder rebuilds the list
 * from the file and the current channels and saves it. addGroup and moveGroup edit it only in
 * memory, saveGroupOrder persists it, and sortGroups applies it to a list of group names.
 */
package com.belrivio.pp.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.belrivio.pp.MainActivity;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

public class GroupOrder {
    /**
     * Log entries from this class use the tag built from ChannelOrder's class name.
     */
    private static final String TAG = ChannelOrder.class.getSimpleName();

    private static ArrayList<String> groupOrder;

    public static void loadGroupOrder(ArrayList<Track> channelsList) {

        // The list is reset first, so it stays null when there are no channels, no groups or no
        // file. A read error leaves the entries read so far in memory, unsaved.
        groupOrder = null;
        if (channelsList == null) return;
        if (channelsList.size() == 0) return;

        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(MainActivity.appContext.openFileInput("groupsOrder.txt"),"UTF-8"));
            ArrayList<String> directoriesList = collectGroups(channelsList);
            if (directoriesList.size() == 0) return;

            groupOrder = new ArrayList<String>(directoriesList.size());

            String line;
            int version = 0;

            while ((line = br.readLine()) != null) {
                // The first line holds the version header
                if (version <= 0) {
                    // The header's content is not checked.
                    version = 1;
                    continue;
                }
                if (TextUtils.isEmpty(line)) continue;

                // A file entry is kept only once, and only if a current channel still uses that
                // group; removing it from directoriesList prevents duplicates. Groups absent from
                // the file are appended after the ordered ones.
                int index = directoriesList.indexOf(line);
                if (index >= 0) {
                    groupOrder.add(line);
                    directoriesList.remove(index);
                }
            }
            groupOrder.addAll(directoriesList);

        } catch (FileNotFoundException e) {
            Log.w(TAG, "File 'groupsOrder.txt' not found");
            return;
        } catch (IOException e) {
            Log.e(TAG, "Error reading 'groupsOrder.txt'");
            return;
        } finally {
            try { if (br != null) br.close(); }
            catch (IOException e) {}
        }

        saveGroupOrder();
    }

    /**
     * Returns false when no order is loaded or opening the output fails; otherwise it replaces the
     * file with a version 1 header and one group per line.
     */
    public static boolean saveGroupOrder() {

        if (groupOrder == null) return false;
        if (groupOrder.size() == 0) return false;

        PrintWriter pw = null;

        try {
            pw = new PrintWriter(new OutputStreamWriter(MainActivity.appContext.openFileOutput("groupsOrder.txt", Context.MODE_PRIVATE), "UTF8"));

            pw.println("#version:1");
            for (String group : groupOrder) {
                pw.println(group);
            }
        } catch (IOException e) {
            Log.e(TAG, "Error saving 'groupsOrder.txt'"); return false;
        } finally {
            if (pw != null) pw.close();
        }
        return true;
    }

    /**
     * Appends a new group at the end only when an order is loaded and the name is not already
     * present; the change is not saved.
     */
    public static boolean addGroup(String newGroup) {
        if (TextUtils.isEmpty(newGroup)) return false;
        if (groupOrder == null || groupOrder.size() == 0) return false;

        if (groupOrder.contains(newGroup)) return false;
        groupOrder.add(newGroup);
        return true;
    }

    /**
     * Without a loaded order, one is built from the channels' groups in first-seen order. The
     * source takes the target's old index: in [A, B, C, D], moving A to C gives [B, C, A, D], and
     * moving D to B gives [A, D, B, C].
     */
    public static boolean moveGroup(ArrayList<Track> channelsList, String src, String tgt) {

        if (groupOrder == null || groupOrder.size() == 0) {
            groupOrder = collectGroups(channelsList);
        }

        int srcIndex = groupOrder.indexOf(src);
        int tgtIndex = groupOrder.indexOf(tgt);

        if (srcIndex < 0 || tgtIndex < 0 || srcIndex == tgtIndex) return false;

        groupOrder.add(tgtIndex, groupOrder.remove(srcIndex));
        return true;
    }

    /**
     * Matched names are removed from the caller's groupsList, so afterwards it holds only groups
     * outside the order, and these are appended in their original order.
     */
    public static ArrayList<String> sortGroups(ArrayList<String> groupsList) {
        if (groupOrder == null || groupOrder.size() == 0) return groupsList;
        if (groupsList == null) return groupsList;
        if (groupsList.size() == 0) return groupsList;

        ArrayList<String> newList = new ArrayList<String>(groupsList.size());

        for (String group : groupOrder) {
            int index = groupsList.indexOf(group);
            if (index >= 0) {
                newList.add(group);
                groupsList.remove(index);
            }
        }
        newList.addAll(groupsList);
        return newList;
    }

    /**
     * Returns distinct non-empty paths in first-appearance order; a null list yields an empty one.
     */
    public static ArrayList<String> collectGroups(ArrayList<Track> channelsList) {

        ArrayList<String> groups = new ArrayList<String>();
        if (channelsList != null) {
            for (int i = 0; i < channelsList.size(); i++) {
                Track track = channelsList.get(i);
                String path = track.path;

                if (TextUtils.isEmpty(path)) continue;
                if (!groups.contains(path)) { groups.add(path); }
            }
        }
        return groups;
    }
}
