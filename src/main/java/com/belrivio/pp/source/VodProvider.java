/*
 * Browses a list of Track objects handed in through setStreams, with no network access. With no
 * search and no category open, the root shows each distinct non-null path as a category of type 2
 * in first-seen order, followed by the tracks that have no path as type 1. Selecting a category
 * lists its tracks, and a search lists every track whose key contains all keywords, across
 * categories. loadPage rebuilds the parallel lists from streams each time, and previousPage clears
 * the search before the category.
 */
package com.belrivio.pp.source;

import android.text.TextUtils;

import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.custom.Track;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class VodProvider implements PagedSource
{
  /**
   * Set by setStreams; when null or empty, every list getter returns null.
   */
  private ArrayList<Track> streams = null;
  private ArrayList<String> names = null;
  private ArrayList<String> streamIds = null;
  private ArrayList<Integer> types = null;
  private ArrayList<String> plots = null;
  private ArrayList<String> covers = null;
  /**
   * Path of the opened category, null at the root.
   */
  private String selectedCategory = null;
  /**
   * Lowercase search words; when set they decide the list even if a category is open.
   */
  private ArrayList<String> keywords = null;


  @Override
  public String getPath()
  {
    return "VOD";
  }


  @Override
  public void setPath(String path)
  {
  }


  @Override
  public int getDepth()
  {
    return 6;
  }


  @Override
  public boolean nextPage()
  {
    return false;
  }


  @Override
  public boolean isDeep()
  {
    return false;
  }


  @Override
  public Object getRoot()
  {
    return ThemeManager.getIcon(2024);
  }


  @Override
  public String[] getItem(int position)
  {
    return null;
  }


  /**
   * Splits text on spaces into lowercase keywords and rebuilds, while empty text clears the
   * search. The open category is kept, so going back from the results returns to it.
   */
  @Override
  public boolean contains(String text)
  {
    keywords = null;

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
  public boolean loadPage()
  {
    // Always succeeds because it only rebuilds from the in-memory streams.
    rebuildItems();
    return true;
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
    if ((streamIds != null) && (names != null) && (streamIds.size() == names.size()))
    {
      return streamIds.toArray(new String[streamIds.size()]);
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
  public boolean canGoBack()
  {
    return true;
  }


  @Override
  public boolean previousPage()
  {
    // Undoes the search before the category, so from search results inside a category it takes two
    // calls to reach the root; returns false at the root.
    if (keywords != null)
    {
      keywords = null;
    }
    else if (selectedCategory != null)
    {
      selectedCategory = null;
    }
    else
    {
      return false;
    }

    return loadPage();
  }


  @Override
  public boolean selectItem(int position)
  {
    // Opens a category only from the root with none open; tracks of type 1 and search results,
    // which are all tracks, return false. The category is identified by the item's name.
    if ((selectedCategory == null) &&
        (names != null) && (position >= 0) && (names.size() > position) &&
        (types != null) && (types.get(position) != 1))
    {
      selectedCategory = names.get(position);
      return loadPage();
    }
    return false;
  }


  public void setStreams(ArrayList<Track> streams)
  {
    this.streams = streams;
  }


  /**
   * Clears the lists, then fills them for the current level; lists are created only when an item
   * is added, so a level with nothing in it leaves them null.
   */
  private void rebuildItems()
  {
    names = null;
    streamIds = null;
    types = null;
    plots = null;
    covers = null;

    if (streams != null)
    {
      // check to see if nothing found
      if (streams.size() == 0)
      {
        return;
      }

      // if there are no keywords and no selected category, this should return category list
      if ((keywords == null) && (selectedCategory == null))
      {
        // get uniques categories
        ArrayList<String> catArray = new ArrayList<>();
        // Set when any track has no path; those tracks are then listed at the root after the
        // categories.
        boolean rootList = false;
        for (Track entry : streams)
        {
          if (entry.path == null)
          {
            rootList = true;
          }
          else
          {
            if (!catArray.contains(entry.path))
            {
              catArray.add(entry.path);
            }
          }
        }

        for (String cat : catArray)
        {
          if (names == null)
          {
            names = new ArrayList<>();
          }
          if (streamIds == null)
          {
            streamIds = new ArrayList<>();
          }
          if (types == null)
          {
            types = new ArrayList<>();
          }
          if (plots == null)
          {
            plots = new ArrayList<>();
          }
          if (covers == null)
          {
            covers = new ArrayList<>();
          }

          // A category uses its path as both name and id, with no description or cover.
          names.add(cat);
          streamIds.add(cat);
          plots.add(null);
          covers.add(null);
          types.add(2);
        }

        if (rootList)
        {
          for (Track entry : streams)
          {
            if (entry.path == null)
            {
              if (names == null)
              {
                names = new ArrayList<>();
              }
              if (streamIds == null)
              {
                streamIds = new ArrayList<>();
              }
              if (types == null)
              {
                types = new ArrayList<>();
              }
              if (plots == null)
              {
                plots = new ArrayList<>();
              }
              if (covers == null)
              {
                covers = new ArrayList<>();
              }

              // Tracks map key to name, title to id, host to description and checksum to cover.
              names.add(entry.key);
              streamIds.add(entry.title);
              plots.add(entry.host);
              covers.add(entry.checksum);
              types.add(1);
            }
          }
        }
      }
      // otherwise present all matches
      else
      {
        for (Track entry : streams)
        {
          // This branch runs only when keywords or selectedCategory is set, so with keywords null
          // selectedCategory cannot be null here. matchesKeywords returns false without keywords,
          // leaving the category test to decide.
          if ((matchesKeywords(entry)) || ((keywords == null) && (selectedCategory.equals(entry.path))))
          {
            if (names == null)
            {
              names = new ArrayList<>();
            }
            if (streamIds == null)
            {
              streamIds = new ArrayList<>();
            }
            if (types == null)
            {
              types = new ArrayList<>();
            }
            if (plots == null)
            {
              plots = new ArrayList<>();
            }
            if (covers == null)
            {
              covers = new ArrayList<>();
            }

            names.add(entry.key);
            streamIds.add(entry.title);
            plots.add(entry.host);
            covers.add(entry.checksum);
            types.add(1);
          }
        }
      }
    }
  }


  /**
   * Checks whether the track name contains every search keyword
   *
   * @param value the track to check
   * @return true if all keywords are found in the track name
   */
  private boolean matchesKeywords(Track value)
  {
    // No keywords, a null track or a null key give false, so a track without a key never appears
    // in search results.
    if ((keywords != null) && (value != null) && (value.key != null))
    {
      boolean returnValue;
      String text = value.key.toLowerCase();
      returnValue = true;
      for (String keyword : keywords)
      {
        if (!text.contains(keyword))
        {
          returnValue = false;
          break;
        }
      }
      return returnValue;
    }
    return false;
  }
}
