/*
 * Browses a server account's series catalogue in three levels held in mode: 1 lists series from a
 * get_series request, 2 lists one series' seasons from a get_series_info request, and 3 lists one
 * season's episodes by re-parsing that cached response with no new request. loadPage fetches the
 * body into responseJson, and dispatchResponse clears the five parallel lists and runs the parser
 * for the current mode. Each parser collects SeriesEntry objects for publish, which sorts them and
 * appends them to the lists the getters return. selectItem moves down a level and previousPage
 * moves up, restoring the earlier state when a fetch fails.
 */
package com.belrivio.pp.source;

import android.text.TextUtils;
import android.util.Log;

import com.alexplay.appax.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerView;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.custom.PlaylistSource;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read-only paged source in which item type 2 marks a series or season that can be opened and type
 * 1 marks an episode, whose id is its stream URL.
 */
public class SeriesProvider implements PagedSource
{
  private static final String TAG = "g";

  /**
   * Null when the constructor rejected the account, which makes loadPage return false and
   * dispatchResponse publish nothing.
   */
  private PlaylistSource account;
  // path of the folder which displaying series or series information
  private String title;
  // mode list, series, series episodes
  private int mode = 1;
  /**
   * Series id of the entry chosen in mode 1, sent as series_id in the requests for modes 2 and 3.
   */
  private String seriesId = null;
  // series information array from server, and series episodes
  private String responseJson = "";
  /**
   * Season key chosen in mode 2, compared as a string with the keys of the episodes object and
   * with each episode's season field.
   */
  private String seasonKey = null;
  /**
   * Cover given to entries that have none: the series cover while seasons are listed, then the
   * chosen season's cover for its episodes.
   */
  private String defaultCover = null;
  /**
   * Description of the chosen season, copied to each of its episodes.
   */
  private String plot = null;

  /**
   * Parallel lists, equal in length once filled by publish; all null after dispatchResponse and
   * left null when a parser finds nothing, so the getters then return null rather than empty
   * arrays.
   */
  private ArrayList<String> names = null;
  private ArrayList<String> ids = null;
  private ArrayList<Integer> types = null;
  private ArrayList<String> plots = null;
  private ArrayList<String> covers = null;
  /**
   * Lowercase search words; a series is listed only if its name contains every one, and null means
   * no filter.
   */
  private ArrayList<String> keywords = null;


  /**
   * Any account whose getSourceType is not 2 is replaced by null, so such a provider never loads
   * anything.
   */
  public SeriesProvider(PlaylistSource account, String title)
  {
    super();

    this.account = account;
    if ((account != null) && (account.getSourceType() != 2))
    {
      this.account = null;
    }
    this.title = title;
  }


  /**
   * Clears the lists before parsing so an empty or failed parse shows nothing from the previous
   * level rather than stale items.
   */
  private void dispatchResponse()
  {
    names = null;
    ids = null;
    types = null;
    plots = null;
    covers = null;

    if (responseJson == null)
    {
      return;
    }
    if (account == null)
    {
      return;
    }
    switch (mode)
    {
      case 1:
        parseSeriesList(); // list of series
        break;
      case 2:
        parseSeriesInfo(); // seasons [and episodes] of a single series
        break;
      case 3:
        parseEpisodes(); // all episodes of a series based on a season
        break;
    }
  }


