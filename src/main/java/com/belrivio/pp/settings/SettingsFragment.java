/*
 * Builds and drives the settings screen. onCreate inflates the preference XML, fills summaries and
 * enabled states from stored values and the MainActivity static flags, and wires the click
 * handlers. onResume then rewrites the screen for the logged-in account and starts listening for
 * changes. Each stored change lands in onSharedPreferenceChanged, which cleans text, keeps related
 * entries consistent and raises session flags for reload, assignment, layout, clock and restart.
 * onDetach hands those flags to the PlaylistUpdater given through setListener, and that updater
 * also decides at creation whether list-related entries are locked. File and folder choices go out
 * to FilePicker under one request code and come back through onActivityResult, routed by the
 * returned caller key.
 */
package com.belrivio.pp.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.alexplay.appax.R;
import com.belrivio.pp.InfaAccountInfoActivity;
import com.belrivio.pp.InfaLoginActivity;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlayerView;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.ThemeManager;
import com.belrivio.pp.database.EpgDatabase;
import com.belrivio.pp.database.NotificationDatabase;
import com.belrivio.pp.database.PlaylistDatabase;
import com.belrivio.pp.osd.OsdInfoBar;
import com.belrivio.pp.util.FilePicker;
import com.belrivio.pp.util.ImageLoader;
import com.belrivio.pp.util.IoUtils;

/**
 * Acts as its own shared-preference change listener and as the click listener for the account
 * entries it adds at runtime. Change listening is active only between onResume and onPause.
 */
public class SettingsFragment extends PreferenceFragment
    implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceClickListener
{
    // Account entries
    private void infaHandlePref()
    {
        // Runs on every onResume, so each addition first checks that its key is absent. Without
        // those checks, each return to the screen would add another copy of the entry.
        PreferenceScreen root = this.getPreferenceScreen();

        //remove general category
        PreferenceScreen preferenceScreen = (PreferenceScreen) findPreference("pref_key_general_category");
        // May be null on a later resume, once an earlier pass has removed the category.
        if(preferenceScreen != null)
        {
            root.removePreference(preferenceScreen);
        }

        //remove unlock full version
        Preference unlockFullVersionPref = findPreference("pref_key_unlock_full_version");
        // setupUnlockFullVersion adds this entry in onCreate and it is taken off again here, so
        // updatePurchaseState must tolerate its absence.
        if(unlockFullVersionPref != null)
        {
            root.removePreference(unlockFullVersionPref);
        }

        //add account info
        SharedPreferences account = MainActivity.appContext.getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE);
        // The account type is read from the login preferences file, not the default preferences. A
        // missing value reads as empty and adds no account-info entry.
        String userType = account.getString("account_type", "");
        // Only an account type equal to "xc", in any letter case, gets the account-info entry.
        if(userType.equalsIgnoreCase("xc"))
        {
            if(root.findPreference("infa_pref_key_account_info") == null)
            {
                Preference preference = new Preference(this.getActivity());
                preference.setTitle("Informações da Conta");
                preference.setKey("infa_pref_key_account_info");
                // Explicit orders of 0 here and 4 for logout place the two added entries among the
                // root entries by their order values.
                preference.setOrder(0);
                // Clicks come back to this fragment's onPreferenceClick, which tells the two added
                // entries apart by key.
                preference.setOnPreferenceClickListener(this);
                root.addPreference(preference);
            }
        }

