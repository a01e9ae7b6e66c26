/*
 * Shows the account details saved at login in the INFA_LOGIN_PREF preferences file: username,
 * status, expiry, trial flag, active and maximum connections, and creation date. onCreate inflates
 * the layout by resource name and finds each view by its tag. initDetails then reads the stored
 * strings, turns the two timestamps and the trial flag into display text and fills the views once.
 * The back button closes the screen.
 */
package com.belrivio.pp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class InfaAccountInfoActivity extends Activity implements View.OnClickListener {

    Button btnUpdate, btnBack;
    TextView tvUsername, tvStatus, tvExpDate, tvIsTrial, tvActiveConn, tvCreatedAt, tvMaxConn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is looked up by name at run time and its views by tag, so tags "1" to "9" in
        // that layout must exist and match the casts below.
        int layoutId = getResources().getIdentifier("activity_infa_account_info", "layout", getPackageName());
        View layout = getLayoutInflater().inflate(layoutId, null);
        setContentView(layout);
        tvUsername = (TextView) layout.findViewWithTag("1");
        tvStatus = (TextView) layout.findViewWithTag("2");
        tvExpDate = (TextView) layout.findViewWithTag("3");
        tvIsTrial = (TextView) layout.findViewWithTag("4");
        tvActiveConn = (TextView) layout.findViewWithTag("5");
        tvCreatedAt = (TextView) layout.findViewWithTag("6");
        tvMaxConn = (TextView) layout.findViewWithTag("7");

        btnUpdate = (Button) layout.findViewWithTag("8");
        btnBack = (Button) layout.findViewWithTag("9");

        btnUpdate.setOnClickListener(this);
        btnBack.setOnClickListener(this);

        initDetails();
    }

    void initDetails() {
        SharedPreferences loginPreferences = getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE);
        String username = loginPreferences.getString(InfaLoginActivity.PK_USERNAME, "-");
        String status = loginPreferences.getString(InfaLoginActivity.PK_STATUS, "-");
        // Expiry is stored as seconds since the epoch, and appending "000" turns it into
        // milliseconds: "86400" becomes 86400000 ms, one day after the epoch, formatted as
        // day-month-year in the device time zone. A missing key gives "0", which parses to 0 and
        // shows the epoch day. An empty string gives "000" and shows the same day.
        String expDate = loginPreferences.getString(InfaLoginActivity.PK_EXPIRY, "0");
        try {
            Date exp = new Date(Long.parseLong(expDate + "000"));
            expDate = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(exp);
        } catch (Exception e) {
            // Any text that does not parse as a number, such as "null" or a word, throws here and
            // is shown as "Unlimited".
            expDate = "Unlimited";
        }


        String isTrial = loginPreferences.getString(InfaLoginActivity.PK_IS_TRIAL, "-");
        assert isTrial != null;
        // "-", meaning the key is missing, is kept as it is; "0" becomes "Não" and any other
        // value, e.g. "1", becomes "Sim".
        if (!isTrial.equals("-")) {
            if (isTrial.equals("0")) {
                isTrial = "Não";
            } else {
                isTrial = "Sim";
            }
        }

        String activeConn = loginPreferences.getString(InfaLoginActivity.PK_ACTIVE_CONNECTIONS, "-");
        String createdAt = loginPreferences.getString(InfaLoginActivity.PK_CREATED_AT, "0");
        try {
            // Same seconds-to-milliseconds conversion as the expiry, but an unparsable value shows
            // "-" instead of "Unlimited".
            Date exp = new Date(Long.parseLong(createdAt + "000"));
            createdAt = new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(exp);
        } catch (Exception e) {
            createdAt = "-";
        }

        String maxConn = loginPreferences.getString(InfaLoginActivity.PK_MAX_CONNECTIONS, "-");

        tvUsername.setText(username);
        tvStatus.setText(status);
        tvExpDate.setText(expDate);
        tvIsTrial.setText(isTrial);
        tvActiveConn.setText(activeConn);
        tvCreatedAt.setText(createdAt);
        tvMaxConn.setText(maxConn);
    }

    @Override
    public void onClick(View v) {
        // Back uses the default back handling, which finishes this activity.
        if (v.equals(btnBack)) {
            onBackPressed();
        } else if (v.equals(btnUpdate)) {

        }
    }
}