  /**
   * Builds a series description from whichever of genre, plot, cast, rating, director and
   * releasedate are present and non-empty, each as a braced localized label followed by the value,
   * joined by newlines; separate keeps the newline off the first field. For example genre Drama
   * and rating 7 alone give "{<genre label>: }Drama\n{<rating label>: }7". With rightToLeft the
   * text is wrapped in the Unicode right-to-left embedding and pop directional formatting marks.
   * With no fields the result is empty or only those marks, never null.
   */
  private void fillMovieInfo(SeriesEntry entry, JSONObject row) throws JSONException
  {
    entry.plot = PlayerView.rightToLeft ? "\u202b" : "";

    boolean separate = false;
    if (row.has("genre") && !row.isNull("genre") && !TextUtils.isEmpty(row.getString("genre")))
    {
      entry.plot += "{" + MainActivity.instance.getString(R.string.text_video_genre) + ": }" + row.getString("genre");
      separate = true;
    }
    if (row.has("plot") && !row.isNull("plot") && !TextUtils.isEmpty(row.getString("plot")))
    {
      entry.plot += (separate ? "\n" : "") + "{" + MainActivity.instance.getString(R.string.text_video_plot) + ": }" + row.getString("plot");
      separate = true;
    }
    if (row.has("cast") && !row.isNull("cast") && !TextUtils.isEmpty(row.getString("cast")))
    {
      entry.plot += (separate ? "\n" : "") + "{" + MainActivity.instance.getString(R.string.text_video_cast) + ": }" + row.getString("cast");
      separate = true;
    }
    if (row.has("rating") && !row.isNull("rating") && !TextUtils.isEmpty(row.getString("rating")))
    {
      entry.plot += (separate ? "\n" : "") + "{" + MainActivity.instance.getString(R.string.text_video_rating) + ": }" + row.getString("rating");
      separate = true;
    }
    if (row.has("director") && !row.isNull("director") && !TextUtils.isEmpty(row.getString("director")))
    {
      entry.plot += (separate ? "\n" : "") + "{" + MainActivity.instance.getString(R.string.text_video_director) + ": }" + row.getString("director");
      separate = true;
    }
    if (row.has("releasedate") && !row.isNull("releasedate") && !TextUtils.isEmpty(row.getString("releasedate")))
    {
      entry.plot += (separate ? "\n" : "") + "{" + MainActivity.instance.getString(R.string.text_video_release_date) + ": }" + row.getString("releasedate");
    }

    if (PlayerView.rightToLeft)
    {
      entry.plot += "\u202c";
    }
  }


  /**
   * Starts a search from the top level: it drops any open series or season, splits text on spaces
   * into lowercase keywords and refetches the series list, while empty text clears the filter. For
   * example "Star trek" gives [star, trek], which keeps "Star Trek: Picard" but not "Star Wars".
   */
  @Override
  public boolean contains(String text)
  {
    keywords = null;
    mode = 1;
    seasonKey = null;
    seriesId = null;
    defaultCover = null;
    plot = null;

    if (!TextUtils.isEmpty(text))
    {
      StringTokenizer tokens = new StringTokenizer(text, " ");
      while (tokens.hasMoreTokens())
      {
        if (keywords == null)
        {
          keywords = new ArrayList<>();
        }
        keywords.add(tokens.nextToken().toLowerCase());
      }
    }

    return loadPage();
  }


  @Override
  public boolean setItems(String[] items)
  {
    return false;
  }


  @Override
  public void setPath(String path)
  {
  }


  /**
   * Returns the constructor's title whatever level is shown.
   */
  @Override
  public String getPath()
  {
    return title;
  }


  /**
   * Opens the item at position one level down and returns true only when the list changed; type 1
   * episodes, mode 3, out-of-range positions and missing lists all return false.
   */
  @Override
  public boolean selectItem(int position)
  {
    if ((names != null) && (position >= 0) && (names.size() > position) &&
        (types != null))
    {
      if (types.get(position) == 1)
      {
        return false;
      }
      switch (mode)
      {
        // Mode 1: a series was chosen, so its id and cover are kept and its info is fetched as
        // mode 2.
        default:
          try
          {
            seriesId = ids.get(position);
          }
          catch (Exception ex)
          {
            seriesId = null;
            break;
          }
          try
          {
            defaultCover = covers.get(position);
          }
          catch (Exception ex)
          {
            // missing logo for series episode is fine
          }
          // Clears any season description left over from a series opened earlier.
          plot = null;
          mode = 2;
          if (loadPage())
          {
            return true;
          }
          // The fetch failed, so the series-list state is restored; the shown lists were never
          // cleared because dispatchResponse did not run, and the method falls through to return
          // false.
          mode = 1;
          seriesId = null;
          defaultCover = null;
          break;
        // Mode 2: a season was chosen; the cached info response already holds its episodes, so
        // only a re-parse is needed and the call returns true once the key is read.
        case 2:
          if (seriesId == null)
          {
            return false;
          }
          String cover = null;
          try
          {
            seasonKey = ids.get(position);
          }
          catch (Exception ex)
          {
            return false;
          }
          try
          {
            // If covers.get throws, plots.get is not reached and plot stays null.
            cover = covers.get(position);
            plot = plots.get(position);
          }
          catch (Exception ex)
          {
          }
          // A season with no cover of its own leaves the series cover in defaultCover.
          if (cover != null)
          {
            defaultCover = cover;
          }
          mode = 3;
          dispatchResponse();
          return true;
        case 3:
          return false;
      }
    }
    return false;
  }


