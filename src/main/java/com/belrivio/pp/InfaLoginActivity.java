/*
 * Runs the login screen. The user enters a username and password, InfaValidateLoginTask checks
 * them asynchronously, and the result comes back through the LoginTaskResponse callbacks, which
 * move their work onto the UI thread. With IS_SINGLE_APP true, as set here, the account grid stays
 * hidden. A successful login then writes one playlist row, plus an EPG row for non-XC accounts,
 * stores the login state in the INFA_LOGIN_PREF preferences, opens MainActivity and finishes.
 * Otherwise accounts are saved through InfaMUDBHelper and shown in a two-column grid, and the form
 * is swapped in and out with scale animations.
 */
package com.belrivio.pp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belrivio.pp.database.EpgDatabase;
import com.belrivio.pp.database.PlaylistDatabase;

import java.util.ArrayList;

public class InfaLoginActivity extends Activity implements View.OnFocusChangeListener, View.OnClickListener, LoginTaskResponse {

    /**
     * Message types only choose the banner background in showMessage; a value outside these three
     * leaves the previous background in place.
     */
    private static final int MESSAGE_TYPE_NORMAL = 0;
    private static final int MESSAGE_TYPE_ERROR = 1;
    private static final int MESSAGE_TYPE_SUCCESS = 2;

    EditText etAccountName, et_username, et_password;
    Button btn_login, btnAddAccount;
    LinearLayout multiAccountContainer, loginFormContainer;
    FrameLayout messageContainer;
    TextView messageText;

    RecyclerView multiUserRecycler;
    InfaUserAdapter userAdapter;

    InfaMUDBHelper dbHelper;
    ArrayList<InfaMUDBHelper.UserModel> userModelArrayList;

    /**
     * Name of the login preferences file and its keys. InfaAccountInfoActivity reads these same
     * keys, and infaClearLoginPref wipes the whole file, including the is_logged_in, account_type
     * and playlist id entries written on success.
     */
    public static String INFA_LOGIN_PREF = "infaLoginPref";
    public static String PK_USERNAME = "LU.USERNAME";
    public static String PK_STATUS = "LU.ACCOUNT.STATUS";
    public static String PK_EXPIRY = "LU.EXPIRY.DATE";
    public static String PK_IS_TRIAL = "LU.IS.TRIAL";
    public static String PK_ACTIVE_CONNECTIONS = "LU.ACTIVE.CONNECTIONS";
    public static String PK_CREATED_AT = "LU.CREATED.AT";
    public static String PK_MAX_CONNECTIONS = "LU.MAX.CONNECTIONS";
    public static String PK_PLAYLIST_ID = "LU.PLAYLIST.ID";

    /**
     * Never reassigned in this class, so the single-app branches are the ones taken: the account
     * grid stays hidden, back never collapses the form, and success goes to saveToAppPlaylist
     * instead of the multi-user database.
     */
    private static boolean IS_SINGLE_APP = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is resolved by name and its views by tag, so every tag used below must exist
        // in that layout or the later calls on these views fail.
        int layoutId = getResources().getIdentifier("activity_infa_routing", "layout", getPackageName());
        View layout = getLayoutInflater().inflate(layoutId, null);
        setContentView(layout);

        et_username = (EditText) layout.findViewWithTag("1");
        et_password = (EditText) layout.findViewWithTag("2");
        btn_login = (Button) layout.findViewWithTag("3");
        btnAddAccount = (Button) layout.findViewWithTag("btn_add_account");
        multiAccountContainer = (LinearLayout) layout.findViewWithTag("multi_account_container");
        loginFormContainer = (LinearLayout) layout.findViewWithTag("login_form_container");
        messageContainer = (FrameLayout) layout.findViewWithTag("4");
        messageText = (TextView) layout.findViewWithTag("5");
        multiUserRecycler = (RecyclerView) layout.findViewWithTag("6");
        etAccountName = (EditText) layout.findViewWithTag("etAccountName");

