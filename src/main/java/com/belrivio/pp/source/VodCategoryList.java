/*
 * Browses the video-on-demand catalogue of a player_api server as a read-only list with two
 * levels. The top page shows one folder per category, followed by the streams that have no
 * category, and selecting a folder reloads the list with that category's streams. A search instead
 * lists every stream whose name contains all the search words. loadPage fetches the category list,
 * then the stream list, into json, and then loadStreams rebuilds the parallel row lists that the
 * getters read by position. The keywords and categoryId fields decide which page is built;
 * contains, selectItem and previousPage set them before reloading.
 */
package com.belrivio.pp.source;

import android.text.TextUtils;
import android.util.Log;

import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.custom.PlaylistSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VodCategoryList implements PagedSource {

    private PlaylistSource source = null;
    private String title = null;
    private String categoryId = null;
    /**
     * Lower-cased search words. A non-null value means search mode, which takes precedence over
     * categoryId in every branch.
     */
    private ArrayList<String> keywords = null;
    /**
     * Raw text of the latest fetch: first the category list, which loadPage then overwrites with
     * the stream list.
     */
    private String json = "";
    /**
     * These five lists run in parallel, and entry i of each describes row i. categoryIds holds a
     * category id for a folder row and a stream URL for a playable row. The lists stay null when
     * the page has no rows.
     */
    private ArrayList<String> categoryNames = null;
    private ArrayList<String> categoryIds = null;
    /**
     * Row kind: 1 for a playable stream, 2 for a category folder. getFlags passes these numbers on
     * unchanged.
     */
    private ArrayList<Integer> types = null;
    private ArrayList<String> infoUrls = null;
    private ArrayList<String> icons = null;

    private static final String TAG = VodCategoryList.class.getSimpleName();

    /**
     * A source whose type is not 2 is dropped. loadPage then returns false, the list stays empty,
     * and isSameSource matches only a null source.
     */
    public VodCategoryList(PlaylistSource source, String title) {

        this.source = source;

        if (this.source != null && this.source.getSourceType() != 2)
            this.source = null;

        this.title = title;
    }

    /**
     * Nulls the row lists before parsing, so a later failure in loadPage leaves no stale rows.
     * Entries that lack either field or hold JSON null are skipped, and a duplicate id keeps the
     * last name seen. A parse error is logged, and the entries read so far are returned.
     */
    private HashMap<String, String> parseCategories() {

        HashMap<String, String> categories = new HashMap<>();

        categoryNames = null;
        categoryIds = null;
        types = null;
        infoUrls = null;
        icons = null;

        if (json == null || source == null)
            return categories;

        try {

            JSONArray arr = new JSONArray(json);

            for (int i = 0; i < arr.length(); i++) {

                JSONObject jObj = arr.getJSONObject(i);
                if (jObj.has("category_id") && !jObj.isNull("category_id") &&
                        jObj.has("category_name") && !jObj.isNull("category_name"))
                    categories.put(jObj.getString("category_id"), jObj.getString("category_name"));
            }
        } catch (JSONException e) {

            Log.e(TAG, e.getMessage(), e);
        }

        return categories;
    }

    /**
     * One parsed stream, ordered by num in ascending order.
     */
    private class VodItem implements Comparable {

        public int num = 0;
        public String name = null;
        public String url = null;
        public int type = 0;
        public String infoUrl = null;
        public String icon = null;
        public String categoryId = null;

        public int compareByNum(VodItem o) {

            return num == o.num ? 0 : (num < o.num ? -1 : 1);
        }

        @Override
        public int compareTo(Object other) {

            return compareByNum((VodItem) other);
        }
    }

    /**
     * Builds the rows from the stream list in json. Name, URL, icon and info URL are filled in
     * only in search mode, inside a category, or for streams without a category, because at the
     * top level a categorized stream only counts toward its folder.
     */
    private void loadStreams(HashMap<String, String> categories) {

        if (json == null || source == null)
            return;

        ArrayList<VodItem> tracks = new ArrayList<>();

        try {

            JSONArray arr = new JSONArray(json);

            for (int i = 0; i < arr.length(); i++) {

                JSONObject jObj = arr.getJSONObject(i);

                String catId = null;
                if (jObj.has("category_id") && !jObj.isNull("category_id"))
                    catId = jObj.getString("category_id");

                // In search mode every stream passes, since the unfiltered list was fetched.
                // Otherwise the category filter applies, and a null categoryId admits all streams.
                if (keywords != null || categoryId == null || categoryId.equals(catId)) {

                    VodItem track = new VodItem();
                    track.categoryId = catId;
                    track.type = 1;
                    String streamId;
                    String streamExt;

                    if (jObj.has("num") && !jObj.isNull("num")) {

                        try {
                            // A non-numeric num is logged and left at 0, so such streams sort
                            // first. The nums "3", "x", "1" end up ordered x, 1, 3.
                            track.num = Integer.parseInt(jObj.getString("num"));
                        } catch (Exception e) {
                            Log.w(TAG, e.getMessage(), e);
                        }
                    }

                    if (keywords != null || categoryId != null || catId == null) {

                        if (jObj.has("name") && !jObj.isNull("name"))
                            track.name = jObj.getString("name");
                        else
                            track.name = "";

                        if (keywords != null) {

                            boolean fits = true;

                            String lcName = track.name.toLowerCase();
                            // Every search word must appear in the lower-cased name. For the term
                            // "star wars", "Star Wars II" fits and "Star Trek" does not.
                            for (String keyword : keywords) {

                                if (!lcName.contains(keyword)) {

                                    fits = false;
                                    break;
                                }
                            }

                            if (!fits)
                                continue;
                        }

                        if (jObj.has("container_extension") && !jObj.isNull("container_extension"))
                            streamExt = jObj.getString("container_extension");
                        else
                            streamExt = null;

                        // A missing or empty extension falls back to mp4, and a missing stream_id
                        // to "0", so a URL is always built. For server S and stream 42 with no
                        // extension, the URL ends in /movie/<user>/<pass>/42.mp4.
                        if (TextUtils.isEmpty(streamExt))
                            streamExt = "mp4";

                        if (jObj.has("stream_id") && !jObj.isNull("stream_id"))
                            streamId = jObj.getString("stream_id");
                        else
                            streamId = "0";

                        track.url = String.format(
                                Locale.US, "%s/movie/%s/%s/%s.%s",
                                source.serverUrl, source.username, source.password, streamId, streamExt);

                        if (jObj.has("stream_icon") && !jObj.isNull("stream_icon"))
                            track.icon = jObj.getString("stream_icon");
                        else
                            track.icon = null;

                        track.infoUrl = String.format(Locale.US, "%s/player_api.php?username=%s&password=%s&action=get_vod_info&vod_id=%s",
                                source.serverUrl, source.username, source.password, streamId);
                    }

                    tracks.add(track);
                }
            }

            // Collections.sort is stable, so streams with equal num keep the server's order.
            Collections.sort(tracks);

        } catch (JSONException e) {

            Log.e(TAG, e.getMessage(), e);
        }

        if (keywords != null || categoryId != null) {

            for (VodItem track : tracks) {

                // When keywords is null, the enclosing test guarantees categoryId is non-null, so
                // this equals call never sees null.
                if (this.keywords != null || categoryId.equals(track.categoryId)) {

                    if (categoryNames == null)
                        categoryNames = new ArrayList<>();

                    if (categoryIds == null)
                        categoryIds = new ArrayList<>();

                    if (types == null)
                        types = new ArrayList<>();

                    if (infoUrls == null)
                        infoUrls = new ArrayList<>();

                    if (icons == null)
                        icons = new ArrayList<>();

                    categoryNames.add(track.name);
                    categoryIds.add(track.url);
                    infoUrls.add(track.infoUrl);
                    icons.add(track.icon);
                    types.add(1);
                }
            }
        } else {

            // Top level: one folder per category, followed by streams without a category
            ArrayList<String> processedCats = new ArrayList<>();
            boolean alsoUncategorized = false;

            for (VodItem track : tracks) {

                if (track.categoryId == null)
                    alsoUncategorized = true;
                else if (!processedCats.contains(track.categoryId))
                    processedCats.add(track.categoryId);
            }

            for (String catId : processedCats) {

                if (categoryNames == null)
                    categoryNames = new ArrayList<>();

                if (categoryIds == null)
                    categoryIds = new ArrayList<>();

                if (types == null)
                    types = new ArrayList<>();

                if (infoUrls == null)
                    infoUrls = new ArrayList<>();

                if (icons == null)
                    icons = new ArrayList<>();

                // The folder label comes from the category list and is null when the stream's
                // category id was not listed there.
                categoryNames.add(categories.get(catId));
                categoryIds.add(catId);
                infoUrls.add(null);
                icons.add(null);
                types.add(2);
            }

            // Uncategorized streams follow all folders, in num order.
            if (alsoUncategorized) {

                for (VodItem track : tracks) {

                    if (track.categoryId == null) {

                        if (categoryNames == null)
                            categoryNames = new ArrayList<>();

                        if (categoryIds == null)
                            categoryIds = new ArrayList<>();

                        if (types == null)
                            types = new ArrayList<>();

                        if (infoUrls == null)
                            infoUrls = new ArrayList<>();

                        if (icons == null)
                            icons = new ArrayList<>();

                        categoryNames.add(track.name);
                        categoryIds.add(track.url);
                        infoUrls.add(track.infoUrl);
                        icons.add(track.icon);
                        types.add(1);
                    }
                }
            }
        }
    }

    @Override
    public String getDescription(int position) {

        // Gives the info URL of a playable row, and null for a folder or an index past the end.
        // The position must not be negative.
        return infoUrls != null && categoryNames != null && infoUrls.size() == categoryNames.size() &&
                position < infoUrls.size() ? infoUrls.get(position) : null;
    }

    /**
     * Sources match on their url field, and a current source with a null url never matches.
     */
    public boolean isSameSource(PlaylistSource other) {

        if (source == null) {
            return other == null;
        } else {
            return other != null && source.url != null && source.url.equals(other.url);
        }
    }

    /**
     * Splits the term at spaces into lower-cased words and reloads. An empty or null term clears
     * the search and reloads the current page instead.
     */
    @Override
    public boolean contains(String term) {

        keywords = null;

        if (!TextUtils.isEmpty(term)) {

            StringTokenizer tokenizer = new StringTokenizer(term, " ");

            while (tokenizer.hasMoreTokens()) {

                if (keywords == null)
                    keywords = new ArrayList<>();

                keywords.add(tokenizer.nextToken().toLowerCase());
            }
        }

        return loadPage();
    }

    @Override
    public boolean setItems(String[] list) {

        // Rows come only from the server, so the list cannot be replaced from outside.
        return false;
    }

    @Override
    public String getPath() {

        return title;
    }

    @Override
    public void setPath(String path) {
    }

    /**
     * Opens a folder only from the top page (categoryId null) and only for a row whose type is not
     * 1. Playable rows and out-of-range positions return false without reloading.
     */
    @Override
    public boolean selectItem(int position) {

        if (categoryId == null && categoryNames != null && position >= 0 && categoryNames.size() > position &&
                types != null && types.get(position) != 1) {

            categoryId = categoryIds.get(position);
            return loadPage();
        }

        return false;
    }

    @Override
    public int getDepth() {

        return 6;
    }

    @Override
    public String[] getItem(int position) {

        return null;
    }

    @Override
    public Object getRoot() {

        return ThemeManager.getIcon(2024);
    }

    /**
     * The category list is always fetched first so folder names are known. After it come either
     * all streams (top page or search) or only the chosen category's streams.
     */
    @Override
    public boolean loadPage() {

        if (source == null)
            return false;

        String url = null;

        try {

            url = String.format(
                    Locale.US, "%s/player_api.php?username=%s&password=%s&action=get_vod_categories",
                    source.serverUrl, source.username, source.password);
            json = HttpClient.fetch(url, "UTF-8");

            HashMap<String, String> categories = parseCategories();

            if (keywords != null || categoryId == null) {

                url = String.format(
                        Locale.US, "%s/player_api.php?username=%s&password=%s&action=get_vod_streams",
                        source.serverUrl, source.username, source.password);
            } else {

                url = String.format(
                        Locale.US, "%s/player_api.php?username=%s&password=%s&action=get_vod_streams&category_id=%s",
                        source.serverUrl, source.username, source.password, categoryId);
            }

            json = HttpClient.fetch(url, "UTF-8");
            loadStreams(categories);
            // Returns true once both fetches succeed, even if the JSON held no rows.
            return true;

        } catch (Exception ex) {

            // The query string carries the account credentials, so it is left out of the log
            Log.e(TAG, "Error reading from URL: " + (url != null ? url.substring(0, url.indexOf('?')) : null), ex);
            return false;
        }
    }

    @Override
    public String[] getNames() {

        return categoryNames != null ? categoryNames.toArray(new String[categoryNames.size()]) : null;
    }

    @Override
    public String[] getUrls() {

        // Each getter returns null unless its list has the same length as categoryNames, so rows
        // never come from mismatched lists.
        return categoryIds != null && categoryNames != null && categoryIds.size() == categoryNames.size() ?
                categoryIds.toArray(new String[categoryIds.size()]) : null;
    }

    @Override
    public String[] getThumbs() {

        return icons != null && categoryNames != null && icons.size() == categoryNames.size() ?
                icons.toArray(new String[icons.size()]) : null;
    }

    @Override
    public int[] getFlags() {

        if (types != null && categoryNames != null && types.size() == categoryNames.size()) {

            int[] flags = new int[types.size()];
            for (int i = 0; i < types.size(); i++)
                flags[i] = types.get(i);
            return flags;
        }

        return null;
    }

    @Override
    public boolean canGoBack() {

        return true;
    }

    /**
     * Back first leaves search mode, then leaves the category. On the top page with no search it
     * returns false without fetching.
     */
    @Override
    public boolean previousPage() {

        if (keywords != null)
            keywords = null;
        else if (categoryId == null)
            return false;
        else
            categoryId = null;

        return loadPage();
    }

    @Override
    public boolean nextPage() {

        // All rows arrive in one page, so there is never a next page.
        return false;
    }

    @Override
    public boolean isReadOnly() {

        return true;
    }

    @Override
    public boolean isDeep() {

        return false;
    }
}