  /**
   * Moves up one level. From mode 3 it re-parses the cached response as mode 2; from mode 2 it
   * refetches the series list, keeping the search keywords, and restores the series state if that
   * fails; from mode 1 it drops the keywords and refetches the full list.
   */
  @Override
  public boolean previousPage()
  {
    seasonKey = null;
    plot = null;
    switch (mode)
    {
      default:
        mode = 1;
        seriesId = null;
        defaultCover = null;
        keywords = null;
        return loadPage();
      case 2:
      {
        mode = 1;
        // Saved so a failed fetch leaves the user inside the same series.
        String lastSeriesId = seriesId;
        String lastPoster = defaultCover;
        seriesId = null;
        defaultCover = null;
        if (loadPage())
        {
          return true;
        }
        mode = 2;
        seriesId = lastSeriesId;
        defaultCover = lastPoster;
        return false;
      }
      case 3:
        mode = 2;
        dispatchResponse();
        return true;
    }
  }


  @Override
  public String[] getItem(int index)
  {
    return null;
  }


  @Override
  public Object getRoot()
  {
    return ThemeManager.getIcon(2025);
  }


  /**
   * Fetches the response for the current mode and dispatches it; modes 2 and 3 share the
   * get_series_info request, so a reload in mode 3 re-parses the same season. Returns false
   * without an account or when anything in the try throws; a failed fetch leaves responseJson and
   * the shown lists unchanged.
   */
  @Override
  public boolean loadPage()
  {
    if (account == null)
    {
      return false;
    }
    String apiUrl = null;
    try
    {
      switch (mode)
      {
        case 2:
        case 3:
          apiUrl = String.format(Locale.US, "%s/player_api.php?username=%s&password=%s&action=get_series_info&series_id=%s", account.serverUrl, account.username, account.password, seriesId);
          break;
        default:
          apiUrl = String.format(Locale.US, "%s/player_api.php?username=%s&password=%s&action=get_series", account.serverUrl, account.username, account.password);
          break;
      }
      responseJson = HttpClient.fetch(apiUrl, "UTF-8");
      dispatchResponse();
      return true;
    }
    catch (Exception ex)
    {
      // keep the account password out of the log
      Log.e(TAG, "Error reading from URL: " + ((apiUrl == null) ? null : apiUrl.replaceAll("password=[^&]*", "password=***")), ex);
    }
    return false;
  }


  @Override
  public String[] getNames()
  {
    if (names != null)
    {
      return names.toArray(new String[names.size()]);
    }
    return null;
  }


  @Override
  public String[] getUrls()
  {
    // Ids are series ids in mode 1, season keys in mode 2 and stream URLs in mode 3; null unless
    // the list matches names in length.
    if ((ids != null) && (names != null) && (ids.size() == names.size()))
    {
      return ids.toArray(new String[ids.size()]);
    }
    return null;
  }


  @Override
  public String[] getThumbs()
  {
    if ((covers != null) && (names != null) && (covers.size() == names.size()))
    {
      return covers.toArray(new String[covers.size()]);
    }
    return null;
  }


  @Override
  public String getDescription(int position)
  {
    if ((plots != null) && (names != null) && (plots.size() == names.size()) && (position < plots.size()))
    {
      return plots.get(position);
    }
    return null;
  }


  /**
   * Compares by account url; a provider without an account matches only a null account, and an
   * account with a null url matches nothing.
   */
  public boolean isSameAccount(PlaylistSource other)
  {
    if (account == null)
    {
      return other == null;
    }
    return (other != null) && (account.url != null) && account.url.equals(other.url);
  }


