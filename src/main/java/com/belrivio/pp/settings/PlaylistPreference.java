/*
 * Edits one playlist slot in a dialog: a URL with a folder button, a format choice (M3U, XC, XSPF
 * stored as 1, 2, 3), a VOD checkbox and an optional name. setPlaylist assigns the slot's playlist
 * and summary. Each opening rebuilds the widgets in onCreateDialogView and fills them in
 * onBindDialogView. On confirm, onDialogClosed builds a new PlaylistSource, inserts, updates or
 * removes the database row, and asks PlaylistManager to adjust slots and refresh. setManager and
 * setFolderClickListener must be called before the dialog first opens.
 */
package com.belrivio.pp.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.DialogPreference;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.alexplay.appax.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.custom.PlaylistSource;
import com.belrivio.pp.util.IoUtils;

public class PlaylistPreference extends DialogPreference
{
	private static final String TAG = PlaylistPreference.class.getSimpleName();

	// -------------------------------------------------------------------------

	private Context       context          = null;
	private View          dialogView       = null;
	private EditText      urlEdit          = null;
	private ImageButton   folderButton     = null;
	private RadioButton   m3uRadio         = null;
	private RadioButton   xcRadio          = null;
	private RadioButton   xspfRadio        = null;
	private CheckBox      vodCheckBox      = null;
	private EditText      nameEdit         = null;

	/**
	 * The saved playlist this slot shows, or null for the trailing empty slot.
	 */
	private PlaylistSource playlist          = null;
	private View.OnClickListener folderClickListener  = null;
	/**
	 * Must be set before a confirmed close, which uses it to add or remove slots and refresh.
	 */
	private PlaylistManager manager               = null;

	// -------------------------------------------------------------------------

	public PlaylistPreference(Context context)
	{
		this(context, null);
    }