        dbHelper = new InfaMUDBHelper(this);

        // Saved accounts are listed two per row; onResume reloads the list from the database each
        // time the screen returns.
        GridLayoutManager mGridLayoutManager = new GridLayoutManager(this, 2);
        multiUserRecycler.setLayoutManager(mGridLayoutManager);

        userModelArrayList = dbHelper.getAllUsers();
        userAdapter = new InfaUserAdapter(this, userModelArrayList);
        multiUserRecycler.setAdapter(userAdapter);

        // Without a touchscreen, focus moves by D-pad or keys, so the three inputs and the login
        // button get the focus scaling from onFocusChange.
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)) {
            et_username.setOnFocusChangeListener(this);
            et_password.setOnFocusChangeListener(this);
            etAccountName.setOnFocusChangeListener(this);
            btn_login.setOnFocusChangeListener(this);
            et_username.clearFocus();
        }

        btn_login.setOnClickListener(this);
        btnAddAccount.setOnClickListener(this);

        if (IS_SINGLE_APP) {
            multiAccountContainer.setVisibility(View.GONE);
            loginFormContainer.setVisibility(View.VISIBLE);
            etAccountName.setVisibility(View.GONE);
            // setText with an int treats it as a string resource id, so the hidden account name
            // field holds the app name, which passes the non-empty check in onClick.
            etAccountName.setText(getResources().getIdentifier("app_name", "string", getPackageName()));
        }
    }

    /**
     * Enabling clears all three fields for fresh input. Disabling keeps their text, which onClick
     * relies on because it disables the fields before reading them. Focus leaves the login button
     * in both cases.
     */
    void toggleInputFields(boolean isEnabled) {
        if (isEnabled) {
            et_username.setText("");
            et_password.setText("");
            etAccountName.setText("");
        }
        et_username.setEnabled(isEnabled);
        et_password.setEnabled(isEnabled);
        etAccountName.setEnabled(isEnabled);
        btn_login.setEnabled(isEnabled);
        btn_login.clearFocus();
    }

    @Override
    protected void onResume() {
        super.onResume();

        refreshUsers();
    }

    @Override
    public void onClick(View v) {
        if (v == btn_login) {
            toggleInputFields(false);
            if (IS_SINGLE_APP) {
                // The account name is set again here because an earlier toggleInputFields(true),
                // after a failed attempt or from showLoginForm, blanked the field.
                etAccountName.setText(getResources().getIdentifier("app_name", "string", getPackageName()));
            }
            String un = et_username.getText().toString();
            String pw = et_password.getText().toString();
            String accountName = etAccountName.getText().toString();
            // All three values must be non-empty. Otherwise an error banner shows, hides after two
            // seconds, and the fields are re-enabled, which also clears what was typed.
            if (!un.isEmpty() && !pw.isEmpty() && !accountName.isEmpty()) {
                InfaMUDBHelper.UserModel user = new InfaMUDBHelper.UserModel();
                user.setAccountName(accountName);
                user.setUsername(un);
                user.setPassword(pw);
                showMessage(MESSAGE_TYPE_NORMAL, "Validando acesso...");
                // The task runs asynchronously, so onClick returns with the fields still disabled,
                // and the outcome arrives later through onLoginSuccess or onLoginFailed.
                InfaValidateLoginTask loginTask = new InfaValidateLoginTask(this, this, user);
                loginTask.execute();
            } else {
                showMessage(MESSAGE_TYPE_ERROR, "Preencha com seu acesso.");
                hideMessageLater();
                toggleInputFields(true);
            }
        } else if (v == btnAddAccount) {
            showLoginForm();
        }
    }

    /**
     * Re-queries all saved accounts and hands the new list to the adapter; it also runs after a
     * multi-account login saves a user.
     */
    public void refreshUsers() {
        userModelArrayList = dbHelper.getAllUsers();
        userAdapter.refresh(userModelArrayList);
    }

    private void saveUser(InfaMUDBHelper.UserModel user) {
        dbHelper.addUser(user);
    }

    private void showLoginForm() {
        int duration = 300;
        // Both containers scale around their centers over 300 ms. The form becomes visible when
        // its grow animation starts, and the grid is set GONE only when its shrink ends, so both
        // are on screen during the swap. setFillAfter keeps each final scale.
        Animation scaleUp = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        scaleUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                loginFormContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        scaleUp.setFillEnabled(true);
        scaleUp.setFillAfter(true);
        scaleUp.setDuration(duration);
        Animation scaleDown = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);

        scaleDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                multiAccountContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        scaleDown.setFillEnabled(true);
        scaleDown.setFillAfter(true);
        scaleDown.setDuration(duration);
        // Fields are enabled, and therefore cleared, before the form starts growing.
        toggleInputFields(true);
        multiAccountContainer.startAnimation(scaleDown);
        loginFormContainer.startAnimation(scaleUp);
    }

    @Override
    public void onBackPressed() {
        // Back collapses a visible form to the account grid only in multi-account mode. In
        // single-app mode it always falls through to the default handling, which leaves the
        // screen.
        if (loginFormContainer.getVisibility() == View.VISIBLE && !IS_SINGLE_APP) {
            hideLoginForm();
        } else {
            super.onBackPressed();
        }
    }

    private void hideLoginForm() {
        int duration = 300;
        // The fields are cleared explicitly because toggleInputFields(false) keeps text. Then the
        // same 300 ms scale pair as in showLoginForm runs in reverse: the grid shows when its
        // animation starts and the form is hidden when its animation ends.
        etAccountName.setText("");
        et_username.setText("");
        et_password.setText("");
        toggleInputFields(false);
        Animation scaleUp = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);
        scaleUp.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                multiAccountContainer.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        scaleUp.setFillEnabled(true);
        scaleUp.setFillAfter(true);
        scaleUp.setDuration(duration);
        Animation scaleDown = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, .5f);

        scaleDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                loginFormContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        scaleDown.setFillEnabled(true);
        scaleDown.setFillAfter(true);
        scaleDown.setDuration(duration);
        loginFormContainer.startAnimation(scaleDown);
        multiAccountContainer.startAnimation(scaleUp);
    }

    private void hideMessageLater() {
        // Each call posts its own delayed runnable. After 2000 ms the banner shrinks over 200 ms
        // toward its top edge, because the Y pivot is 0, and is then set GONE.
        messageContainer.postDelayed(new Runnable() {
            @Override
            public void run() {
                Animation anim = new ScaleAnimation(1f, 0f, 1f, 0f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 0f);
                anim.setFillAfter(true);
                anim.setDuration(200);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        InfaLoginActivity.this.messageContainer.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                InfaLoginActivity.this.messageContainer.startAnimation(anim);
            }
        }, 2000);
    }

    private void showMessage(int messageType, final String message) {
        switch (messageType) {
            case MESSAGE_TYPE_NORMAL: {
                messageContainer.setBackgroundColor(Color.parseColor("#d7615701"));
                break;
            }
            case MESSAGE_TYPE_ERROR: {
                messageContainer.setBackgroundColor(Color.parseColor("#d7690615"));
                break;
            }
            case MESSAGE_TYPE_SUCCESS: {
                messageContainer.setBackgroundColor(Color.parseColor("#d7037002"));
                break;
            }
        }
        // The text change is posted to the view's message queue, so it is applied after the
        // current UI work rather than immediately.
        messageText.post(new Runnable() {
            @Override
            public void run() {
                messageText.setText(message);
            }
        });

        // The grow animation runs only when the banner is GONE; if it is already showing, only its
        // color and text change. It grows from the top edge over 300 ms and becomes visible as it
        // starts.
        if (messageContainer.getVisibility() == View.GONE) {
            Animation anim = new ScaleAnimation(0f, 1f, 0f, 1f, Animation.RELATIVE_TO_SELF, .5f, Animation.RELATIVE_TO_SELF, 0f);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    messageContainer.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            anim.setFillAfter(true);
            anim.setDuration(300);
            messageContainer.startAnimation(anim);
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus grows a view from 90% to full size, and losing focus shrinks it back. With
        // fill-after, a control rests at 90% once it has lost focus.
        if (hasFocus) {
            scaleView(v, .9f, 1.0f);
        } else {
            scaleView(v, 1.0f, .9f);
        }
    }

    public void scaleView(View v, float startScale, float endScale) {
        Animation anim = new ScaleAnimation(
                startScale, endScale, // Start and end values for the X axis scaling
                startScale, endScale, // Start and end values for the Y axis scaling
                Animation.RELATIVE_TO_SELF, .5f, // Pivot point of X scaling
                Animation.RELATIVE_TO_SELF, .5f); // Pivot point of Y scaling
        anim.setFillAfter(true); // Needed to keep the result of the animation
        anim.setDuration(300);
        v.startAnimation(anim);
    }

    @Override
    public void onLoginSuccess(final InfaMUDBHelper.UserModel userModel) {
        // View work is wrapped in runOnUiThread so it runs on the main thread, whatever thread
        // delivers the callback.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage(MESSAGE_TYPE_SUCCESS, "Conectado com sucesso!");
                hideMessageLater();
                // In single-app mode the account becomes the app's playlist and the screen hands
                // off to MainActivity. In multi-account mode the account is stored, the form
                // collapses and the grid reloads.
                if (IS_SINGLE_APP) {
                    saveToAppPlaylist(userModel);
                } else {
                    saveUser(userModel);
                    hideLoginForm();
                    refreshUsers();
                }
            }
        });
    }

    private void setXCUser(InfaMUDBHelper.UserModel userModel) {
        int num_pref = 1;
        PlaylistDatabase dbHelper = new PlaylistDatabase(this);
        ContentValues data = new ContentValues();
        data.put("num_pref", num_pref);
        // The playlist URL appends get.php with the credentials percent-encoded: username "a b&c"
        // becomes "a%20b%26c", so spaces or ampersands cannot split the query string.
        String playlistUrl = userModel.url + "/get.php?username=" + Uri.encode(userModel.username) + "&password=" + Uri.encode(userModel.password) + "&type=m3u_plus&output=ts";
        data.put("url", playlistUrl);
        data.put("format", "xc");
        data.put("name", userModel.accountName);
        data.put("vod", 0);
        data.put("checked", 1);
        data.put("active", 1);
        // A positive row id counts as success. Zero or a negative value shows the invalid-access
        // toast and re-enables the fields, which also clears them.
        long insertId = dbHelper.infaSetLoginData(data);
        if (insertId > 0) {
            Toast.makeText(this, "Conectado com sucesso!", Toast.LENGTH_LONG).show();
            SharedPreferences infaLoginPref = getSharedPreferences(INFA_LOGIN_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = infaLoginPref.edit();
            editor.putBoolean("is_logged_in", true);
            editor.putString("account_type", userModel.accountType);
            editor.putLong(PK_PLAYLIST_ID, insertId);
            // Each detail is read from the user info map, and a missing key makes toString throw.
            // The exception is caught with a toast, but the keys put before it stay in the editor
            // and are still committed below.
            try {
                editor.putString(PK_USERNAME, userModel.getUserInfo().get("username").toString());
                editor.putString(PK_STATUS, userModel.getUserInfo().get("status").toString());
                editor.putString(PK_EXPIRY, userModel.getUserInfo().get("exp_date").toString());
                editor.putString(PK_IS_TRIAL, userModel.getUserInfo().get("is_trial").toString());
                editor.putString(PK_ACTIVE_CONNECTIONS, userModel.getUserInfo().get("active_cons").toString());
                editor.putString(PK_CREATED_AT, userModel.getUserInfo().get("created_at").toString());
                editor.putString(PK_MAX_CONNECTIONS, userModel.getUserInfo().get("max_connections").toString());
            } catch (Exception e) {
                Toast.makeText(this, "Failed to save account info.", Toast.LENGTH_LONG).show();
            }
            // commit writes synchronously, so these values are stored before MainActivity is
            // started.
            editor.commit();
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // finish only schedules this activity's end, so startActivity on the next line still
            // runs.
            finish();
            startActivity(i);
        } else {
            Toast.makeText(this, "Acesso inválido!", Toast.LENGTH_LONG).show();
            toggleInputFields(true);
        }
    }

    /**
     * Same flow as setXCUser, but the playlist URL is taken as given and only the login flag,
     * account type and playlist id are stored, not the account detail keys.
     */
    private void setM3uUser(InfaMUDBHelper.UserModel userModel) {
        int num_pref = 1;
        PlaylistDatabase dbHelper = new PlaylistDatabase(this);
        ContentValues data = new ContentValues();
        data.put("num_pref", num_pref);
        String playlistUrl = userModel.m3uUrl;
        data.put("url", playlistUrl);
        data.put("format", "m3u");
        data.put("name", userModel.accountName);
        data.put("vod", 0);
        data.put("checked", 1);
        data.put("active", 1);

        long insertId = dbHelper.infaSetLoginData(data);

        // The EPG row is written before the insertId check and is linked to that row id through
        // id_user.
        setM3uEpg(userModel, insertId);

        if (insertId > 0) {
            Toast.makeText(this, "Conectado com sucesso!", Toast.LENGTH_LONG).show();
            SharedPreferences infaLoginPref = getSharedPreferences(INFA_LOGIN_PREF, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = infaLoginPref.edit();
            editor.putBoolean("is_logged_in", true);
            editor.putString("account_type", userModel.accountType);
            editor.putLong(PK_PLAYLIST_ID, insertId);
            editor.commit();
            Intent i = new Intent(this, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            finish();
            startActivity(i);
        } else {
            Toast.makeText(this, "Acesso inválido!", Toast.LENGTH_LONG).show();
            toggleInputFields(true);
        }
    }

    /**
     * Links an XMLTV guide to the playlist by passing the playlist row id, as a string, in
     * id_user, with preference 1, download case "always" and shift 0.
     */
    private void setM3uEpg(InfaMUDBHelper.UserModel userModel, long insertId) {
        ContentValues data = new ContentValues();
        data.put("id_user", String.valueOf(insertId));
        data.put("num_pref", 1);
        data.put("url", userModel.m3uEpgUrl);
        data.put("format", "xmltv");
        data.put("download_case", "always");
        data.put("shift", 0);
        EpgDatabase db = new EpgDatabase(this);
        db.infaSetEpg(data);
    }

    @SuppressLint("ApplySharedPref")
    public void saveToAppPlaylist(InfaMUDBHelper.UserModel userModel) {
        // Any account type other than "xc", compared case-insensitively, is treated as m3u.
        if (userModel.accountType.equalsIgnoreCase("xc")) {
            setXCUser(userModel);
        } else {
            setM3uUser(userModel);
        }
    }

    @Override
    public void onLoginFailed(final String message) {
        // The failure text from the task is appended to the fixed error message, and the fields
        // are re-enabled, which also clears them.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showMessage(MESSAGE_TYPE_ERROR, "Acesso inválido! : " + message);
                hideMessageLater();
                toggleInputFields(true);
            }
        });
    }

    /**
     * Removes every key in the login preferences file and writes the change synchronously, so
     * InfaAccountInfoActivity then falls back to its defaults.
     */
    public static void infaClearLoginPref(Activity activity){
        SharedPreferences pref = activity.getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE);
        pref.edit().clear().commit();
    }
}