  @Override
  public int[] getFlags()
  {
    if ((types != null) && (names != null) && (types.size() == names.size()))
    {
      int[] result = new int[types.size()];
      for (int i = 0; i < types.size(); i++)
      {
        result[i] = types.get(i);
      }
      return result;
    }
    return null;
  }


  @Override
  public boolean isReadOnly()
  {
    return true;
  }


  @Override
  public int getDepth()
  {
    return 6;
  }


  @Override
  public boolean isDeep()
  {
    return false;
  }


  @Override
  public boolean canGoBack()
  {
    return true;
  }


  @Override
  public boolean nextPage()
  {
    return false;
  }


  /**
   * Sorts entries by seasonNumber and appends their fields to the five lists, creating each on
   * first use; empty content leaves them null. Collections.sort is stable, so equal numbers keep
   * the server's order: episodes of one season all share a number and stay as received, and series
   * without a num field share 0 and keep response order among themselves.
   */
  private void publish(ArrayList<SeriesEntry> content)
  {
    // arrange, and publish
    if (content.size() > 0)
    {
      Collections.sort(content);
      if (names == null)
      {
        names = new ArrayList<>(content.size());
      }
      if (ids == null)
      {
        ids = new ArrayList<>(content.size());
      }
      if (types == null)
      {
        types = new ArrayList<>(content.size());
      }
      if (covers == null)
      {
        covers = new ArrayList<>(content.size());
      }
      if (plots == null)
      {
        plots = new ArrayList<>(content.size());
      }
      // Each entry adds exactly one element to every list, which keeps the getters' size checks
      // passing.
      for (int i = 0; i < content.size(); i++)
      {
        try
        {
          names.add(content.get(i).name);
        }
        catch (Exception ex)
        {
          names.add("-");
        }
        try
        {
          ids.add(content.get(i).key);
        }
        catch (Exception ex)
        {
          ids.add(null);
        }
        try
        {
          types.add(content.get(i).type);
        }
        catch (Exception ex)
        {
          types.add(1);
        }
        try
        {
          covers.add(content.get(i).cover);
        }
        catch (Exception ex)
        {
          covers.add(null);
        }
        try
        {
          plots.add(content.get(i).plot);
        }
        catch (Exception ex)
        {
          plots.add(null);
        }
      }
    }
  }


  /**
   * Adds one season entry unless season_number is missing, null or -1. Its key is the number as
   * text, so season_number 2 gives key "2", which parseSeriesInfo and parseEpisodes compare with
   * the episodes object's keys. The cover falls back from cover_big to cover to the series cover.
   */
  private void parseSeason(JSONObject row, ArrayList<SeriesEntry> target) throws JSONException
  {
    SeriesEntry entry = new SeriesEntry();
    entry.type = 2;
    entry.seasonNumber = ((row.has("season_number") && (!row.isNull("season_number"))) ? row.getInt("season_number") : (-1));
    if (entry.seasonNumber == (-1))
    {
      return;
    }
    if ((row.has("name")) && (!row.isNull("name")))
    {
      entry.name = row.getString("name");
    }
    entry.key = Integer.toString(entry.seasonNumber);
    entry.cover = (row.has("cover_big") && (!row.isNull("cover_big"))) ? row.getString("cover_big") : null;
    if (entry.cover == null)
    {
      entry.cover = (row.has("cover") && (!row.isNull("cover"))) ? row.getString("cover") : null;
    }
    if (entry.cover == null)
    {
      entry.cover = defaultCover;
    }
    fillSeasonInfo(entry, row);
    target.add(entry);
  }