	public PlaylistPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		this.context = context;
		// Not persistent: values go to the playlist database, not to SharedPreferences.
		this.setPersistent(false);
	}
	
	// -------------------------------------------------------------------------

	public PlaylistSource getPlaylist()
	{
		return playlist;
	}

	public void setFolderClickListener(View.OnClickListener folderClickListener)
	{
		this.folderClickListener = folderClickListener;
	}

	public void setPlaylist(PlaylistSource playlist)
	{
		this.playlist = playlist;

		// The summary shows the name, or the URL when the name is empty, and a fixed string
		// resource for an empty slot.
		String str = "";
		if ((playlist != null) && !TextUtils.isEmpty(getDisplayName()))
			str = getDisplayName();
		else
			str = MainActivity.appContext.getString(R.string.pref_general_summary_epg);

		setSummary(str);
	}

	public void setManager(PlaylistManager manager)
	{
		this.manager = manager;
	}

	// -------------------------------------------------------------------------

	public void setUrl(String url)
	{
		// urlEdit exists only once onCreateDialogView has run.
		urlEdit.setText(url);
	}

	// -------------------------------------------------------------------------

	public String getDisplayName()
	{
		if (playlist == null) return null;
		
		if (TextUtils.isEmpty(playlist.name))
			return playlist.url;
		else
			return playlist.name;
	}
	
	// -------------------------------------------------------------------------

	@Override
	protected void onBindDialogView(View view)
	{
		super.onBindDialogView(view);

		urlEdit.setText(playlist == null ? null : playlist.url);
		
		// Format 2 selects XC and 3 selects XSPF; any other value, or an empty slot, selects M3U.
		RadioButton f = m3uRadio;
		
		if (playlist != null)
		{
			if (playlist.format == 2)
				f = xcRadio;
			else
			if (playlist.format == 3)
				f = xspfRadio;
		}
		
		f.setChecked(true);
		
		vodCheckBox.setChecked((playlist != null) && playlist.isLocal);
		nameEdit.setText(playlist == null ? null : playlist.name);
	}

	@SuppressLint("InflateParams")
	@Override
	protected View onCreateDialogView()
	{
		// A fresh layout is inflated for each opening, and the widget fields are reassigned for
		// the bind and close handlers.
		dialogView = LayoutInflater.from(context).inflate(R.layout.playlist_preference, null);

		urlEdit = (EditText)dialogView.findViewById(R.id.etPlaylistUrl);
		folderButton = (ImageButton)dialogView.findViewById(R.id.ibFolder);
		m3uRadio = (RadioButton)dialogView.findViewById(R.id.rbM3U);
		xcRadio = (RadioButton)dialogView.findViewById(R.id.rbXC);
		xspfRadio = (RadioButton)dialogView.findViewById(R.id.rbXSPF);
		vodCheckBox = (CheckBox)dialogView.findViewById(R.id.cbVOD);
		nameEdit = (EditText)dialogView.findViewById(R.id.etName);

		RadioGroup rgPlaylistFormat = (RadioGroup)dialogView.findViewById(R.id.rgPlaylistFormat);

		rgPlaylistFormat.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(RadioGroup group, int checkedId)
			{
	            // VOD is disabled while XC is checked, and onDialogClosed ignores the box in that
	            // case.
	            vodCheckBox.setEnabled(!xcRadio.isChecked());
			}
		});
		
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		// The large weight gives the URL field nearly all spare width beside the folder button,
		// whose weight is 1.
		lp.weight = 1000;
		urlEdit.setLayoutParams(lp);
		// Measured with unspecified specs only to read its natural height for sizing the button.
		urlEdit.measure(0, 0);
		int h = urlEdit.getMeasuredHeight();

		urlEdit.setOnKeyListener(new View.OnKeyListener()
		{
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event)
			{
				// D-pad down jumps from the URL field straight to the first format option.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
				{
					m3uRadio.requestFocus();
					return true;
				}

				return false;
			}
		});

		// The folder button is a square as tall as the URL field with a tenth of that as padding,
		// e.g. a 120 px field gives a 120×120 button with 12 px padding.
		lp = new LinearLayout.LayoutParams(h, h);
		lp.weight = 1;
		h /= 10;
		folderButton.setPadding(h, h, h, h);
		folderButton.setLayoutParams(lp);
		folderButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
		folderButton.setImageResource(R.drawable.ic_folder2);
		// Takes the listener stored earlier; a later setFolderClickListener call does not reach a
		// button already built.
		folderButton.setOnClickListener(folderClickListener);

		return dialogView;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult)
	{
		super.onDialogClosed(positiveResult);

		if (positiveResult)
		{
			PlaylistSource p = new PlaylistSource();

			// set index and name
			String k = getKey();
			// The slot number comes from the key suffix, so pref_key_playlist_3 gives index 3; a
			// non-numeric suffix is only logged.
			int i = k == null ? -1 : k.lastIndexOf('_');

			if (i != -1)
				if (i + 1 < k.length())
					try
					{
						p.index = Integer.parseInt(k.substring(i + 1));
					}
					catch (Exception e)
					{
						Log.e(TAG, e.getMessage(), e);
					}

			p.name = nameEdit.getText().toString().trim();
			// Blank names are stored as null so the display name falls back to the URL.
			if (TextUtils.isEmpty(p.name)) p.name = null;

			p.url = urlEdit.getText().toString().trim();
			
			// Storage read access is checked for a local path; the result is not used and saving
			// continues.
			if (IoUtils.isAbsolutePath(p.url))
				MainActivity.instance.canReadStorage();
			
			if (xcRadio.isChecked())
			{
				p.format = 2;
			}
			else
			if (xspfRadio.isChecked())
			{
				p.format = 3;
			}
			else
				p.format = 1;
			
			// VOD is saved only for non-XC formats, matching the disabled checkbox.
			p.isLocal = !xcRadio.isChecked() && vodCheckBox.isChecked();
			// New playlists start visible, and edits keep the existing visibility.
			p.visible = playlist == null || playlist.visible;

			// Four cases: an empty slot given a URL is inserted, an empty slot left without a URL
			// changes nothing, a saved slot whose URL is cleared is removed, and a changed saved
			// slot is updated.
			if ((playlist == null) && !TextUtils.isEmpty(p.url))
			{
				// Adds the next empty slot first, e.g. filling slot 3 creates slot 4.
				manager.addPlaylist(p.index + 1, null);
				// The insert's return value becomes the timestamp that later identifies this row
				// for update and delete.
				p.timestamp = PlaylistUpdater.playlistDb.insertPlaylist(p);
				setPlaylist(p);
				manager.refresh();
			}
			else
			if (playlist != null)
			{
				if (TextUtils.isEmpty(p.url))
				{
					manager.removePlaylist(p.index, playlist.timestamp);
					manager.refresh();
				}
				else
				{
					// Keeping the old timestamp makes the comparison and the update refer to the
					// same row, and an unchanged entry skips the write.
					p.timestamp = playlist.timestamp;

					if (!p.equals(playlist))
					{
						PlaylistUpdater.playlistDb.updatePlaylist(p);
						setPlaylist(p);
						manager.refresh();
					}
				}
			}
		}

		((ViewGroup)dialogView).removeAllViews();
	}
}
