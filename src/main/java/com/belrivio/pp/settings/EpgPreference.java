/*
 * The dialog preference for one EPG source row, holding its data in the EpgSource given to setEpg
 * rather than in SharedPreferences. onCreateDialogView inflates the layout and fills the download
 * and shift spinners. onBindDialogView copies the current source into the fields. onDialogClosed
 * builds a new EpgSource from the fields, using the trailing number of the key as its row number.
 * It then goes through the EpgListController to add a row, remove one, or update the stored
 * source.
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
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.alexplay.appax.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.cache.EpgSource;
import com.belrivio.pp.util.IoUtils;

import java.util.ArrayList;
import java.util.List;

public class EpgPreference extends DialogPreference {
  private static final String TAG = "a";
  private Context context = null;
  private View dialogView = null;
  private EditText urlEdit = null;
  private ImageButton folderButton = null;
  private RadioButton xmltvButton = null;
  private RadioButton jtvButton = null;
  private Spinner downloadSpinner = null;
  private Spinner shiftSpinner = null;
  private EpgSource epg = null;
  private View.OnClickListener folderClickListener = null;
  private EpgListController controller = null;

  public EpgPreference(Context context) {
    this(context, null);
  }

  public EpgPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
    // Not persisted, because the settings live in the EpgSource and the EPG database.
    setPersistent(false);
  }

  public EpgSource getEpg() {
    return epg;
  }

  public void setFolderClickListener(View.OnClickListener folderClickListener) {
    this.folderClickListener = folderClickListener;
  }

  public void setEpg(EpgSource epg) {
    // The summary shows the URL, or the default EPG summary when there is no source or the URL is
    // empty.
    this.epg = epg;
    setSummary(epg != null && !TextUtils.isEmpty(epg.url) ? epg.url :
      MainActivity.appContext.getString(R.string.pref_general_summary_epg));
  }

  public void setController(EpgListController controller) {
    this.controller = controller;
  }

  /**
   * Needs the dialog view to exist, since urlEdit is assigned only in onCreateDialogView.
   */
  public void setUrl(String url) {
    urlEdit.setText(url);
  }

  @Override
  protected void onBindDialogView(android.view.View view) {
    super.onBindDialogView(view);
    urlEdit.setText(epg == null ? null : epg.url);

    // Format 2 selects JTV, and any other format, or no source at all, selects XMLTV.
    final RadioButton rb = epg != null && epg.format == 2 ? jtvButton : xmltvButton;
    rb.setChecked(true);

    // This maps the version to a spinner position: 1 or no source gives 0, 3 gives 2, 4 gives 3,
    // and any other value gives 1. onDialogClosed applies the reverse mapping.
    if (epg != null && epg.version != 1) {
      if (epg.version == 3) {
        downloadSpinner.setSelection(2);
      } else if (epg.version == 4) {
        downloadSpinner.setSelection(3);
      } else {
        downloadSpinner.setSelection(1);
      }
    } else {
      downloadSpinner.setSelection(0);
    }

    // Shift spinner lists -12..+12, so position 12 is no shift
    shiftSpinner.setSelection(epg == null ? 12 : 12 + epg.state);
  }

  @SuppressLint("InflateParams")
  @Override
  protected View onCreateDialogView() {
    LayoutInflater inflater = LayoutInflater.from(context);
    dialogView = inflater.inflate(R.layout.epg_preference, null);
    urlEdit = (EditText)dialogView.findViewById(R.id.etEpgUrl);
    folderButton = (ImageButton)dialogView.findViewById(R.id.ibFolder);
    xmltvButton = (RadioButton)dialogView.findViewById(R.id.rbXMLTV);
    jtvButton = (RadioButton)dialogView.findViewById(R.id.rbJTV);
    downloadSpinner = (Spinner)dialogView.findViewById(R.id.sDownloadCase);
    shiftSpinner = (Spinner)dialogView.findViewById(R.id.sEPGShift);

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
      LinearLayout.LayoutParams.WRAP_CONTENT);
    params.weight = 1000.0f;

    urlEdit.setLayoutParams(params);
    // The field's natural height sets the size of the square folder button and a tenth of it as
    // the button's padding.
    urlEdit.measure(0, 0);
    int height = urlEdit.getMeasuredHeight();
    // D-pad down in the URL field moves focus to the XMLTV button and consumes the key event.
    urlEdit.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
          xmltvButton.requestFocus();
          return true;
        }
        return false;
      }
    });

    params = new LinearLayout.LayoutParams(height, height);
    params.weight = 1.0f;

    int dp2 = height / 10;

    folderButton.setPadding(dp2, dp2, dp2, dp2);
    folderButton.setLayoutParams(params);
    folderButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
    folderButton.setImageResource(R.drawable.ic_folder2);
    // The listener comes from the controller; it is attached here because the button is inflated
    // again for each dialog.
    folderButton.setOnClickListener(folderClickListener);

    // The order of these entries must match the version mapping in onBindDialogView and
    // onDialogClosed.
    List<String> strings = new ArrayList<>(4);
    strings.add(MainActivity.instance.getString(R.string.epg_download_if_no_data));
    strings.add(MainActivity.instance.getString(R.string.epg_download_at_each_update));
    strings.add(MainActivity.instance.getString(R.string.epg_download_once_a_day));
    strings.add(MainActivity.instance.getString(R.string.epg_download_once_a_week));
    ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, strings);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    downloadSpinner.setAdapter(adapter);

    List<String> shiftValues = new ArrayList<>();
    // This gives 25 entries from -12 to +12, with a '+' on positive values, so position = shift +
    // 12.
    for (int i = -12; i < 13; i++) {
      shiftValues.add(i > 0 ? "+" + i : Integer.toString(i));
    }

    adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, shiftValues);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    shiftSpinner.setAdapter(adapter);

    return dialogView;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);

    if (positiveResult) {
      EpgSource newEpg = new EpgSource();
      String pref = getKey();
      // For the key "pref_key_epg_3", the text after the last '_' gives 3 for both name and count;
      // if parsing fails, both keep their defaults.
      final int pos = pref == null ? -1 : pref.lastIndexOf('_');
      if (pos != -1 && pos + 1 < pref.length()) {
        try {
          int epgNumber = Integer.parseInt(pref.substring(pos + 1));
          newEpg.name = Integer.toString(epgNumber);
          newEpg.count = epgNumber;
        } catch (Exception ex) {
          Log.e(TAG, ex.getMessage(), ex);
        }
      }
      newEpg.url = urlEdit.getText().toString().trim();
      // For an absolute local path, storage access is checked through canReadStorage before
      // saving.
      if (IoUtils.isAbsolutePath(newEpg.url)) {
        MainActivity.instance.canReadStorage();
      }
      newEpg.format = xmltvButton.isChecked() ? 1 : 2;
      int version = downloadSpinner.getSelectedItemPosition();
      // Positions 0 to 3 give versions 1 to 4, and any other position, such as -1 with nothing
      // selected, gives 1.
      newEpg.version = version == 1 ? 2 : version == 2 ? 3 : version == 3 ? 4 : 1;
      newEpg.state = shiftSpinner.getSelectedItemPosition() - 12;

      // Filling an empty row first adds a new empty row after it (count + 1), then inserts the
      // source and keeps its database id.
      if (epg == null && !TextUtils.isEmpty(newEpg.url)) {
        controller.addEpg(newEpg.count + 1, null);
        newEpg.id = PlaylistUpdater.epgDb.addSource(newEpg);
        setEpg(newEpg);
        controller.refreshScreen();
      } else if (epg != null) {
        // Clearing the URL of an existing source removes its row and deletes the source.
        if (TextUtils.isEmpty(newEpg.url)) {
          controller.removeEpg(newEpg.count, epg.id);
          controller.refreshScreen();
        } else {
          // The old id is copied so that the update targets the same database record.
          newEpg.id = epg.id;
          if (!newEpg.equals(epg)) {
            PlaylistUpdater.epgDb.updateSource(newEpg);
            setEpg(newEpg);
            controller.refreshScreen();
          }
        }
      }
    }

    ((ViewGroup)dialogView).removeAllViews();
  }
}