  /**
   * Lists seasons for mode 2 from the seasons field, which may be an array or an object of season
   * rows, then adds a season for every non-empty key of the episodes object that no listed season
   * has. On a JSONException the seasons collected so far are still published.
   */
  private void parseSeriesInfo()
  {
    ArrayList<SeriesEntry> content = new ArrayList<>();
    try
    {
      // retrieve main properties
      JSONObject main = new JSONObject(responseJson);

      // for each provided season, create separate item
      if (main.has("seasons"))
      {
        Object seasons = main.get("seasons");
        if (seasons instanceof JSONArray)
        {
          for (int i = 0; i < ((JSONArray) seasons).length(); i++)
          {
            parseSeason(((JSONArray) seasons).getJSONObject(i), content);
          }
        }
        else if (seasons instanceof JSONObject)
        {
          Iterator<?> iterator = ((JSONObject) seasons).keys();
          while (iterator.hasNext())
          {
            String season = (String) iterator.next();
            parseSeason(((JSONObject) seasons).getJSONObject(season), content);
          }
        }
      }

      // episodes may belong to seasons which haven't been listed above,
      // so create a season item for each such season
      if (main.has("episodes"))
      {
        JSONObject episodes = main.getJSONObject("episodes");
        Iterator<?> iterator = episodes.keys();
        ArrayList<SeriesEntry> fix = null;
        while (iterator.hasNext())
        {
          String season = (String) iterator.next();
          if (TextUtils.isEmpty(season))
          {
            continue;
          }
          boolean matched = false;
          for (SeriesEntry test : content)
          {
            if (season.equals(test.key))
            {
              matched = true;
              break;
            }
          }
          // Added seasons take name and key from the episodes key and get no cover or description;
          // a non-numeric key is logged and keeps seasonNumber 0 for sorting. For example episodes
          // keys "1" and "2" with only season 1 listed add an entry named "2".
          if (!matched)
          {
            SeriesEntry entry = new SeriesEntry();
            entry.type = 2;
            try
            {
              entry.seasonNumber = Integer.parseInt(season);
            }
            catch (Exception ex)
            {
              Log.w(TAG, ex.getMessage(), ex);
            }
            entry.name = season;
            entry.key = season;

            if (fix == null)
            {
              fix = new ArrayList<>();
            }
            fix.add(entry);
          }
        }
        if (fix != null)
        {
          content.addAll(fix);
        }
      }
    }
    catch (JSONException ex)
    {
      Log.e(TAG, ex.getMessage(), ex);
    }

    // arrange, and publish
    publish(content);
  }


  /**
   * Same layout as fillMovieInfo for a season, using overview as the plot and air_date as the
   * release date.
   */
  private void fillSeasonInfo(SeriesEntry entry, JSONObject row) throws JSONException
  {
    entry.plot = PlayerView.rightToLeft ? "\u202b" : "";

    boolean separate = false;
    if (row.has("overview") && !row.isNull("overview") && !TextUtils.isEmpty(row.getString("overview")))
    {
      entry.plot += "{" + MainActivity.instance.getString(R.string.text_video_plot) + ": }" + row.getString("overview");
      separate = true;
    }
    if (row.has("air_date") && !row.isNull("air_date") && !TextUtils.isEmpty(row.getString("air_date")))
    {
      entry.plot += (separate ? "\n" : "") + "{" + MainActivity.instance.getString(R.string.text_video_release_date) + ": }" + row.getString("air_date");
    }

    if (PlayerView.rightToLeft)
    {
      entry.plot += "\u202c";
    }
  }


  /**
   * Builds the series list from the server response array, filtered by the search keywords
   */
  private void parseSeriesList()
  {
    SeriesEntry entry;
    ArrayList<SeriesEntry> content = new ArrayList<>();
    try
    {
      JSONArray main = new JSONArray(responseJson);
      for (int i = 0; i < main.length(); i++)
      {
        JSONObject row = main.getJSONObject(i);
        entry = new SeriesEntry();
        entry.type = 2;
        // num only orders the list; a non-numeric value is logged and leaves 0.
        if (row.has("num") && (!row.isNull("num")))
        {
          try
          {
            entry.seasonNumber = Integer.parseInt(row.getString("num"));
          }
          catch (Exception ex)
          {
            Log.w(TAG, ex.getMessage(), ex);
          }
        }
        // Defaults to empty so the keyword check can lowercase it; a nameless series passes only
        // when there are no keywords.
        entry.name = row.has("name") && (!row.isNull("name")) ? row.getString("name") : "";

        if (keywords != null)
        {
          boolean matches = true;
          String local = entry.name.toLowerCase();
          for (String keyword : keywords)
          {
            if (!local.contains(keyword))
            {
              matches = false;
              break;
            }
          }
          if (!matches)
          {
            continue;
          }
        }

        // The series_id string becomes the item's id, which selectItem passes on to the info
        // request.
        entry.key = row.has("series_id") && (!row.isNull("series_id")) ? row.getString("series_id") : null;
        entry.cover = row.has("cover") && (!row.isNull("cover")) ? row.getString("cover") : null;
        fillMovieInfo(entry, row);
        content.add(entry);
      }
    }
    catch (JSONException ex)
    {
      Log.e(TAG, ex.getMessage(), ex);
    }

    // arrange, and publish
    publish(content);
  }


