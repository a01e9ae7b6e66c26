/*
 * Builds and maintains the numbered playlist slots in the settings screen's general category: one
 * PlaylistPreference per stored playlist, plus a trailing empty slot for adding another. Each slot
 * has the key pref_key_playlist_N and display order N, and N matches the stored index of the
 * playlist it shows. Adding a slot pushes later entries down. Removing one moves each following
 * playlist up a slot, drops the last slot and deletes the database row in the background.
 * Preferences call back into this object when their dialog is confirmed, and refresh flags the
 * fragment for reload.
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
import com.belrivio.pp.custom.PlaylistSource;
import com.belrivio.pp.util.FilePicker;

import java.util.ArrayList;

//-------------------------------------------------------------------------------------------------

public class PlaylistManager
{
	private SettingsFragment fragment = null;
	private PreferenceScreen screen   = null;
	/**
	 * When set, each slot created by addPlaylist is disabled.
	 */
	private boolean          disabled = false;
	/**
	 * Read once in the constructor and used only by loadPlaylists; later additions and removals do
	 * not change it.
	 */
	private ArrayList<PlaylistSource> playlists = null;
	
	//---------------------------------------------------------------------------------------------
	
	PlaylistManager(SettingsFragment fragment, PreferenceScreen screen, boolean disabled)
	{
		this.fragment = fragment;
		this.screen   = screen;
		this.disabled = disabled;
		playlists     = PlaylistUpdater.playlistDb.getPlaylists(1);
	}
	
	//---------------------------------------------------------------------------------------------
	
	void loadPlaylists()
	{
		// Slot keys come from each playlist's stored index, not from its position in the list.
		for (PlaylistSource pl : playlists)
			addPlaylist(pl.index, pl);

		// The trailing empty slot: with three playlists it gets key pref_key_playlist_4 and order
		// 4.
		addPlaylist(playlists.size() + 1, null);
	}
	
	//---------------------------------------------------------------------------------------------
	
	void removePlaylist(int index, long playlistId)
	{
		Preference pref;
		
		// Each pass moves the next slot's playlist up by one. With slots 1 to 3 filled and 4
		// empty, removing 2 copies 3 into 2 (index 3 becomes 2, saved), copies the empty 4 into 3,
		// then stops at 4 because there is no slot 5.
		while (true)
		{
			pref = screen.findPreference("pref_key_playlist_" + index);
			Preference nex = screen.findPreference("pref_key_playlist_" + (index + 1));
			
			if ((pref != null) && (nex != null))
			{
				// Slots under these keys are created by addPlaylist as PlaylistPreference
				// instances.
				PlaylistSource p = ((PlaylistPreference)nex).getPlaylist();
				
				if (p != null)
				{
					// Keeps the stored index equal to the slot number the playlist now occupies.
					p.index--;
					PlaylistUpdater.playlistDb.updatePlaylist(p);
				}
				
				((PlaylistPreference)pref).setPlaylist(p);
			}
			else
				break;

			index++;
		}
		
		// pref is now the last slot, whose content has already been copied up, so only that slot
		// is removed; if the starting slot did not exist, nothing is removed.
		if (pref != null)
		{
			PreferenceGroup pg = (PreferenceGroup)screen.findPreference("pref_key_general_category");

			pg.removePreference(pref);
			
			// Later entries in the category move up one order position to close the gap.
			for (int i = index; i < pg.getPreferenceCount(); i++)
				pg.getPreference(i).setOrder(pg.getPreference(i).getOrder() - 1);

			// index is the removed slot's number, so 2 means only slot 1 remains and its title
			// drops the number suffix.
			if (index == 2)
			{
				pref = screen.findPreference("pref_key_playlist_" + 1);

				if (pref != null)
					pref.setTitle(MainActivity.instance.getString(R.string.pref_general_title_playlist));
			}
		}
		
		new RemovePlaylistTask(playlistId).execute(new Void[0]);
	}
	
	//---------------------------------------------------------------------------------------------
	
	private class RemovePlaylistTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog progressDialog = null;
		/**
		 * Key for deletePlaylist; PlaylistPreference passes the playlist's timestamp here.
		 */
		private long           playlistId = 0;
		
		//-----------------------------------------------------------------------------------------

		protected Void deletePlaylist(Void... params)
		{
			PlaylistUpdater.playlistDb.deletePlaylist(playlistId);
			return null;
		}

		//-----------------------------------------------------------------------------------------

		protected void dismissProgress(Void result)
		{
			super.onPostExecute(result);			
			progressDialog.dismiss();
		}

		//-----------------------------------------------------------------------------------------

		public RemovePlaylistTask(long playlistId)
		{
			super();

			this.playlistId = playlistId;
			
			// Shown in the constructor, so the non-cancelable dialog is up before execute() starts
			// the work; the task has to be created on the UI thread.
			progressDialog = new ProgressDialog(fragment.getActivity());
			progressDialog.setMessage(MainActivity.instance.getString(R.string.text_please_wait));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		//-----------------------------------------------------------------------------------------

		@Override
		protected Void doInBackground(Void... params)
		{
			// Only the database delete runs on the worker thread.
			return deletePlaylist(params);
		}

		/**
		 * Runs on the UI thread, where the dialog can be dismissed.
		 */
		@Override
		protected void onPostExecute(Void result)
		{
			dismissProgress(result);
		}
	}
	
	//---------------------------------------------------------------------------------------------
	
	void addPlaylist(int index, PlaylistSource playlist)
	{
		// A second slot appearing gives slot 1 a " 1" suffix to match the numbered titles.
		if (index == 2)
		{
			Preference pref = screen.findPreference("pref_key_playlist_" + 1);
			
			if (pref != null)
				pref.setTitle(MainActivity.instance.getString(R.string.pref_general_title_playlist) + " 1");
		}
		
		final PlaylistPreference pref = new PlaylistPreference(screen.getContext());
		pref.setManager(this);
		// Slot 1 stays unnumbered; any other slot gets " N" appended, e.g. index 3 gives the title
		// plus " 3".
		pref.setTitle(MainActivity.instance.getString(R.string.pref_general_title_playlist) + (index == 1 ? "" : " " + index));
		pref.setPlaylist(playlist);
		pref.setKey("pref_key_playlist_" + index);

		// Order equals the slot index, e.g. index 3 gives order 3.
		int order = 1 + index - 1;
		pref.setOrder(order);

		pref.setFolderClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (!MainActivity.instance.canReadStorage())
					return;
				
				Intent intent = new Intent(fragment.getActivity(), FilePicker.class);
	            // Opens the picker at the current URL when one is set and sends this slot's key as
	            // caller; the result returns to the fragment under this request code.
	            String startDir = pref.getPlaylist() == null ? null : pref.getPlaylist().url;
	            if (!TextUtils.isEmpty(startDir)) intent.putExtra("startDir", startDir);
	            intent.putExtra("selectDir", false);
	            intent.putExtra("caller", pref.getKey());
	            fragment.startActivityForResult(intent, 23522432);
			}
		});

		PreferenceGroup pg = (PreferenceGroup)screen.findPreference("pref_key_general_category");
		
		// Entries from position order onward move two order places down so the new slot sorts
		// before them.
		for (int i = order; (pg != null) && (i < pg.getPreferenceCount()); i++)
			pg.getPreference(i).setOrder(pg.getPreference(i).getOrder() + 2);

		if (disabled) pref.setEnabled(false);
		// Without the general category the slot is built but never shown.
		if (pg != null) pg.addPreference(pref);
	}

	//---------------------------------------------------------------------------------------------

	void refresh()
	{
		fragment.markReloadRequired();
	}
}
