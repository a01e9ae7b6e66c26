/*
 * A dialog preference that stores one string and shows an EditText with a square ImageButton to
 * its right. The three views are created once in the constructor and reused, so onCreateDialogView
 * adds them to the layout and onDialogClosed detaches them again, letting the next dialog add them
 * afresh. setValue persists the string and notifies dependents only when their disabled state
 * changes. The button's action is left to callers through getButton.
 */
package com.belrivio.pp.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

public class EditTextAndButtonPreference extends DialogPreference {
  private LinearLayout layout = null;
  private EditText input = null;
  private ImageButton button = null;
  private String value = null;

  public EditTextAndButtonPreference(Context context) {
    this(context, null);
  }

  public EditTextAndButtonPreference(Context context, AttributeSet attrs) {
    super(context, attrs);
    layout = new LinearLayout(getContext());
    // attrs are passed to the EditText so that attributes from the preference XML, such as the
    // input type, apply to the field.
    input = new EditText(context, attrs);
    button = new ImageButton(getContext());
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    // shouldDisableDependents is read before and after the change so that dependents are told only
    // when the answer flips, for example when the value goes from empty to non-empty.
    final boolean wasBlocking = shouldDisableDependents();

    this.value = value;
    persistString(value);

    final boolean isBlocking = shouldDisableDependents();
    if (isBlocking != wasBlocking) {
      notifyDependencyChange(isBlocking);
    }
  }

  public EditText getEditText() {
    return input;
  }

  public ImageButton getButton() {
    return button;
  }

  @Override
  protected void onBindDialogView(android.view.View view) {
    super.onBindDialogView(view);
    EditText editText = input;
    editText.setText(getValue());
  }

  @Override
  protected View onCreateDialogView() {
    layout.setOrientation(LinearLayout.HORIZONTAL);
    layout.addView(input);
    layout.addView(button);

    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT,
      LinearLayout.LayoutParams.WRAP_CONTENT);
    // A weight of 1000 against the button's 1 gives almost all spare width to the text field.
    params.weight = 1000.0f;

    input.setLayoutParams(params);
    // measure(0, 0) measures with unspecified bounds to get the field's natural height before
    // layout, and the button is then made that tall and that wide.
    input.measure(0, 0);
    int height = input.getMeasuredHeight();

    params = new LinearLayout.LayoutParams(height, height);
    params.weight = 1.0f;

    // The padding is a tenth of the field height: a 120 px field gives 12 px on each side.
    int dp2 = height / 10;
    button.setPadding(dp2, dp2, dp2, dp2);
    button.setLayoutParams(params);
    button.setScaleType(ImageView.ScaleType.FIT_CENTER);

    // The top padding is a sixth of the field height, so a 120 px field gets 20 px above the row.
    layout.setPadding(0, height / 6, 0, 0);
    return layout;
  }

  @Override
  protected void onDialogClosed(boolean positiveResult) {
    super.onDialogClosed(positiveResult);

    if (positiveResult) {
      String value = input.getText().toString();
      // If the change listener rejects the text, the stored value stays unchanged.
      if (callChangeListener(value)) {
        setValue(value);
      }
    }

    ((ViewGroup)input.getParent()).removeView(input);
    ((ViewGroup)button.getParent()).removeView(button);
    ((ViewGroup)layout.getParent()).removeView(layout);
    // This runs after the input, the button and the layout have been detached from their parents,
    // so the next dialog can attach them again. notifyChanged redraws the preference row.
    notifyChanged();
  }

  @Override
  protected Object onGetDefaultValue(TypedArray attr, int index) {
    return attr.getString(index);
  }

  @Override
  protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
    // When restoring, the current value is passed as the default for getPersistedString; otherwise
    // the XML default read by onGetDefaultValue is used.
    setValue(restoreValue ? getPersistedString(value) : (String)defaultValue);
  }
}