  /**
   * Lists the episodes of the selected season
   */
  private void parseEpisodes()
  {
    // Nothing is listed until selectItem has chosen a season.
    if (seasonKey == null)
    {
      return;
    }

    ArrayList<SeriesEntry> content = new ArrayList<>();
    try
    {
      JSONObject main = new JSONObject(responseJson);
      if (main.has("episodes"))
      {
        JSONObject episodes = main.getJSONObject("episodes");
        Iterator<?> iterator = episodes.keys();
        while (iterator.hasNext())
        {
          String season = (String) iterator.next();
          // Only the array under the chosen season's key is read; the outer loop ends after it.
          if (!seasonKey.equals(season))
          {
            continue;
          }

          JSONArray cs = episodes.getJSONArray(season);

          for (int i = 0; i < cs.length(); i++)
          {
            JSONObject row = cs.getJSONObject(i);
            // Episodes are read in array order up to the first row whose season differs from the
            // key; that row and all later ones are dropped.
            if (row.has("season") && (!row.isNull("season")) && (seasonKey.equals(row.getString("season"))))
            {
              // read internal
              String id = row.has("id") && (!row.isNull("id")) ? row.getString("id") : null;
              // Rows without an id are skipped, and a missing extension defaults to mp4.
              if (TextUtils.isEmpty(id))
              {
                continue;
              }
              String ext = row.has("container_extension") && (!row.isNull("container_extension")) ? row.getString("container_extension") : null;
              if (TextUtils.isEmpty(ext))
              {
                ext = "mp4";
              }

              // store internally
              SeriesEntry entry = new SeriesEntry();
              entry.type = 1;
              try
              {
                entry.seasonNumber = Integer.parseInt(season);
              }
              catch (Exception ex)
              {
                Log.w(TAG, ex.getMessage(), ex);
              }
              entry.name = row.has("title") && (!row.isNull("title")) ? row.getString("title") : null;
              // The id becomes a stream URL built from the account, so id 12 with extension mkv
              // gives <server>/series/<user>/<pass>/12.mkv.
              entry.key = String.format(Locale.US, "%s/series/%s/%s/%s.%s", account.serverUrl, account.username, account.password, id, ext);
              // Episodes show the season cover and description chosen in selectItem.
              entry.cover = defaultCover;
              entry.plot = plot;
              content.add(entry);
            }
            else
            {
              break;
            }
          }

          break;
        }
      }
    }
    catch (JSONException ex)
    {
      Log.e(TAG, ex.getMessage(), ex);
    }

    // arrange, and publish
    publish(content);
  }

  /**
   * Helper class used for sorting puproses
   */
  private class SeriesEntry implements Comparable<Object>
  {
    /**
     * Sort key: num for series and the season number for seasons and episodes, 0 when unknown.
     */
    public int seasonNumber = 0;
    public String name = null;
    public String key = null;
    /**
     * 1 for an episode, 2 for a series or season; returned by getFlags.
     */
    public int type = 0;
    public String plot = null;
    public String cover = null;


    /**
     * Orders by seasonNumber alone, comparing rather than subtracting so extreme values cannot
     * overflow; names play no part.
     */
    public int compareBySeason(SeriesEntry entry)
    {
      if (seasonNumber == entry.seasonNumber)
      {
        return 0;
      }
      return (seasonNumber < entry.seasonNumber) ? -1 : 1;
    }


    @Override
    public int compareTo(Object another)
    {
      return compareBySeason((SeriesEntry) another);
    }
  }
}