        //add logout
        if(root.findPreference("infa_pref_key_logout") == null)
        {
            Preference preference = new Preference(this.getActivity());
            preference.setTitle("Sair da Conta");
            preference.setKey("infa_pref_key_logout");
            preference.setOrder(4);
            preference.setOnPreferenceClickListener(this);
            root.addPreference(preference);
        }
    }

    /**
     * Acts only on the two keys added in infaHandlePref, and any other key does nothing. It
     * returns false in every case, so the click is not reported as consumed.
     */
    @Override
    public boolean onPreferenceClick(Preference preference)
    {
        if(preference.getKey().equals("infa_pref_key_account_info"))
        {
            Intent intent = new Intent(this.getActivity().getBaseContext(), InfaAccountInfoActivity.class);
            this.getActivity().startActivity(intent);
        }
        else if(preference.getKey().equals("infa_pref_key_logout"))
        {
            // Logout needs confirmation. The negative button has no listener, so it only closes
            // the dialog.
            AlertDialog.Builder confirmOperationDialog = new AlertDialog.Builder(getActivity());
            confirmOperationDialog.setTitle("Tem certeza que deseja sair?");
            confirmOperationDialog.setNegativeButton("NÃO", null);
            confirmOperationDialog.setPositiveButton("SIM", new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    Activity activity = SettingsFragment.this.getActivity();

                    //remove register
                    SharedPreferences infaLoginPreferences = activity.getSharedPreferences(InfaLoginActivity.INFA_LOGIN_PREF, Context.MODE_PRIVATE);
                    // The playlist id must be read before the clear on the next line, or it would
                    // be lost. The three databases receive -1 when no id was stored.
                    long id = infaLoginPreferences.getLong(InfaLoginActivity.PK_PLAYLIST_ID, -1);
                    // commit writes synchronously, so the login data is gone before the login
                    // screen starts.
                    infaLoginPreferences.edit().clear().commit();

                    //delete data
                    PlaylistDatabase playlistDatabase = new PlaylistDatabase(activity.getBaseContext());
                    // Each database's infaLogout receives the same id, so the account's playlist,
                    // EPG and notification data are all dropped together.
                    playlistDatabase.infaLogout(id);

                    EpgDatabase epgDatabase = new EpgDatabase(activity.getBaseContext());
                    epgDatabase.infaLogout(id);

                    NotificationDatabase notificationDB = new NotificationDatabase(activity.getBaseContext());
                    notificationDB.infaLogout(id);

                    //chama tela de login
                    Intent intent = new Intent(activity.getBaseContext(), InfaLoginActivity.class);
                    // SINGLE_TOP reuses the login activity if it is already on top. finish then
                    // closes the activity hosting this fragment.
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    activity.startActivity(intent);
                    activity.finish();
                }
            });

            confirmOperationDialog.show();
        }
        return false;
    }

    /**
     * Runs from onCreate, before onResume removes the General category, so the entry still exists
     * here. A null or empty server shows the default summary string, and locked disables editing
     * while the updater has pending work.
     */
    private void updateIptvServerSummary(boolean locked)
    {
        EditTextPreference p = (EditTextPreference) findPreference("pref_key_iptv_data_server");
        String sv = p.getText();
        p.setSummary((sv != null && sv.length() > 0) ? sv : MainActivity.appContext.getString(R.string.pref_general_summary_iptv_data_server));
        if(locked)
            p.setEnabled(false);
    }

    private void setupLogosDir(boolean locked)
    {
        // The chosen folder comes back in onActivityResult, which writes it into this entry's edit
        // text.
        final EditTextAndButtonPreference pref = (EditTextAndButtonPreference) findPreference("pref_key_logos_dir");
        pref.setSummary(pref.getValue());
        // While locked, the button gets no click listener and the entry is disabled. The folder
        // icon is set in either case.
        if(locked)
        {
            pref.setEnabled(false);
        }
        else
        {
            pref.getButton().setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // When canWriteStorage returns false, the picker is not opened.
                    if(!MainActivity.instance.canWriteStorage())
                        return;

                    Intent intent = new Intent(getActivity(), FilePicker.class);
                    // The edit box's current text seeds the picker's start folder. An empty box
                    // sends no startDir extra.
                    String startDir = pref.getEditText().getText().toString();
                    if(startDir.length() > 0)
                        intent.putExtra("startDir", startDir);
                    intent.putExtra("selectDir", true);
                    // The caller key is echoed back by the picker and used by onActivityResult to
                    // find this entry.
                    intent.putExtra("caller", pref.getKey());
                    // All pickers in this class share this request code, and onActivityResult
                    // tells them apart only by the returned caller.
                    startActivityForResult(intent, 23522432);
                }
            });
        }
        pref.getButton().setImageResource(R.drawable.ic_folder2);
    }

    private void loadPreferences()
    {
        // Must run before any findPreference call, because every helper after it casts and uses
        // the entries this inflates.
        addPreferencesFromResource(R.xml.preferences);
    }

    /**
     * Relabels the transparency choices 1..n and marks the theme's default. For example, with a
     * default of 3 and four entries, the labels become 1, 2, "3 (default)" in the app's default
     * text, and 4. writeDefaults also stores that default as the value, and the entry is enabled
     * only in the unlocked full version.
     */
    private void updateTransparency(boolean writeDefaults)
    {
        String theme = ((ListPreference) findPreference("pref_key_theme")).getValue();
        int j = ThemeManager.getDefaultTransparency(theme);
        ListPreference p = (ListPreference) findPreference("pref_key_transparency");
        CharSequence[] entries = p.getEntries();
        for(int i = 0; i < entries.length; i++)
        {
            // The default number is 1-based, so index i carries the label i + 1.
            if(i + 1 == j)
                entries[i] = (i + 1) + " (" + MainActivity.appContext.getString(R.string.text_default).toLowerCase() + ")";
            else
                entries[i] = Integer.toString(i + 1);
        }
        if(writeDefaults)
            p.setValue(Integer.toString(j));
        // The summary is read after the optional write, so it shows the new value.
        p.setSummary(p.getEntry());
        p.setEnabled(MainActivity.fullVersionUnlocked);
    }

    private void updateUdpxySummary()
    {
        // A null or empty value shows the default udpxy summary string instead.
        UDPXYPreference u = (UDPXYPreference) findPreference("pref_key_udpxy_server");
        String sv = u.getValue();
        u.setSummary((TextUtils.isEmpty(sv) ? MainActivity.appContext.getString(R.string.pref_general_summary_udpxy_server) : sv));
    }

    /**
     * Only a theme change passes writeDefaults, which stores the theme's default position. The
     * entry is enabled only in the full version and only with a graphite theme.
     */
    private void updateInfoBarPosition(boolean writeDefaults)
    {
        String theme = ((ListPreference) findPreference("pref_key_theme")).getValue();
        String value = (writeDefaults ? ThemeManager.getInfoBarPosition(theme) : null);
        ListPreference p = (ListPreference) findPreference("pref_key_info_bar_position");
        if(writeDefaults)
            p.setValue(value);
        p.setSummary(p.getEntry());
        p.setEnabled(MainActivity.fullVersionUnlocked && ThemeManager.isGraphiteTheme(theme));
    }

    private void updateLanguageSummary()
    {
        ListPreference p = (ListPreference) findPreference("pref_key_language");
        p.setSummary(p.getEntry());
    }

    private void runModeUpdate(boolean locked)
    {
        // PlaylistManager receives this fragment, the root screen and the lock state, and loads
        // the playlist entries into the screen.
        PlaylistManager playlistManager = new PlaylistManager(this, getPreferenceScreen(), locked);
        playlistManager.loadPlaylists();
    }

    private void updateThemeSummary()
    {
        ListPreference p = (ListPreference) findPreference("pref_key_theme");
        p.setSummary(p.getEntry());
    }

    private void runListUpdate(boolean locked)
    {
        // Does the same for EPG entries through EpgListController, with the same lock state.
        EpgListController epgListController = new EpgListController(this, getPreferenceScreen(), locked);
        epgListController.load();
    }

    private void updateFontSizeSummary()
    {
        ListPreference p = (ListPreference) findPreference("pref_key_font_size");
        p.setSummary(p.getEntry());
    }

    /**
     * Both clock entries follow the show-clock checkbox and are enabled only while it is checked.
     */
    private void updateClockPrefs(boolean enable)
    {
        ListPreference p = (ListPreference) findPreference("pref_key_clock_font_size");
        p.setSummary(p.getEntry());
        p.setEnabled(enable);

        p = (ListPreference) findPreference("pref_key_clock_position");
        p.setSummary(p.getEntry());
        p.setEnabled(enable);
    }

    private void updateInfoBarTimeout()
    {
        ListPreference p = (ListPreference) findPreference("pref_key_info_bar_timeout");
        int i;
        // Each choice is labelled with its stored value plus the seconds word, so a value of 5
        // becomes "5 " followed by that text. This relies on entries and values having the same
        // length.
        CharSequence[] entries = p.getEntries();
        CharSequence[] values = p.getEntryValues();
        for(i = 0; i < entries.length; i++)
            entries[i] = values[i] + " " + getString(R.string.text_sec);

        p.setSummary(p.getEntry());
        p.setEnabled(MainActivity.fullVersionUnlocked);
    }

    private void refreshClockPrefs()
    {
        CheckBoxPreference cp = (CheckBoxPreference) findPreference("pref_key_show_clock");
        updateClockPrefs(cp.isChecked());
    }

    private void updateDecoderSummary()
    {
        ListPreference p = (ListPreference) findPreference("pref_key_decoder");
        p.setSummary(p.getEntry());
    }

    private void updateBufferTypeSummary()
    {
        ListPreference p = (ListPreference) findPreference("pref_key_buffer_type");
        p.setSummary(p.getEntry());
    }

    private void updateUserAgentSummary()
    {
        EditTextPreference p = (EditTextPreference) findPreference("pref_key_user_agent");
        p.setSummary(p.getText());
    }

    /**
     * Available only in the full version. updatePurchaseState enables it after a purchase.
     */
    private void updatePlayLastChannelPref()
    {
        CheckBoxPreference cp = (CheckBoxPreference) findPreference("pref_key_play_last_channel_at_startup");
        cp.setEnabled(MainActivity.fullVersionUnlocked);
    }

    /**
     * Enabled only on API level 23 and later.
     */
    private void updateAfrPref()
    {
        if(Build.VERSION.SDK_INT >= 23)
            ((CheckBoxPreference) findPreference("pref_key_afr")).setEnabled(true);
        else
            ((CheckBoxPreference) findPreference("pref_key_afr")).setEnabled(false);
    }

    /**
     * Called from onCreate only when locked, so the assign and management modes cannot be changed
     * while the updater has pending work.
     */
    private void disableAssignPrefs()
    {
        CheckBoxPreference b = (CheckBoxPreference) findPreference("pref_key_epgs_assign_mode");
        b.setEnabled(false);

        b = (CheckBoxPreference) findPreference("pref_key_download_supposed_logos");
        b.setEnabled(false);

        b = (CheckBoxPreference) findPreference("pref_key_logos_assign_mode");
        b.setEnabled(false);

        b = (CheckBoxPreference) findPreference("pref_key_groups_management_mode");
        b.setEnabled(false);

        b = (CheckBoxPreference) findPreference("pref_key_channels_management_mode");
        b.setEnabled(false);
    }

    /**
     * Opens FilePicker in folder mode, and onActivityResult writes the backup into the chosen
     * folder. Without write permission no picker opens, but the click is still reported as
     * handled.
     */
    private void setupBackupClick()
    {
        Preference preference = findPreference("pref_key_backup_settings");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                if(!MainActivity.instance.canWriteStorage())
                    return true;

                Intent intent = new Intent(getActivity(), FilePicker.class);
                intent.putExtra("selectDir", true);
                intent.putExtra("caller", "pref_key_backup_settings");
                startActivityForResult(intent, 23522432);
                return true;
            }
        });
    }

    private void setupRestoreClick()
    {
        Preference preference = findPreference("pref_key_restore_settings");
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                if(!MainActivity.instance.canReadStorage())
                    return true;

                Intent intent = new Intent(getActivity(), FilePicker.class);
                intent.putExtra("selectDir", false);
                // Restore picks a file rather than a folder, filtered to the .ppbck extension.
                intent.putExtra("filterExt", ".ppbck");
                intent.putExtra("caller", "pref_key_restore_settings");
                startActivityForResult(intent, 23522432);
                return true;
            }
        });
    }

    /**
     * After confirmation, the stored login is cleared before finishAndReset runs.
     */
    private void setupResetClick()
    {
        Preference p = findPreference("pref_key_reset_to_defaults");
        p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
        {
            @Override
            public boolean onPreferenceClick(Preference preference)
            {
                AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity().getWindow().getContext());
                dialog.setTitle(MainActivity.appContext.getString(R.string.pref_defaults_title_reset_to_defaults));
                dialog.setMessage(MainActivity.appContext.getString(R.string.pref_defaults_confirm_question_reset_to_defaults));
                dialog.setIcon(android.R.drawable.ic_dialog_alert);
                dialog.setPositiveButton(MainActivity.appContext.getString(R.string.text_yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        MainActivity act = MainActivity.instance;
                        // delete stored login
                        InfaLoginActivity.infaClearLoginPref(act);
                        // null is passed here, whereas restore passes the chosen file path to the
                        // same call.
                        act.finishAndReset(null);
                    }
                });
                dialog.setNegativeButton(MainActivity.appContext.getString(R.string.text_no), null);
                dialog.show();
                return true;
            }
        });
    }

    /**
     * Added in onCreate with no explicit order. In the account layout, infaHandlePref removes it
     * again on resume.
     */
    private void setupUnlockFullVersion()
    {
        Preference p = new Preference(getActivity());
        p.setTitle(MainActivity.appContext.getString(R.string.pref_title_unlock_full_version));
        p.setKey("pref_key_unlock_full_version");
        getPreferenceScreen().addPreference(p);
        // When already unlocked, the entry is shown disabled with no click handler.
        if(MainActivity.fullVersionUnlocked)
            p.setEnabled(false);
        else
        {
            p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
            {
                @Override
                public boolean onPreferenceClick(Preference preference)
                {
                    MainActivity.instance.startPurchase();
                    return true;
                }
            });
        }
    }

    /**
     * Skipped entirely once a review time is stored. Otherwise, the first visit records its time,
     * and a later visit builds the review entry only after the gap has passed. For example, with
     * firstShown = 1,000, the entry is built only when now exceeds 172,801,000.
     */
    private void setupReviewPrompt()
    {
        if(MainActivity.preferences.getLong("pref_key_last_app_reviewed", 0) == 0)
        {
            long firstShown = MainActivity.preferences.getLong("pref_key_first_settings_showed", 0);
            long now = System.currentTimeMillis();
            // A zero first-shown time means no visit has been recorded yet. This visit is
            // recorded, and nothing more happens this time.
            if(firstShown == 0)
            {
                SharedPreferences.Editor e = MainActivity.preferences.edit();
                e.putLong("pref_key_first_settings_showed", now);
                e.apply();
            }
            else if(now > firstShown + 172800000L)
            {
                final Preference p = new Preference(getActivity());
                p.setTitle(MainActivity.appContext.getString(R.string.pref_title_leave_a_review));
                getPreferenceScreen();

                // the entry is never added to the screen and this handler is never attached
                new Preference.OnPreferenceClickListener()
                {
                    @Override
                    public boolean onPreferenceClick(Preference preference)
                    {
                        String packageName = MainActivity.instance.getPackageName();
                        try
                        {
                            // The market: link is tried first. When no activity handles it, the
                            // web store page is opened instead.
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                            startActivity(intent);
                        }
                        catch(ActivityNotFoundException ex)
                        {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
                            startActivity(intent);
                        }
                        p.setEnabled(false);
                        SharedPreferences.Editor e = MainActivity.preferences.edit();
                        e.putLong("pref_key_last_app_reviewed", System.currentTimeMillis());
                        e.apply();
                        return true;
                    }
                };
            }
        }
    }

    /**
     * Each lookup may return null, since the unlock entry is removed in the account layout, so
     * both are checked before use.
     */
    public void updatePurchaseState()
    {
        Preference p = findPreference("pref_key_unlock_full_version");
        if(p != null)
            p.setEnabled(false);
        p = findPreference("pref_key_play_last_channel_at_startup");
        if(p != null)
            p.setEnabled(true);
    }

    /**
     * Session flags, cleared in onCreate, set by onSharedPreferenceChanged and read once in
     * onDetach.
     */
    private boolean reloadRequired = false;
    private boolean logosChanged = false;
    private boolean restartPending = false;
    private boolean assignChanged = false;
    private boolean layoutChanged = false;
    private boolean clockChanged = false;

    /**
     * Supplies the lock state in onCreate and receives the session flags in onDetach. It must be
     * set before onCreate for the lock to apply.
     */
    private PlaylistUpdater listener = null;

    public void setListener(PlaylistUpdater listener)
    {
        this.listener = listener;
    }

    /**
     * Lets other code in this package set the reload flag that onDetach acts on.
     */
    void markReloadRequired()
    {
        reloadRequired = true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the shared request code with RESULT_OK is handled, and a result without extras is
        // ignored.
        if(requestCode != 23522432 || resultCode != Activity.RESULT_OK)
            return;
        Bundle bundle = data.getExtras();
        if(bundle == null)
            return;
        String path = (String) bundle.get("chosenDir");
        String caller = (String) bundle.get("caller");
        // The entry's type decides the action: the text-with-button entry, EPG entries and
        // playlist entries take the path. The backup and restore keys are matched by string only
        // when their entry is none of those types.
        Preference pref = findPreference(caller);
        if(pref instanceof EditTextAndButtonPreference)
        {
            EditTextAndButtonPreference p = (EditTextAndButtonPreference) pref;
            p.getEditText().setText(path);
        }
        else if(pref instanceof EpgPreference)
        {
            EpgPreference p = (EpgPreference) pref;
            p.setUrl(path);
        }
        else if(pref instanceof PlaylistPreference)
        {
            PlaylistPreference p = (PlaylistPreference) pref;
            p.setUrl(path);
        }
        else if("pref_key_backup_settings".equals(caller))
        {
            SettingsBackup settingsBackup = new SettingsBackup();
            boolean result = settingsBackup.backupToDirectory(path);
            // The toast reports whether backupToDirectory succeeded.
            Toast.makeText(MainActivity.appContext, (result ? R.string.text_success : R.string.text_failure), Toast.LENGTH_SHORT).show();
        }
        else if("pref_key_restore_settings".equals(caller))
        {
            // Restore passes the chosen file path to finishAndReset, the same call that reset uses
            // with null.
            MainActivity.instance.finishAndReset(path);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // When MainActivity's statics are not ready or it is not active, the fragment removes
        // itself and returns before any helper dereferences them.
        if(MainActivity.appContext == null || MainActivity.instance == null || !MainActivity.active)
        {
            getFragmentManager().beginTransaction().remove(SettingsFragment.this).commit();
            return;
        }
        // Clearing the flags makes a recreated fragment start a fresh session.
        reloadRequired = false;
        logosChanged = false;
        restartPending = false;
        assignChanged = false;
        layoutChanged = false;
        clockChanged = false;
        // Locked only while a listener is set and reports pending work. With no listener set yet,
        // nothing is locked.
        boolean locked = ((listener != null) && listener.hasPendingWork());
        loadPreferences();
        updateIptvServerSummary(locked);
        setupLogosDir(locked);
        updateUdpxySummary();
        updateLanguageSummary();
        updateThemeSummary();
        updateFontSizeSummary();
        // false keeps the stored transparency and info-bar values. Only a theme change writes
        // defaults.
        updateTransparency(false);
        updateInfoBarPosition(false);
        updateInfoBarTimeout();
        refreshClockPrefs();
        updateDecoderSummary();
        updateBufferTypeSummary();
        updateUserAgentSummary();
        updatePlayLastChannelPref();
        updateAfrPref();
        if(locked)
            disableAssignPrefs();
        setupBackupClick();
        setupRestoreClick();
        setupResetClick();
        setupUnlockFullVersion();
        setupReviewPrompt();
        // The playlist and EPG controllers run last, after the fixed entries are set up, and
        // receive the same lock state.
        runModeUpdate(locked);
        runListUpdate(locked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The view may be null, so the black background is applied only when one exists.
        if(v != null)
            v.setBackgroundColor(Color.BLACK);
        return v;
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        // Reports the session only while the listener is running. A full reload takes priority
        // over a channels-only reload, and the restart notice is independent of both. For example,
        // with reloadRequired and assignChanged both set, only requestReload runs, with
        // logosChanged passed along.
        if(listener != null && listener.isRunning())
        {
            listener.notifySplash(layoutChanged, clockChanged);
            if(reloadRequired)
                listener.requestReload(true, false, logosChanged, false);
            else if(assignChanged)
                listener.requestChannelsReload();
            if(restartPending)
            {
                String title = MainActivity.appContext.getString(R.string.text_info);
                String message = MainActivity.appContext.getString(R.string.text_need_restart);
                listener.showMessage(title, message, 1, 5000);
            }
        }
    }

    @Override
    public void onPause()
    {
        // Unregistering before super.onPause means no change callbacks arrive while the fragment
        // is paused.
        getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Registered again on each resume, paired with the unregister in onPause. infaHandlePref
        // then reapplies the account layout.
        getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        this.infaHandlePref();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key)
    {
        // A null key is skipped, because a switch on a null string throws.
        if(key == null)
            return;
        // Keys not listed pass through untouched. The checkbox cases call setChecked on sibling
        // entries, which can raise this callback again for those keys, so one click may set more
        // than one flag. For example, checking logos-assign while EPG-assign is on unchecks
        // EPG-assign, whose callback then sets reloadRequired.
        switch(key)
        {
            case "pref_key_iptv_data_server":
                EditTextPreference t = (EditTextPreference) findPreference(key);
                // Set by a restored backup while the General screen, its home, is off this
                // account's screen: the restored value stands.
                if(t == null)
                    break;
                String sv = t.getText();
                // Strips newlines, tabs and '|' characters, then trims, so " srv\n" becomes "srv".
                // Writing the cleaned text back raises this case again only if it changed, and
                // that second pass finds nothing to strip.
                if(sv != null)
                    sv = sv.replaceAll("[\n|\t]", "").trim();
                t.setText(sv);
                t.setSummary((sv != null && sv.length() > 0) ? sv : MainActivity.appContext.getString(R.string.pref_general_summary_iptv_data_server));
                reloadRequired = true;
                break;

            case "pref_key_logos_dir":
                EditTextAndButtonPreference p = (EditTextAndButtonPreference) findPreference(key);
                sv = p.getValue();
                if(sv != null)
                    sv = sv.replaceAll("[\n|\t]", "").trim();
                p.setValue(sv);
                p.setSummary(sv);
                // For an absolute path, canWriteStorage is called so that storage access is
                // checked. A relative path skips it.
                if(IoUtils.isAbsolutePath(sv))
                    MainActivity.instance.canWriteStorage();
                reloadRequired = true;
                break;

            case "pref_key_udpxy_server":
                UDPXYPreference u = (UDPXYPreference) findPreference(key);
                sv = u.getValue();
                u.setSummary((TextUtils.isEmpty(sv) ? MainActivity.appContext.getString(R.string.pref_general_summary_udpxy_server) : sv));
                break;

            case "pref_key_download_supposed_logos":
                reloadRequired = true;
                break;

            // The four modes are mutually exclusive: checking one unchecks the other three. In
            // this mode, both branches mark the assignments as changed.
            case "pref_key_logos_assign_mode":
                CheckBoxPreference b = (CheckBoxPreference) findPreference(key);
                if(b.isChecked())
                {
                    b = (CheckBoxPreference) findPreference("pref_key_epgs_assign_mode");
                    b.setChecked(false);
                    b = (CheckBoxPreference) findPreference("pref_key_groups_management_mode");
                    b.setChecked(false);
                    b = (CheckBoxPreference) findPreference("pref_key_channels_management_mode");
                    b.setChecked(false);
                    assignChanged = true;
                }
                else
                    assignChanged = true;
                break;

            // Unlike the other modes, unchecking EPG-assign asks for a full reload rather than a
            // channels reload.
            case "pref_key_epgs_assign_mode":
                b = (CheckBoxPreference) findPreference(key);
                if(b.isChecked())
                {
                    b = (CheckBoxPreference) findPreference("pref_key_logos_assign_mode");
                    b.setChecked(false);
                    b = (CheckBoxPreference) findPreference("pref_key_groups_management_mode");
                    b.setChecked(false);
                    b = (CheckBoxPreference) findPreference("pref_key_channels_management_mode");
                    b.setChecked(false);
                    assignChanged = true;
                }
                else
                    reloadRequired = true;
                break;

            // A language change takes effect only after a restart, so only the summary is updated
            // and the restart flag is set.
            case "pref_key_language":
                ListPreference pp = (ListPreference) findPreference(key);
                if(pp != null)
                    pp.setSummary(pp.getEntry());
                restartPending = true;
                break;

            case "pref_key_groups_management_mode":
                b = (CheckBoxPreference) findPreference(key);
                if(b.isChecked())
                {
                    b = (CheckBoxPreference) findPreference("pref_key_epgs_assign_mode");
                    b.setChecked(false);
                    b = (CheckBoxPreference) findPreference("pref_key_logos_assign_mode");
                    b.setChecked(false);
                    b = (CheckBoxPreference) findPreference("pref_key_channels_management_mode");
                    b.setChecked(false);
                    assignChanged = true;
                }
                else
                    assignChanged = true;
                break;

            case "pref_key_channels_management_mode":
                b = (CheckBoxPreference) findPreference(key);
                if(b.isChecked())
                {
                    b = (CheckBoxPreference) findPreference("pref_key_epgs_assign_mode");
                    b.setChecked(false);
                    b = (CheckBoxPreference) findPreference("pref_key_logos_assign_mode");
                    b.setChecked(false);
                    b = (CheckBoxPreference) findPreference("pref_key_groups_management_mode");
                    b.setChecked(false);
                    assignChanged = true;
                }
                else
                    assignChanged = true;
                break;

            // Writes the theme's defaults for transparency and info-bar position, which raises
            // this callback for those keys. It then falls through to update the theme's own
            // summary and mark a restart.
            case "pref_key_theme":
                ImageLoader.enableCache();
                updateTransparency(true);
                updateInfoBarPosition(true);
                // falls through
            case "pref_key_font_size":
            case "pref_key_transparency":
            case "pref_key_info_bar_position":
            case "pref_key_config":
                // A missing entry only skips the summary. Every key in this group still marks a
                // restart.
                ListPreference ll = (ListPreference) findPreference(key);
                if(ll != null)
                    ll.setSummary(ll.getEntry());
                restartPending = true;
                break;

            // Clock changes set clockChanged and then, like the timeout key, reset the info-bar
            // timeout. All five keys down to decoder then refresh their summary.
            case "pref_key_clock_font_size":
            case "pref_key_clock_position":
                clockChanged = true;
                // falls through
            case "pref_key_info_bar_timeout":
                OsdInfoBar.resetTimeout();
                // falls through
            case "pref_key_buffer_type":
            case "pref_key_decoder":
                ListPreference l = (ListPreference) findPreference(key);
                if(l != null)
                    l.setSummary(l.getEntry());
                break;

            case "pref_key_user_agent":
                EditTextPreference et = (EditTextPreference) findPreference(key);
                sv = et.getText();
                if(sv != null)
                    sv = sv.replaceAll("[\n|\t]", "").trim();
                et.setText(sv);
                et.setSummary(sv);
                break;

            // These keys are stored by their own entries and need no extra work here.
            case "pref_key_afr":
            case "pref_key_change_volume_by_left_right_keys":
            case "pref_key_change_system_volume":
                break;

            case "pref_key_play_last_channel_at_startup":
            case "pref_key_autostart_at_bootup":
                break;

            // Enables or disables the clock font size and position entries to match the checkbox.
            case "pref_key_show_clock":
                CheckBoxPreference cp = (CheckBoxPreference) findPreference(key);
                updateClockPrefs(cp.isChecked());
                break;

            case "pref_key_backup_settings":
                break;

            case "pref_key_restore_settings":
                break;

            case "pref_key_reset_to_defaults":
                break;

            case "pref_key_show_channels_groups_as_folders":
            case "pref_key_enable_perfect_remote":
                // Both keys count as layout changes, reported through notifySplash in onDetach.
                layoutChanged = true;
                break;

            case "pref_key_pin":
                // Zeroes the static PlayerView.pinCheckTime after a PIN change.
                PlayerView.pinCheckTime = 0;
                break;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        View v = getView();
        // getView is null when no view was created. Otherwise, the root view takes focus.
        if(v != null)
            v.requestFocus();
    }
}
