/*
 * A dialog preference that stores a host:port string and edits it as two fields. setValue splits
 * the string at its last colon into the address and port shown in the dialog, persists it, and
 * notifies dependents only when their disabled state changes. onDialogClosed joins the fields
 * again and stores null when either field is empty or the port isn't a number from 0 to 65535. The
 * field hints come from the default summary string split at ':'.
 */
package com.belrivio.pp.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.alexplay.appax.R;
import com.belrivio.pp.MainActivity;

import java.util.StringTokenizer;

public class UDPXYPreference extends DialogPreference {
  private Context context = null;
  private View view = null;
  private EditText addressEdit = null;
  private EditText portEdit = null;
  private String value = null;
  private String address = null;
  private String port = null;

  public UDPXYPreference(Context context) {
    this(context, null);
  }

  public UDPXYPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    this.context = context;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    final boolean wasBlocking = shouldDisableDependents();

    this.value = value;

    int pos;
    if (value != null && (pos = value.lastIndexOf(':')) >= 0 && pos < value.length() - 1) {
      this.address = value.substring(0, pos);
      this.port = value.substring(pos + 1);
    } else {
      this.address = null;
      this.port = null;
    }

    // Null is persisted as well, when either field was invalid or no value exists.
    persistString(value);

    final boolean isBlocking = shouldDisableDependents();
    if (isBlocking != wasBlocking) {
      notifyDependencyChange(isBlocking);
    }
  }

  @Override
  protected void onBindDialogView(android.view.View view) {
    super.onBindDialogView(view);
    addressEdit.setText(address);
    portEdit.setText(port);
  }

  @SuppressLint("InflateParams")
  @Override
  protected View onCreateDialogView() {
    LayoutInflater inflater = LayoutInflater.from(context);
    view = inflater.inflate(R.layout.udpxy_preference, null);
    addressEdit = (EditText)view.findViewById(R.id.etAddress);
    portEdit = (EditText)view.findViewById(R.id.etPort);
    // The default summary is split on ':'. The first token becomes the address hint and the second
    // the port hint, and a missing token leaves that hint unset.
    StringTokenizer tok = new StringTokenizer(MainActivity.appContext.getString(R.string.pref_general_summary_udpxy_server), ":");
    if (tok.hasMoreTokens()) {
      addressEdit.setHint(tok.nextToken());
    }
    if (tok.hasMoreTokens()) {
      portEdit.setHint(tok.nextToken());
    }
    return view;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);

    if (positiveResult) {
      String pref;
      String address = addressEdit.getText().toString().trim();
      String port = portEdit.getText().toString().trim();

      try {
        // A port that isn't numeric or lies outside 0 to 65535 is cleared, which makes the whole
        // value null.
        int iPort = Integer.parseInt(port);
        if (iPort < 0 || iPort > 65535) {
          port = "";
        }
      } catch (Exception ex) {
        port = "";
      }

      if (address.length() == 0 || port.length() == 0) {
        pref = null;
      } else {
        pref = address + ":" + port;
      }

      // If the change listener rejects the new value, the stored one stays.
      if (callChangeListener(pref)) {
        setValue(pref);
      }
    }

    ((ViewGroup)view).removeAllViews();
    // Runs after the dialog's views are removed, and redraws the preference row.
    notifyChanged();
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    // When restoring, the persisted string is read with null as the default; otherwise the value
    // starts as null.
    if (restoreValue) {
      setValue(getPersistedString(null));
    } else {
      setValue(null);
    }
  }
}
