/*
 * A background thread that repeatedly takes the reload requests made through its synchronized
 * methods and acts on them. It downloads playlists and EPG sources, parses channels, applies
 * customizations, logos and programme data, saves the result to the shared databases and posts it
 * to the player view on the main looper. run() opens the static databases, shows stored channels
 * first, then loops. Each pass copies and clears the request flags under the instance lock, marks
 * itself busy, does its steps and clears busy. The loop ends only after requestDispose; the thread
 * then closes its own databases and clears the static stop flag so a following updater can start.
 */
package com.belrivio.pp;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alexplay.appax.R;
import com.belrivio.pp.cache.EpgDownloader;
import com.belrivio.pp.cache.EpgLoader;
import com.belrivio.pp.cache.EpgSource;
import com.belrivio.pp.cache.JtvImporter;
import com.belrivio.pp.cache.XmltvImporter;
import com.belrivio.pp.carousel.SnowEffect;
import com.belrivio.pp.custom.ChannelCustoms;
import com.belrivio.pp.custom.ChannelOrder;
import com.belrivio.pp.custom.GroupOrder;
import com.belrivio.pp.custom.PlaylistDownloadChecker;
import com.belrivio.pp.custom.PlaylistLoader;
import com.belrivio.pp.custom.PlaylistSource;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.database.EpgDatabase;
import com.belrivio.pp.database.PlaylistDatabase;
import com.belrivio.pp.logo.CustomLogoStore;
import com.belrivio.pp.logo.LogoLoader;
import com.belrivio.pp.util.IoUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class PlaylistUpdater extends Thread
{
	private final static String TAG = "a";
	// View callback
	private PlayerView callback = null;
	/**
	 * When true, run() skips the network wait and the daily update check, and the first pass only
	 * shows stored channels without reloading anything.
	 */
	private boolean startup = false;
	// Sources
	private ArrayList<PlaylistSource> playlists = null;
    /**
     * Looked up or created in requestReload only when a server is configured; in remote mode it is
     * the only playlist that is loaded.
     */
    private PlaylistSource defaultPlaylist = null;
    /**
     * Created at the start of run(); mergeChannel returns null while it is still null.
     */
    private EpgLoader merger = null;
	private ArrayList<EpgSource> epgs = null;
	private EpgSource defaultEpg = null;
    /**
     * Stays null until the first pass decides between the server playlist and local sources, and
     * is recomputed on every pass after that.
     */
    private Boolean useRemote = null;
	// Requests
    private boolean reloadPlaylists = true;
	private boolean reloadEpgs = true;
    private boolean forceDownload = false;
	private boolean reloadChannels = true;
	/**
	 * Stays true until stored channels have been preloaded or the first pass ends;
	 * notifyUpdateFinished is posted when it turns false.
	 */
	private boolean firstUpdate = true;
	private boolean showProgress = false;
    private boolean showChanges = true;
    /**
     * Channels whose logos are resolved in the next pass; an empty list counts as no pending work.
     */
    private ArrayList<Track> pendingChannels = null;
	// State
	private int resultFlags = 0;
    /**
     * Starts true so hasPendingWork and mergeChannel treat the updater as working until its first
     * pass ends.
     */
    private boolean busy = true;
    /**
     * Set after a busy pass that ran in a management mode; while the preference stays on, later
     * passes throw away all requests through resetFlags.
     */
    private boolean groupsModeActive = false;
    private boolean channelsModeActive = false;
	/**
	 * Wall-clock milliseconds of the last full reload and of the last idle check, used by the
	 * periodic update test in run().
	 */
	private long lastFullCheck = 0;
	private long lastQuickCheck = 0;
	// Updated channels
	private ArrayList<Track> loadedChannels = null;
	private ArrayList<Track> loadedHiddenChannels = null;
	// Database
	public static PlaylistDatabase playlistDb = null;
	public static EpgDatabase epgDb = null;
    // Lifecycle
	private boolean finished = false;
	/**
	 * Static, so a dispose request on any instance blocks the start of a new updater in
	 * waitUntilNotStopping until the disposed thread finishes run().
	 */
	private static boolean stopRequested = false;
	// This instance's own dispose request: only it ends this instance's loop
	private boolean disposeRequested = false;
	private boolean deleteDbOnDispose = false;

	/**
	 * setSplashStart runs on the constructing thread, before this thread is started.
	 */
	public PlaylistUpdater(PlayerView callback, boolean startup)
	{
		this.callback = callback;
		this.startup = startup;
		callback.setSplashStart(true);
	}

	/**
	 * Hands the channel list to the view on the main thread; the lists are passed as they are, so
	 * the view receives the same objects this thread built.
	 */
	private void postToUi(final ArrayList<Track> loadedChannels, final ArrayList<PlaylistSource> loadedPlaylists, final boolean clearCarousel, final boolean async)
	{
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                callback.setChannels(loadedChannels, loadedPlaylists, clearCarousel, async);
            }
        });
    }

	/**
	 * The VOD list may be null when no local source has been parsed.
	 */
	private void postVodChannels(final ArrayList<Track> vodChannels)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				callback.setChannelsVOD(vodChannels);
			}
		});
	}

	/**
	 * Matches the loaded channels' logos against the files in the logos folder and the custom logo store.
	 * @param isLocal Whether a stored custom logo replaces the channel's own logo file.
	 * @param hide Value stored into the hidden flag of channels whose logo is available.
	 */
	private void applyLogos(boolean isLocal, boolean hide)
	{
		if (loadedChannels == null)
			return;

		String logosPath = IoUtils.getLogosDir();
		if (logosPath == null)
			return;
		
		Track channel;
		String localLogoPath;
		boolean isFile;
		boolean hasCustomLogo;
		for (int i = 0; i < this.loadedChannels.size(); i++)
		{
			channel = this.loadedChannels.get(i);
			hasCustomLogo = false;
			// The stored local logo is looked up even for channels without a label, because such a
			// channel can still get a local logo below.
			localLogoPath = CustomLogoStore.getLocalLogo(channel.key);
			if (channel.label != null)
			{
				isFile = new File(logosPath, channel.label).isFile();
				if (isLocal && !TextUtils.isEmpty(CustomLogoStore.getLogo(channel.key)))
					hasCustomLogo = true;
				// A logo counts as available if its file exists in the logos folder or the channel
				// has a checksum. Example: with isLocal true, an existing file and a stored custom
				// logo, hidden becomes hide and the label is cleared; because hasCustomLogo is
				// set, the local-logo step below is then skipped.
				if (isFile || channel.checksum != null)
				{
					channel.hidden = hide;
					if (hasCustomLogo)
					{
						// In assign mode the original label is kept in author before it is
						// cleared.
						if (hide)
							channel.author = channel.label;
						channel.label = null;
					}
				}
				else if (isLocal && TextUtils.isEmpty(localLogoPath))
					channel.label = null;
			}
			// A stored local logo path replaces the label unless a custom logo already took over;
			// in assign mode a hidden channel keeps its old label in author.
			if (!hasCustomLogo && !TextUtils.isEmpty(localLogoPath))
			{
				if (hide && channel.hidden)
					channel.author = channel.label;
				channel.label = localLogoPath;
			}
		}
	}

	/**
	 * Polls the static stop flag every 100 ms for at most 600 rounds, so it waits up to about 60
	 * seconds and then goes on anyway. An interrupt is only logged.
	 */
	private void waitUntilNotStopping()
	{
		for (int i = 0; i < 600; i++)
		{
			synchronized (this)
			{
				if (!stopRequested)
					break;
			}
			try
			{
				sleep(100);
			}
			catch (InterruptedException e)
			{
				Log.e(TAG, e.getMessage());
			}
		}
	}

	/**
	 * Clears every request, including pending channels. It is called under the instance lock both
	 * at the start of a pass, once the requests are copied, and while a management mode is active.
	 */
	private void resetFlags()
	{
		reloadPlaylists = false;
		reloadEpgs = false;
		forceDownload = false;
		reloadChannels = false;
		showProgress = false;
        showChanges = false;
        pendingChannels = null;
	}

	/**
	 * Posted to the main thread because the view is updated from this worker thread.
	 */
	public void updateProgress(final float progress, final boolean inOut)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run()
			{
				callback.setProgress(progress, inOut);
			}
		});
	}

	/**
	 * Unlike the other callbacks, this one runs on the calling thread and is not posted.
	 */
	public void notifySplash(final boolean isStart, final boolean isZoom)
	{
		callback.onSplashEvent(isStart, isZoom);
	}

	private void hideSplash()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run()
			{
				callback.hideSplash();
			}
		});
	}

	public void showMessage(final String title, final String message, final int type, final int duration)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run()
			{
				callback.showMessage(title, message, type, duration);
			}
		});
	}

	public void postUiFlag(final boolean flag)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run()
			{
				callback.onFlagChanged(flag);
			}
		});
	}

	private void hideProgress()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run()
			{
				callback.releaseActivity();
			}
		});
	}

    /**
     * Checks run in priority order. An absolute logos folder gives mode 2, which asks for write
     * access. An absolute plugins folder, playlist URL or EPG URL gives mode 1, which asks for
     * read access. It relies on playlists and epgs already being filled by requestReload.
     */
    private void showDirectoryWarning()
    {
        int directory = 0;
        if (IoUtils.isAbsolutePath(MainActivity.preferences.getString("pref_key_logos_dir", null)))
            directory = 2;
        if (directory == 0 && IoUtils.isAbsolutePath(MainActivity.preferences.getString("pref_key_plugins_dir", null)))
            directory = 1;
        if (directory == 0)
        {
            for (PlaylistSource playlist : playlists)
            {
                if (IoUtils.isAbsolutePath(playlist.url))
                {
                    directory = 1;
                    break;
                }
            }
        }
        if (directory == 0)
        {
            for (EpgSource source : epgs)
            {
                if (IoUtils.isAbsolutePath(source.url))
                {
                    directory = 1;
                    break;
                }
            }
        }
        if (directory > 0)
        {
            final int mode = directory;
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                public void run()
                {
                    if (mode == 2)
                        MainActivity.instance.canWriteStorage();
                    else
                        MainActivity.instance.canReadStorage();
                }
            });
        }
    }

    /**
     * Works on a copy of the channel, so the caller's Track is left unchanged. It returns null
     * during a pass, or before the first pass has set merger and useRemote. The instance lock is
     * held while programmes load.
     */
    public synchronized Track mergeChannel(Track channel)
    {
        if (busy || merger == null || this.useRemote == null)
            return null;
        ArrayList<Track> channels = new ArrayList(1);
        channels.add(new Track(channel));
        this.merger.loadProgrammes(channels, useRemote, false, true);
        return channels.get(0);
    }

	/**
	 * A null list is ignored. The call cancels the other reload requests but leaves showChanges as
	 * it was, so the next pass only resolves logos.
	 */
	public synchronized void setPendingChannels(ArrayList<Track> pendingChannels)
	{
		if (pendingChannels == null)
			return;
        reloadPlaylists = false;
		reloadEpgs = false;
        forceDownload = false;
		reloadChannels = false;
		showProgress = false;
		this.pendingChannels = pendingChannels;
	}

	/**
	 * Sets both the shared stop flag and this instance's dispose flag; the loop ends at the start
	 * of its next pass.
	 */
	public synchronized void requestDispose(boolean deleteDbOnDispose)
	{
		stopRequested = true;
		disposeRequested = true;
		this.deleteDbOnDispose = deleteDbOnDispose;
	}

	/**
	 * Does nothing until run() has opened both databases. An unscheduled call while work is
	 * pending only records its options in resultFlags, and they are replayed after the current
	 * pass. Example: showChanges and forceDownload both true give 1|2|4 = 7.
	 */
	public synchronized void requestReload(boolean showProgress, boolean showChanges, boolean forceDownload, boolean scheduled)
	{
        if (playlistDb == null || epgDb == null)
            return;

		if (!scheduled && hasPendingWork())
        {
            resultFlags = 1 | (showChanges ? 2 : 0) | (forceDownload ? 4 : 0);
			return;
        }
		if (IptvDataClient.hasServer())
        {
            // The server playlist and EPG source are fetched or created once and then kept in
            // their fields; a new record gets its id or timestamp from the insert.
            if (defaultPlaylist == null)
            {
                ArrayList<PlaylistSource> defaultPlaylists = playlistDb.getPlaylists(2);
                if (defaultPlaylists.size() > 0)
                    defaultPlaylist = defaultPlaylists.get(0);
                else
                {
                    defaultPlaylist = new PlaylistSource();
                    defaultPlaylist.index = -1;
                    defaultPlaylist.timestamp = playlistDb.insertPlaylist(defaultPlaylist);
                }
                defaultPlaylist.fileBase = "playlist0";
                defaultPlaylist.label = "UTF8";
            }
            if (defaultEpg == null)
            {
                ArrayList<EpgSource> defaultSources = epgDb.listSources(4);
                if (defaultSources.size() > 0)
                    defaultEpg = defaultSources.get(0);
                else
                {
                    defaultEpg = new EpgSource();
                    defaultEpg.name = "0";
                    defaultEpg.count = -1;
                    defaultEpg.version = 2;
                    defaultEpg.id = epgDb.addSource(defaultEpg);
                }
                defaultEpg.baseName = "epg0";
            }
        }
        // Local playlists are read again on every call, and their file base comes from their
        // index; index 3 gives "playlist3".
        playlists = playlistDb.getPlaylists(1);
        for (PlaylistSource playlist : playlists)
        {
            playlist.fileBase = "playlist" + Integer.toString(playlist.index);
            playlist.label = "UTF8";
        }
        this.forceDownload = forceDownload;

        ArrayList<EpgSource> serverEpgs = epgDb.listSources(2);
        for (EpgSource source : serverEpgs)
        {
            // Sources with a positive count use it in their base name. Unless a download is forced
            // or this is the first call, a source that is new or whose URL or format changed is
            // marked enabled.
            if (source.count > 0)
            {
                source.baseName = "epg" + Integer.toString(source.count);
                if (this.epgs != null && !this.forceDownload)
                {
                    boolean hasEpg = false;
                    for (EpgSource oldEpg : this.epgs)
                    {
                        if (source.id == oldEpg.id)
                        {
                            hasEpg = true;
                            if ((source.url == null && oldEpg.url != null) || (source.url != null && !source.url.equals(oldEpg.url)) || source.format != oldEpg.format)
                                source.enabled = true;
                            break;
                        }
                    }
                    if (!hasEpg)
                        source.enabled = true;
                }
            }
            else
                source.baseName = "epg" + (source.name == null ? "p0" : source.name.toLowerCase());
        }
        this.epgs = serverEpgs;
        reloadPlaylists = true;
		reloadEpgs = true;
		reloadChannels = true;
		this.showProgress = showProgress;
        this.showChanges = showChanges;
        pendingChannels = null;
	}

	/**
	 * Unlike requestReload it does not reread the sources and leaves showChanges as it was.
	 */
	public synchronized void requestFullReload(boolean forceDownload)
	{
		reloadPlaylists = true;
		reloadEpgs = true;
        this.forceDownload = forceDownload;
		reloadChannels = true;
		showProgress = true;
        pendingChannels = null;
    }

	/**
	 * Asks only to parse the already stored playlist files again, with no downloads and no EPG
	 * import.
	 */
	public synchronized void requestChannelsReload()
	{
        reloadPlaylists = false;
		reloadEpgs = false;
        forceDownload = false;
		reloadChannels = true;
		showProgress = false;
        pendingChannels = null;
	}

	public synchronized boolean hasPendingWork()
	{
		return busy || reloadPlaylists || reloadEpgs || reloadChannels || (pendingChannels != null && pendingChannels.size() > 0);
	}

	public synchronized boolean isRunning()
	{
		return !disposeRequested && !finished;
	}

	/**
	 * Returns false during a pass, whatever the view would report.
	 */
	public synchronized boolean isReadyFor(ArrayList<Boolean> changes)
	{
		if (busy)
			return false;
		return callback.isReadyFor(changes);
	}
	
	/**
	 * Skipped when no activity instance exists at the time the posted task runs.
	 */
	public void refreshMainUi()
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (MainActivity.instance != null)
				{
					MainActivity.instance.checkAdConsent();
					MainActivity.instance.updateAdState();
				}
			}
		});
	}
	
	/**
	 * The settings check and the reload request both run on the main thread, so no full reload is
	 * requested while settings are shown.
	 */
	public void requestUpdateIfIdle(boolean forceDownload)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				if (!callback.isSettingsVisible())
					requestFullReload(forceDownload);
			}
		});
	}
    
    public void notifyUpdateFinished()
    {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            public void run()
            {
                callback.onUpdateFinished();
            }
        });
    }

	@Override
	public void run()
	{
		waitUntilNotStopping();
		// The static fields are assigned, and local references are kept so that disposal closes
		// only this thread's databases.
		PlaylistDatabase ownPlaylistDb = playlistDb = new PlaylistDatabase(MainActivity.appContext);
        playlistDb.open();
		playlistDb.migrateLegacyPrefs();
		EpgDatabase ownEpgDb = epgDb = new EpgDatabase(MainActivity.appContext);
		epgDb.openDatabase();
		epgDb.migrateLegacyPreferences();
		PlaylistDownloadChecker downloadChecker = new PlaylistDownloadChecker(this);
        PlaylistLoader playlistLoader = new PlaylistLoader();
		EpgDownloader epgProcessor = new EpgDownloader(this);
		merger = new EpgLoader(this);
		XmltvImporter xmltvProcessor = new XmltvImporter(this);
		LogoLoader logoLoader = new LogoLoader(this);
        IptvDataClient iptvClient = new IptvDataClient(this);
		String timestamp;
		if (!startup)
			IoUtils.waitForNetwork(MainActivity.appContext, 30);
		refreshMainUi();
		if (SnowEffect.isHolidaySeason())
			hideSplash();
		if (!startup)
		{
			// The date string changes once per day, so the update check runs on the first
			// non-startup run of each day.
			SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
			timestamp = formatter.format(System.currentTimeMillis());
			if (timestamp != null && !timestamp.equals(MainActivity.preferences.getString("pref_key_last_startup_day", null)))
			{
				UpdateChecker.checkForUpdate();
				SharedPreferences.Editor updatePref = MainActivity.preferences.edit();
				updatePref.putString("pref_key_last_startup_day", timestamp);
				updatePref.apply();
			}
		}
		
		// scheduled=true skips the hasPendingWork test; busy is still true here, so an unscheduled
		// call would only set resultFlags.
		requestReload(false, true, false, true);
		
		while (true)
		{
			boolean existingLogos;
			boolean embeddedLogos = false;
			resultFlags = 0;
			
			// Check requests
			boolean reloadPlaylists, reloadEpgs, reloadChannels, showProgress, showChanges;
			boolean forceDownload;
			boolean groupsMode, channelsMode;
            ArrayList<Track> pendingChannels;
			synchronized (this)
			{
				// Disposal requested
				if (disposeRequested)
				{
					break;
				}
				// The first pass under a management mode runs normally and marks the mode active;
				// after that, requests are discarded until the preference is turned off.
				groupsMode = MainActivity.preferences.getBoolean("pref_key_groups_management_mode", false);
				if (!groupsMode)
					groupsModeActive = false;
				else if (groupsModeActive)
					resetFlags();
				channelsMode = MainActivity.preferences.getBoolean("pref_key_channels_management_mode", false);
				if (!channelsMode)
                    channelsModeActive = false;
				else if (channelsModeActive)
					resetFlags();
				reloadPlaylists = this.reloadPlaylists;
				reloadEpgs = this.reloadEpgs;
				forceDownload = this.forceDownload;
				reloadChannels = this.reloadChannels;
				showProgress = this.showProgress;
                showChanges = this.showChanges;
                pendingChannels = this.pendingChannels;
				// Set under the lock from the copied flags, so hasPendingWork() and mergeChannel()
				// see the pass as running until busy is cleared at its end.
				busy = reloadPlaylists || reloadEpgs || reloadChannels || (pendingChannels != null && pendingChannels.size() > 0);
				resetFlags();
			}
			// Updating every 6 hours
			if (!reloadPlaylists && !reloadEpgs)
			{
				if (!busy && System.currentTimeMillis() - this.lastQuickCheck > (1 * 60 * 1000))
				{
					this.lastQuickCheck = System.currentTimeMillis();
					if (this.lastFullCheck == 0 || System.currentTimeMillis() - this.lastFullCheck > 21600000L)
					{
						if (IoUtils.isNetworkAvailable(MainActivity.appContext))
							requestUpdateIfIdle(false);
						continue;
					}
				}
			}
			else
			{
				this.lastFullCheck = System.currentTimeMillis();
				this.lastQuickCheck = System.currentTimeMillis();
			}
			
			if (showProgress)
				showMessage(MainActivity.appContext.getString(R.string.text_update), MainActivity.appContext.getString(R.string.text_playlist_update_started), 6, 5000);
			
			// On the first busy pass, stored channels are shown before any download so the view
			// fills quickly. With the server, only stored server channels are read; otherwise
			// stored visible and VOD channels are read.
			if (busy && this.firstUpdate)
			{
				boolean success = false;
				// Preload stored server channels
				if (IptvDataClient.hasServer() && iptvClient.hasPlaylist(this.defaultPlaylist))
				{
					this.loadedChannels = playlistDb.getChannels(true, false, this);
					if (this.loadedChannels != null)
					{
						ChannelCustoms.updateChannels(this.loadedChannels, false, false);
						this.merger.loadProgrammes(this.loadedChannels, true, true, false);
						postToUi(this.loadedChannels, null, showChanges, false);
						success = true;
					}
				}
				// Preload stored custom channels
				else
				{
					this.loadedChannels = playlistDb.getChannels(false, false, this);
					if (this.loadedChannels != null)
						success = true;
					if (success)
					{
						ChannelCustoms.updateChannels(this.loadedChannels, false, false);
						this.merger.loadProgrammes(this.loadedChannels, false, true, false);
						postToUi(this.loadedChannels, this.playlists, showChanges, false);
					}
					// Preload VOD channels
					this.loadedHiddenChannels = playlistDb.getChannels(false, true, this);
					if (this.loadedHiddenChannels != null)
					{
						ChannelCustoms.updateChannels(this.loadedHiddenChannels, false, false);
						postVodChannels(this.loadedHiddenChannels);
						success = true;
					}
				}
				if (success)
				{
					this.firstUpdate = false;
					notifyUpdateFinished();
				}
				this.loadedChannels = null;
				this.loadedHiddenChannels = null;
				// At startup the copied reload flags are cleared, so this pass shows stored data
				// only. The instance flags were already reset, so nothing is reloaded until a new
				// request comes.
				if (startup)
				{
					reloadPlaylists = reloadChannels = reloadEpgs = false;
				}
			}

            // Runs on every pass. It passes the reload flag and the default file names, which are
            // null when no server defaults exist.
            iptvClient.update(reloadPlaylists, defaultPlaylist != null ? defaultPlaylist.getFileName(true) : null, defaultEpg != null ? defaultEpg.fileName() : null);
            this.useRemote = IptvDataClient.hasServer() && iptvClient.hasPlaylist(defaultPlaylist);
            boolean playlistsDownloaded = false;
            // In remote mode the client decides whether the playlist was downloaded, and local
            // playlist downloads are skipped.
            if (this.useRemote)
            {
                playlistsDownloaded = iptvClient.getPlaylistsDownloaded();
                reloadPlaylists = false;
            }
            // Step 1.1: Download playlists
			if (reloadPlaylists)
			{
				for (PlaylistSource source : this.playlists)
				{
					// locked ends up true only for sources that were fetched in this pass.
					source.locked = false;
					if (source.url != null && downloadChecker.fetchSource(source))
					{
						source.locked = true;
						playlistsDownloaded = true;
					}
				}
			}
			// Assign EPGs mode flag
			boolean assignEpgs = busy && MainActivity.preferences.getBoolean("pref_key_epgs_assign_mode", false);
			// Assign logos mode flag
			boolean assignLogos = busy && MainActivity.preferences.getBoolean("pref_key_logos_assign_mode", false);
			// Set groups order flag
			boolean assignGroups = busy && groupsMode;
            if (assignGroups)
                groupsModeActive = true;
			// Set channels order flag
			boolean assignOrder = busy && channelsMode;
            if (assignOrder)
                channelsModeActive = true;
			boolean sortChannels = assignEpgs || assignLogos || assignGroups || assignOrder;
			
			int loadedEpgCount = 0;
			boolean makeMerge = false;
			boolean loaded = false;
			boolean saveChannels = false;
			int loadedChannelCount = 0;
			int loadedHiddenCount = 0;

			// Step 2: Load channels
			if (reloadChannels)
			{
                // Channels from local sources go into a hidden VOD list that is created on demand.
                // loaded becomes true if any loader call returns 0.
                this.loadedChannels = new ArrayList<Track>();
                this.loadedHiddenChannels = null;

                // Step 2.1: Parse playlists into the channel lists
                playlistLoader.clearFormats();
                if (this.useRemote)
                {
                    if (playlistLoader.load(this.defaultPlaylist, this.loadedChannels, true, this) == 0)
                        loaded = true;
                }
                else
                {
                    for (PlaylistSource source : this.playlists)
                    {
                        if (source.isLocal && this.loadedHiddenChannels == null)
                            this.loadedHiddenChannels = new ArrayList<Track>();
                        if (playlistLoader.load(source, source.isLocal ? this.loadedHiddenChannels : this.loadedChannels, false, this) == 0)
                        {
                            loaded = true;
                            if (source.format == 3 && !source.isLocal)
                                embeddedLogos = true;
                        }
                    }
                }
                if (loaded)
                {
                    // Customizations are applied first, then the channel order, then the group
                    // order, since each step works on the result of the one before.
                    ChannelCustoms.updateChannels(this.loadedChannels, assignGroups, true);
                    this.loadedChannels = ChannelOrder.sortChannels(this.loadedChannels, assignOrder, this);
                    GroupOrder.loadGroupOrder(this.loadedChannels);
                    loadedChannelCount = this.loadedChannels.size();
                    if (this.loadedHiddenChannels != null)
                    {
                        loadedHiddenCount = this.loadedHiddenChannels.size();
                        ChannelCustoms.updateChannels(this.loadedHiddenChannels, false, false);
                    }
                    Log.i(TAG, "Loaded " + loadedChannelCount + (loadedHiddenCount > 0 ? "/" + loadedHiddenCount : "") + " channels");
                    if (!this.useRemote)
                    {
                        ArrayList<String> epgSources = playlistLoader.getFormats();
                        // EPG URLs declared in playlists become new sources only when no such
                        // sources exist yet. They are numbered from 1, a ".zip" URL gets format 2
                        // and any other URL gets format 1. Example: "a.xml" and "b.zip" give count
                        // 1 with format 1 and count 2 with format 2. resultFlags then requests a
                        // deferred reload so that epgs picks them up.
                        if (epgSources != null && epgDb.listSources(2).size() == 0)
                        {
                            int epgCount = 1;
                            for (String epgUrl : epgSources)
                            {
                                EpgSource epgSource = new EpgSource();
                                epgSource.count = epgCount;
                                epgSource.name = Integer.toString(epgCount);
                                epgSource.url = epgUrl;
                                epgSource.format = epgUrl.toLowerCase().endsWith(".zip") ? 2 : 1;
                                epgSource.version = 2;
                                epgDb.addSource(epgSource);
                                if (this.resultFlags == 0)
                                    this.resultFlags = 1;
                                epgCount++;
                            }
                        }
                    }
                    if (loadedChannelCount > 0)
                    {
                        if (iptvClient.getPlaylistFetched())
                            iptvClient.fetchMissingLogos(this.loadedChannels);

                        // The same preference controls the local logo matching and the LogoLoader
                        // pass, which also runs when a format 3 playlist was loaded.
                        existingLogos = MainActivity.preferences.getBoolean("pref_key_download_supposed_logos", true);
                        applyLogos(existingLogos, assignLogos);
                        if (embeddedLogos || existingLogos)
                            logoLoader.applyLogos(this.loadedChannels, existingLogos, assignLogos);

                        // Match updated epg programmes from stored EPGs
                        if (!sortChannels)
                        {
                            loadedEpgCount = merger.loadProgrammes(this.loadedChannels, this.useRemote, false, false);
                            if (loadedEpgCount > 0)
                                makeMerge = true;
                        }
                    }
                }
				// In EPG assign mode the list is posted after indexCustoms instead. The VOD list
				// is posted even when it is null.
				if (!assignEpgs)
                    postToUi(this.loadedChannels, this.useRemote ? null : this.playlists, showChanges, sortChannels);
                postVodChannels(this.loadedHiddenChannels);
                saveChannels = !sortChannels;
			}
			
			// Cleared after the first pass even if the preload found nothing, so the finished
			// notice is posted exactly once.
			if (this.firstUpdate)
			{
				this.firstUpdate = false;
				notifyUpdateFinished();
			}

			// Step 3: Download external EPGs
			boolean epgsDownloaded = false;
			// In remote mode the server EPG is imported only if the client downloaded it. Local
			// sources are downloaded one by one, and format 2 goes to the JTV importer while all
			// other formats go to the XMLTV importer.
			if (reloadEpgs)
			{
                if (this.useRemote)
                {
                    if (iptvClient.getEpgDownloaded())
                    {
                        xmltvProcessor.importXmltv(this.defaultEpg);
                        epgsDownloaded = true;
                    }
                }
                else
                {
                    for (EpgSource epgSource : epgs)
                    {
                        if (epgSource.url != null && epgProcessor.download(epgSource, forceDownload))
                        {
                            if (epgSource.format == 2)
                                JtvImporter.importJtv(epgSource, this);
                            else
                                xmltvProcessor.importXmltv(epgSource);
                            epgsDownloaded = true;
                        }
                    }
                }
				// Programmes are loaded into copies of the channels. If any match, the copies are
				// posted and saved, and saveChannels is cleared so the plain list is not saved
				// over them.
				if (loadedChannelCount > 0 && epgsDownloaded && !sortChannels)
				{
					// Reload programmes for copies of the channels after new EPGs
					ArrayList<Track> updatedChannels = new ArrayList<Track>();
					for (Track channel : this.loadedChannels)
						updatedChannels.add(new Track(channel));
					loadedEpgCount = merger.loadProgrammes(updatedChannels, this.useRemote, false, false);
					makeMerge = loadedEpgCount > 0;
					if (loadedEpgCount > 0)
					{
                        postToUi(updatedChannels, this.useRemote ? null : this.playlists, false, false);
                        // Save changes to database
                        playlistDb.replaceChannels(updatedChannels, this.loadedHiddenChannels);
                        saveChannels = false;
                    }
				}
			}

			// Store loaded channels to database
			if (saveChannels)
				playlistDb.replaceChannels(this.loadedChannels, this.loadedHiddenChannels);
			// Assign epgs
			if (reloadChannels && assignEpgs)
			{
                loadedEpgCount = merger.indexCustoms(this.loadedChannels, this.useRemote);
                makeMerge = loadedEpgCount > 0;
                postToUi(this.loadedChannels, this.useRemote ? null : this.playlists, false, true);
			}
			// Assign logos
			if (pendingChannels != null && pendingChannels.size() > 0)
			{
				if (MainActivity.preferences.getBoolean("pref_key_download_supposed_logos", true))
					logoLoader.resolveLogos(pendingChannels, assignLogos);
			}

			// Post status after download
			if (showProgress)
			{
				String message = null;
				if (playlistsDownloaded)
				{
					message = MainActivity.appContext.getString(R.string.text_playlist_downloaded) + (loaded ? " (" + loadedChannelCount + (loadedHiddenCount > 0 ? "/" + loadedHiddenCount : "") + ")" : "");
				}
				else if (loaded)
					message = MainActivity.appContext.getString(R.string.text_playlist_loaded) + " (" + loadedChannelCount + (loadedHiddenCount > 0 ? "/" + loadedHiddenCount : "") + ")";
				if (message == null)
					message = "";
				if (epgsDownloaded)
					message += (message.length() > 0 ? ", " : "") + MainActivity.appContext.getString(R.string.text_epg_downloaded) + (makeMerge ? " (" + loadedEpgCount + ")" : "");
				else if (makeMerge)
					message += (message.length() > 0 ? ", " : "") + MainActivity.appContext.getString(R.string.text_epg_loaded) + " (" + loadedEpgCount + ")";
				if (message != null && message.length() > 0)
					showMessage(MainActivity.appContext.getString(R.string.text_update), message, 6, 10000);
				else
					showMessage(MainActivity.appContext.getString(R.string.text_update), MainActivity.appContext.getString(R.string.text_nothing_updated), 6, 5000);
			}
			// After a busy pass the progress bar is reset and the storage permissions the sources
			// need are requested.
			if (busy)
			{
				updateProgress(0, false);
				showDirectoryWarning();
			}
			synchronized (this)
			{
				// Requests that arrived during the pass stay set and are acted on in the next pass.
				busy = false;
			}
			// Schedule a deferred reload
			if (this.resultFlags > 0)
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run()
					{
						requestReload(true, (resultFlags & 2) != 0, (resultFlags & 4) != 0, false);
					}
				});

			// Ending of single update
			try {
				sleep(500);
			}
			catch (InterruptedException e)
			{
				Log.e(TAG, e.getMessage());
			}
		}

		// Disposal after: this thread's own databases, which a newer updater may have replaced
		ownPlaylistDb.close();
		// The statics are cleared only if they still point to this thread's databases, so a newer
		// updater's databases stay untouched.
		if (playlistDb == ownPlaylistDb)
			playlistDb = null;
		ownEpgDb.close();
		if (epgDb == ownEpgDb)
			epgDb = null;
		if (this.deleteDbOnDispose)
		{
			// The database files are deleted only after both connections are closed.
			MainActivity.appContext.deleteDatabase("playlist.db");
			MainActivity.appContext.deleteDatabase("epg.db");
		}
		if (logoLoader != null)
			logoLoader.cancelDownloads();
		hideProgress();
		finished = true;
		Log.i(TAG, "Thread disposed");
		// Cleared last, so an updater waiting in waitUntilNotStopping starts only after this one
		// has fully shut down.
		stopRequested = false;
	}
}
