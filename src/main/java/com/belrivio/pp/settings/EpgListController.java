/*
 * Keeps the EPG rows of the settings screen in step with the sources in PlaylistUpdater.epgDb.
 * Each row is an EpgPreference keyed pref_key_epg_N inside pref_key_general_category and ordered
 * after the playlist rows. load creates one row per stored source plus an empty row at the end for
 * adding a new one. addEpg inserts a row and pushes later items down one place. removeEpg moves
 * each following source up one row, renumbers it in the database, drops the last row and deletes
 * the source in a background task.
 */
package com.belrivio.pp.settings;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.View;

import com.alexplay.appax.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.cache.EpgSource;
import com.belrivio.pp.util.FilePicker;

import java.util.ArrayList;

public class EpgListController {
  private SettingsFragment fragment = null;
  private PreferenceScreen screen = null;
  private boolean disabled = false;
  private ArrayList<EpgSource> epgSources = null;

  EpgListController(SettingsFragment fragment, PreferenceScreen screen, boolean disabled) {
    this.fragment = fragment;
    this.screen = screen;
    this.disabled = disabled;
    epgSources = PlaylistUpdater.epgDb.listSources(2);
  }

  // First playlist index (from 2 up) that has no preference on the screen
  private int nextEpgIndex() {
    // Starting at 1 with a pre-increment means the first key tried is pref_key_playlist_2; if
    // playlists 2 and 3 exist, the result is 4.
    int index = 1;
    while (screen.findPreference("pref_key_playlist_" + ++index) != null) {
    }
    return index;
  }

  void load() {
    // Each source is placed at the row number stored in its count field.
    for (EpgSource epg : epgSources) {
      addEpg(epg.count, epg);
    }
    // A row with no source follows the stored ones, so the user can add a source.
    addEpg(epgSources.size() + 1, null);
  }

  void removeEpg(int epgIndex, long id) {
    Preference pref;
    // This offset maps a row number to a position in the group: row n has order n - 1 +
    // totalPreferences.
    int totalPreferences = nextEpgIndex();

    // Each row takes the source of the row below it, and that source's count and name drop by one
    // so the stored row numbers stay correct. With sources in rows 1 to 3 and the empty row 4,
    // removing row 2 gives row 2 the source from row 3 (count 3 to 2) and row 3 the null from row
    // 4. The loop stops with pref as row 4, since row 5 is missing.
    while (true) {
      pref = screen.findPreference("pref_key_epg_" + epgIndex);
      Preference nextPref = screen.findPreference("pref_key_epg_" + (epgIndex + 1));
      if (pref == null || nextPref == null) {
        break;
      }
      EpgSource epg = ((EpgPreference)nextPref).getEpg();
      if (epg != null) {
        --epg.count;
        epg.name = Integer.toString(epg.count);
        PlaylistUpdater.epgDb.updateSource(epg);
      }
      ((EpgPreference)pref).setEpg(epg);
      ++epgIndex;
    }

    // pref is now the last row. Once it is removed, the items that followed it move into its
    // index, and their orders drop by one.
    if (pref != null) {
      PreferenceGroup group = (PreferenceGroup)screen.findPreference("pref_key_general_category");
      group.removePreference(pref);
      for (int i = epgIndex - 1 + totalPreferences; i < group.getPreferenceCount(); ++i) {
        group.getPreference(i).setOrder(group.getPreference(i).getOrder() - 1);
      }
      // When only row 1 is left, its title goes back to the plain EPG title without " 1".
      if (epgIndex == 2) {
        pref = screen.findPreference("pref_key_epg_1");
        if (pref != null) {
          pref.setTitle(MainActivity.instance.getString(R.string.pref_general_title_epg));
        }
      }
    }
    // The database delete runs off the main thread while a modal progress dialog is shown.
    new DeleteEpgTask(id).execute();
  }

  void addEpg(int epgIndex, EpgSource epg) {
    // When the second row appears, the first row is renamed with a " 1" suffix so that the
    // numbering is consistent.
    if (epgIndex == 2) {
      Preference firstEpg = screen.findPreference("pref_key_epg_1");
      if (firstEpg != null) {
        firstEpg.setTitle(MainActivity.instance.getString(
          R.string.pref_general_title_epg) + " 1");
      }
    }

    int totalPreferences = nextEpgIndex();

    final EpgPreference epgPreference = new EpgPreference(screen.getContext());
    epgPreference.setController(this);
    epgPreference.setTitle(MainActivity.instance.getString(
      R.string.pref_general_title_epg) + (epgIndex == 1 ? "" : " " + epgIndex));
    epgPreference.setEpg(epg);
    epgPreference.setKey("pref_key_epg_" + epgIndex);
    // The loop below adds one to the order of every item from this position on, which frees this
    // slot for the new row.
    int order = epgIndex - 1 + totalPreferences;
    epgPreference.setOrder(order);
    epgPreference.setFolderClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // If canReadStorage returns false, the picker isn't opened.
        if (!MainActivity.instance.canReadStorage()) {
          return;
        }
        Intent intent = new Intent(fragment.getActivity(), FilePicker.class);
        // The picker opens in the row's current URL when one is set, and the row's key is sent as
        // "caller" with the result request.
        String url = epgPreference.getEpg() == null ? null : epgPreference.getEpg().url;
        if (!TextUtils.isEmpty(url)) {
          intent.putExtra("startDir", url);
        }
        intent.putExtra("selectDir", false);
        intent.putExtra("caller", epgPreference.getKey());
        fragment.startActivityForResult(intent, 23522432);
      }
    });

    PreferenceGroup group = (PreferenceGroup)screen.findPreference("pref_key_general_category");
    while (group != null && order < group.getPreferenceCount()) {
      group.getPreference(order).setOrder(group.getPreference(order).getOrder() + 1);
      ++order;
    }

    // In disabled mode the row is still added, but it can't be edited.
    if (disabled) {
      epgPreference.setEnabled(false);
    }

    if (group != null) {
      group.addPreference(epgPreference);
    }
  }

  /**
   * The screen isn't rebuilt here; the fragment is only marked as needing a reload.
   */
  void refreshScreen() {
    fragment.markReloadRequired();
  }

  /**
   * The progress dialog is shown from the constructor, on the calling thread, before execute. The
   * source is deleted in the background, and the dialog is dismissed in onPostExecute.
   */
  private class DeleteEpgTask extends AsyncTask<Void, Void, Void> {
    private long epgKey;
    private ProgressDialog progress;

    public DeleteEpgTask(long epg) {
      epgKey = epg;
      progress = new ProgressDialog(fragment.getActivity());
      progress.setMessage(MainActivity.instance.getString(R.string.text_please_wait));
      progress.setCancelable(false);
      progress.show();
    }

    @Override
    protected Void doInBackground(Void... voids) {
      PlaylistUpdater.epgDb.deleteSource(epgKey);
      return null;
    }

    @Override
    protected void onPostExecute(Void result) {
      super.onPostExecute(result);
      progress.dismiss();
    }
  }
}
