/*
 * Matches a free-form channel key to a logo name from the asset list logos.txt. The key is
 * normalized, rewritten by the first matching alias row, and passed through a Transliterator
 * unless an exact alias hit. It is then looked up in the sorted name list by exact or prefix
 * match. The list is static and read once; constructing an instance also loads CustomLogoStore,
 * whose custom names resolveLogo() prefers over the list, and buildUrl() turns a chosen name into
 * a PNG address.
 */
package com.belrivio.pp.logo;

import android.text.TextUtils;
import android.util.Log;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.util.Transliterator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;

public class LogoIndex {
  private static final String TAG = "c";

  private Transliterator remoteLogos = null;

  /**
   * Sorted after loading; findName() relies on that order for binarySearch.
   */
  private static ArrayList<String> names = new ArrayList<String>();

  public LogoIndex() {
    remoteLogos = new Transliterator();
    loadNames();
    CustomLogoStore.load();
  }

  public static ArrayList<String> getNames() {
    loadNames();
    return names;
  }

  /**
   * Flat rows of three: pattern, replacement, mode. Mode null needs the whole normalized key to
   * equal the pattern, and the replacement is used as is; mode "" replaces the pattern as a
   * substring, and the result is still transliterated. The first matching row wins, so "нтв+" must
   * precede "нтв".
   */
  private static String[] aliases = {
      //1) entire key aliases      
      "2x2", "telekanal_2x2_moskva", null,
 
      "amedia_1", "a_media_ru_1", null,
      "amedia_2", "a_media_ru_2", null,

      "бойцовский_клуб", "boytsovskiy_klub", null,

      "домашний", "domashniy_telekanal_ru", null,

      "крым1", "1_krim_tv_ua", null,

      "наука_20", "nauka20_ru", null,

      "перец", "peretz_tv", null,

      "психология_21", "psikhologiya_21", null,

      "пятница", "pyat_nitsa_ru", null,

      "русский_бестселлер", "russkiy_bestseller_ru", null,

      "русский_детектив", "russkiy_detektiv_ru", null,

      "русский_роман", "russkiy_roman", null,

      "сарафан_тв", "sarafan_telekanal", null,

      "союз", "soyuz_ru", null,

      "спорт", "sport_ru", null,
      "спорт1", "sport1_ru", null,

      "страна", "strana_tv", null,

      "тв3", "tv3_ru", null,

      "тв_центр_международный", "tv_centr_ru_international", null,

      "тдк", "tdk_ru", null,

      "техно_24", "techno_24_ru", null,

      "тнт", "tnt_ru", null,
      "тнт_comedy", "tnt_ru_comedy", null,

      //2) Partial substring aliases
      
      "tv1000", "viasat_tv1000", "",
      
      "_+", "_plus", "",
      "нтв+", "ntv_plus", "",
      "нтв", "ntv_ru", "",

      "первый", "perviy", "",
      "техно", "techno", "",
      "юмор", "humor", ""

    };

  private String findName(String key) {
    if (key == null)
      return null;

    boolean remoteMatch = true;
    key = key.toLowerCase();
    //First try local aliases
    String newKey = key.replaceAll("[\\s\\-]+", "_");
    //Also leave only alphabeth digits '_' and '+'
    newKey = newKey.replaceAll("[^\\w\\d+_]+", "");
    
    // Example: "2X2" becomes "2x2", equals the first row, turns into "telekanal_2x2_moskva" and
    // skips transliteration.
    for (int i = 0; i < aliases.length / 3; ++i)
    {
      if (aliases[i * 3 + 2] == null)
      {
        if (aliases[i * 3].equals(newKey))
        {
           newKey = aliases[i * 3 + 1];
           remoteMatch = false;
           break;
        }
      } else 
      {
        if (newKey.contains(aliases[i * 3]))
        {
          newKey = newKey.replace(aliases[i * 3], aliases[i * 3 + 1]);
          break;

        }
      }
    }
    if (remoteMatch)
      newKey = remoteLogos.transliterate(newKey);

    if (newKey == null)
      return null;
 
    // A miss gives -(insertion point) - 1; the name at the insertion point is accepted if it
    // starts with the key, e.g. key "abc" matches "abc_hd" but not "abd".
    int index = Collections.binarySearch(names, newKey);
    if (index < 0)
    {
      index = -(index + 1);
      if (index >= names.size() || names.get(index).indexOf(newKey) != 0)
        return null;
    }
    return names.get(index);
  }

  private static boolean loadNames() {
      // Loaded once per process; an empty list, e.g. after a read error, is retried on the next
      // call.
      if (names.size() > 0)
        return true;
      //Read original names from local file 
      BufferedReader namesFile = null;
      try {
          namesFile = new BufferedReader(new InputStreamReader(MainActivity.appContext.getAssets().open("logos.txt")));
          String str;
          while ((str = namesFile.readLine()) != null) {
            names.add(str);
          }
      } catch (IOException e) {
        Log.e(TAG, "Error reading logos.txt assets file: " + e.getMessage());
      } finally {
        if (namesFile != null)
          try {
            namesFile.close();
          } catch (IOException e) {
            Log.e(TAG, "Error closing logos.txt assets file: " + e.getMessage());
          }
      }

      if (names.size() <= 0)
        return false;

      Collections.sort(names);
      return true;
      
  }

  public String buildUrl(String name) {
    if (name == null || name.length() == 0)
      return null;
    // Names starting with a digit share one folder; others go to a folder made of the first
    // character twice, e.g. "tnt_ru" under "tt".
    char prefix = name.charAt(0);

    if (Character.isDigit(prefix))
      return "http://multiaccessories.net/logo/num/" + name + ".png";
    else
      return "http://multiaccessories.net/logo/" + prefix + prefix + "/" + name + ".png";
  }

  public void resolveLogo(Track track, boolean findRegion) {
    if (track == null || track.key == null)
      return;
    // A non-local custom logo wins, and the list match is then computed only into encoding, for
    // hidden tracks that have none yet and only when findRegion is set.
    String channelName = CustomLogoStore.getLogo(track.key);
    if (!TextUtils.isEmpty(channelName))
    {
      track.region = channelName;
      if (findRegion && track.hidden && track.encoding == null)
        track.encoding = findName(track.key);
    } else {
      track.region = findName(track.key);
    }
  }

}
