package com.belrivio.pp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.speech.SpeechRecognizer;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.alexplay.appax.R;
import com.belrivio.pp.cache.EpgCustom;
import com.belrivio.pp.cache.EpgCustomStore;
import com.belrivio.pp.cache.Programme;
import com.belrivio.pp.cache.ProgrammeNotifications;
import com.belrivio.pp.carousel.BaseItem;
import com.belrivio.pp.carousel.Carousel;
import com.belrivio.pp.carousel.DraggableItem;
import com.belrivio.pp.catchup.CatchupUrlBuilder;
import com.belrivio.pp.custom.ChannelCustoms;
import com.belrivio.pp.custom.ChannelOrder;
import com.belrivio.pp.custom.GroupOrder;
import com.belrivio.pp.custom.PlaylistSource;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.f.clock.CheckBox2;
import com.belrivio.pp.f.clock.ImageTextItem;
import com.belrivio.pp.f.clock.ValuePicker;
import com.belrivio.pp.g.toggle.ToggleClipSwitch;
import com.belrivio.pp.g.toggle.ToggleFlatSwitch;
import com.belrivio.pp.g.toggle.ToggleRoundSwitch;
import com.belrivio.pp.infobar.ClockInfoBar;
import com.belrivio.pp.infobar.TimeInfoBarWithIcons;
import com.belrivio.pp.infobar.TimeInfoBarWithLayout;
import com.belrivio.pp.logo.CustomLogoStore;
import com.belrivio.pp.osd.ChannelList;
import com.belrivio.pp.osd.ChannelListMenu;
import com.belrivio.pp.osd.ChannelsWindow;
import com.belrivio.pp.osd.ConfirmMenu;
import com.belrivio.pp.osd.EpgInfoMenu;
import com.belrivio.pp.osd.EpgInfoPanel;
import com.belrivio.pp.osd.EpgInfoWindow;
import com.belrivio.pp.osd.FileBrowserMenu;
import com.belrivio.pp.osd.GroupPickerMenu;
import com.belrivio.pp.osd.LetterIndexView;
import com.belrivio.pp.osd.LogoBrowserMenu;
import com.belrivio.pp.osd.MessageDialog;
import com.belrivio.pp.osd.OsdInfoBar;
import com.belrivio.pp.osd.PinDialog;
import com.belrivio.pp.osd.PlaybackControls;
import com.belrivio.pp.osd.PluginListWindow;
import com.belrivio.pp.osd.ProgressBar;
import com.belrivio.pp.osd.RemoteControlPanel;
import com.belrivio.pp.osd.SearchPanel;
import com.belrivio.pp.osd.TimeOffsetAdjuster;
import com.belrivio.pp.osd.TimedLayer;
import com.belrivio.pp.osd.TimeshiftMenu;
import com.belrivio.pp.player.PlaybackController;
import com.belrivio.pp.player.PlayedUrlCache;
import com.belrivio.pp.player.PlayerEventListener;
import com.belrivio.pp.source.CustomsStore;
import com.belrivio.pp.source.PagedSource;
import com.belrivio.pp.source.SeriesProvider;
import com.belrivio.pp.source.VodCategoryList;
import com.belrivio.pp.source.VodProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * The on-screen display over the video: splash, channel lists, menus and the info bar. It is the
 * PlaylistUpdater's view: the updater posts its results and progress here on the main thread.
 */
public class PlayerView extends OsdView implements PlayerEventListener {

	/** Info bar geometry as fractions of the screen. */
	public static float barTopFraction, barLeftFraction, barWidthFraction, barHeightFraction;
	/** The info bar is at the top, so it has no logo square on the left. */
	public static boolean hasTopBar;
	/** Time of the last accepted parental PIN. */
	public static long pinCheckTime;

	/**
	 * The splash draws full screen until it is done. After that onDraw draws it as a bar on the
	 * info bar.
	 */
	private final ProgressBar splash = new ProgressBar(0f, 0f, 1f, 1f, false);
	MessageDialog messageDialog;
	/**
	 * This is never null, because setChannels swaps a null list for an empty one. getChannels
	 * returns this list itself, so remote ids are indices into it.
	 */
	private ArrayList<Track> channels = new ArrayList<>();
	private ArrayList<Track> channelsVOD = new ArrayList<>();
	/**
	 * This stays null until a setChannels call brings playlists. A later null leaves it as it is.
	 */
	private ArrayList<PlaylistSource> playlists;
	private boolean settingsVisible;
	private boolean updateFinished;

	private final PlaybackController player;
	private OsdInfoBar infoBar;
	private final ChannelsWindow channelsWindow;
	private final PlaybackControls controls;
	private final RemoteControlPanel remotePanel;
	private final TimedLayer volumeOverlay;
	private ConfirmMenu exitMenu;
	/** Open windows, the top one last; keys go to the top one. */
	private final ArrayList<Carousel> windows = new ArrayList<>();
	/**
	 * When off, windows open with duration 0 and cancelHideTimer leaves them as they are.
	 */
	private boolean autoHide = true;
	/** The pointer came up: the next frame takes the tap, then it is cleared. */
	private boolean pointerReleased;
	/** The channel last asked to play. */
	private Track playing;
	// The guide of the playing channel, a programme's details, the archive (catch-up) window with
	// the description of its programme beside it, and the shift of a playing archive.
	EpgInfoMenu epgMenu;
	private EpgInfoWindow epgInfoWindow;
	private TimeshiftMenu archiveMenu;
	private EpgInfoPanel archivePanel;
	/**
	 * -1 makes the first frame after openArchive fill the panel.
	 */
	private long archivePanelTime = -1;
	private TimeOffsetAdjuster offsetAdjuster;

	public PlayerView(Context context, PlaybackController player) {
		super(context);
		this.player = player;
		splash.setTiming(1000, 1000, 500);
		splash.setSource(ThemeManager.toThemeUri("splash.png"));
		setFocusable(true);
		setFocusableInTouchMode(true);
		infoBar = createInfoBar();
		channelsWindow = new ChannelsWindow(this);
		channelsWindow.setBounds(0.02f, 0.05f, 0.4f, 0.9f);
		controls = new PlaybackControls(this, player, 0, 0, 0, 0, ThemeManager.rolloverBg);
		controls.setupButtons(null, 0.01f);
		volumeOverlay = ThemeManager.isSplitStyle() ? new ToggleClipSwitch(0, false)
				: ThemeManager.isModernStyle() ? new ToggleRoundSwitch(0, false) : new ToggleFlatSwitch(0, false);
		// The panel exists only on touch screens. Without it, a tap on the bare video opens the
		// channel list instead (onTouchEvent).
		remotePanel = context.getPackageManager().hasSystemFeature("android.hardware.touchscreen") ? new RemoteControlPanel(this) : null;
		// These two start closed, with the duration close() gives.
		for (Carousel window : new Carousel[]{channelsWindow, controls}) {
			window.setDuration(-1);
		}
	}

	private OsdInfoBar createInfoBar() {
		OsdInfoBar bar;
		// The info bar follows the theme: a clock bar for the classic theme, the others as the
		// clock setting chooses.
		if (ThemeManager.isModernOrSplitStyle()) {
			bar = MainActivity.preferences.getBoolean("pref_key_show_clock", false) ? new TimeInfoBarWithIcons(player) : new TimeInfoBarWithLayout(player);
		} else {
			bar = new ClockInfoBar(player);
		}
		return bar;
	}

	public void setSplashStart(boolean start) {
		if (start) {
			splash.start();
		}
		invalidate();
	}

	/** Drives the splash bar; false ends the pass. */
	public void setProgress(float percent, boolean inOut) {
		splash.setVisible(inOut);
		splash.setProgress(percent);
		invalidate();
	}

	public void hideSplash() {
		splash.requestStop();
		invalidate();
	}

	public void setChannels(ArrayList<Track> channels, ArrayList<PlaylistSource> playlists, boolean showChanges, boolean sortChannels) {
		// The list is held as given: moveSelected and assignGroup change it in place.
		this.channels = channels == null ? new ArrayList<Track>() : channels;
		// A null playlists argument keeps the earlier ones; doMenuAction's sort passes null.
		if (playlists != null) {
			this.playlists = playlists;
		}
		showChannels();
		infoBar.setEvents(this.channels);
		splash.requestStop();
		invalidate();
	}

	public void setChannelsVOD(ArrayList<Track> channels) {
		channelsVOD = channels == null ? new ArrayList<Track>() : channels;
	}

	public ArrayList<Track> getChannels() {
		return channels;
	}

	/**
	 * Settings closed. The flags name what changed there (the channel list layout, the clock), but
	 * the display reads every setting again: the theme, the size level and the row heights, the
	 * info bar position and timeout; the info bar (which holds the clock) is built again, and the
	 * channel list takes the new row height and the list settings.
	 */
	public void onSplashEvent(boolean layoutChanged, boolean clockChanged) {
		ThemeManager.init();
		OsdInfoBar.resetTimeout();
		OsdInfoBar.updateBarTop();
		// A new bar has no event, so the playing channel goes back on it.
		infoBar = createInfoBar();
		infoBar.setEvent(currentTrack());
		channelsWindow.setItemSize(rowHeight);
		channelsWindow.refresh();
		if (layoutChanged) MainActivity.instance.applyRemoteSetting();
		invalidate();
	}

	public void showMessage(String title, String message, int type, int durationMs) {
		// Each message replaces the one before it. A null title shows the message alone; otherwise
		// it shows "title: message". The type is not read.
		messageDialog = new MessageDialog(this, 0.25f, 0.05f, 0.5f, 2 * rowHeight);
		messageDialog.showMessage(title == null ? message : title + ": " + message);
		messageDialog.setVisibleDuration(durationMs);
		invalidate();
	}

	/** Logo downloads finished: draw the logos again. */
	public void onFlagChanged(boolean flag) {
		invalidate();
	}

	/** The updater has let go of the databases after a dispose. */
	public void releaseActivity() {
		// This view's own activity: a newer one may already be MainActivity.instance.
		((MainActivity) getContext()).onUpdaterReleased();
	}

	public boolean isReadyFor(ArrayList<Boolean> changes) {
		return updateFinished;
	}

	public boolean isSettingsVisible() {
		return settingsVisible;
	}

	public void setSettingsVisible(boolean visible) {
		settingsVisible = visible;
	}

	/** The first channel list is in: play the last channel if the viewer asked for it (a full version setting). */
	public void onUpdateFinished() {
		updateFinished = true;
		// The last channel is stored as "key,title", and the first loaded channel matching both
		// plays.
		String last = MainActivity.preferences.getString("pref_key_last_channel", null);
		if (last != null && MainActivity.fullVersionUnlocked && MainActivity.preferences.getBoolean("pref_key_play_last_channel_at_startup", false)) {
			for (Track track : channels) {
				if (last.equals(track.key + "," + track.title)) {
					playTrack(track, false);
					return;
				}
			}
		}
	}

	// The player's events: 11 plays the channel it holds next, 2 (a channel is open) plays one asked for
	// meanwhile, 10 tells of a stream that failed.
	@Override
	public void onPlayerEvent(int type, Object extra) {
		Log.d("PlayerView", "player event " + type + (extra == null ? "" : " " + extra));
		if (type == 11 && extra instanceof Track) {
			player.queueItem((Track) extra);
		} else if (type == 2 && playing != null && !playing.isSameAs(currentTrack())) {
			// Asked for while the player was still opening another channel (openItem drops that
			// request): the channel the screen names plays once this one is open.
			post(new Runnable() {
				@Override
				public void run() {
					player.openItem(playing);
				}
			});
		} else if (type == 10) {
			// The stream failed (with the auto decoder, after every decoder was tried).
			showMessage(playing == null ? null : playing.key, getContext().getString(com.alexplay.appax.R.string.text_failure), 1, OsdInfoBar.getTimeoutMs());
		}
		invalidate();
	}

	public void playTrack(Track track, boolean fromSearch) {
		// When the PIN dialog takes over, playing stays unchanged, and onPinEntered plays the
		// track once the PIN is right.
		if (askPinToPlay(track)) return;
		playing = track;
		player.openItem(track);
		infoBar.setEvent(track);
		infoBar.setTimeout(OsdInfoBar.getTimeoutMs());
		setOsdVisible(false);
	}

	Track currentTrack() {
		return player.getCurrentItem();
	}

	public void channelUp(boolean fromRemote, int step) {
		switchChannel(1);
	}

	public void channelDown(boolean fromRemote, int step) {
		switchChannel(-1);
	}

	private void switchChannel(int delta) {
		if (channels.isEmpty()) return;
		// After a failed stream the player holds no channel: step from the one the screen named.
		int index = channels.indexOf(currentTrack() != null ? currentTrack() : playing);
		// The index wraps at both ends. With 5 channels, -1 from index 0 gives (0 - 1 + 5) % 5 =
		// 4, and +1 from 4 gives 0. A channel not in the list (index -1) goes to index 0 whatever
		// the direction.
		playTrack(channels.get(((index < 0 ? 0 : index + delta) + channels.size()) % channels.size()), false);
	}

	public void muteAudio(int source, boolean show) {
		player.setMuted(!player.isMuted());
		showVolume();
	}

	public void volumeUp(int source, boolean show) {
		player.volumeUp();
		showVolume();
	}

	public void volumeDown(int source) {
		player.volumeDown();
		showVolume();
	}

	/** The volume overlay: the level, and the mute icon while muted. */
	private void showVolume() {
		volumeOverlay.setValue(player.getVolume(), 3000);
		// The flag is set while not muted, and both last 3 s.
		volumeOverlay.setFlagAndLifetime(!player.isMuted(), 3000);
		invalidate();
	}

	/** Play/pause (isReady: paused), or play the last channel again after a stop. */
	public void onOkKey() {
		if (player.isBackendActive()) player.setLooping(player.isReady());
		else if (playing != null) player.openItem(playing);
	}

	public void cancelHideTimer() {
		for (Carousel window : windows) {
			// This restarts the timeout of every other open window after each handled key. The
			// channel window, plugin window, file browser and side panel stay until closed.
			if (autoHide && window != channelsWindow && window != pluginWindow && window != fileBrowser && window != sidePanel) window.setDuration(OsdInfoBar.getTimeoutMs());
		}
	}

	private void open(Carousel window, int timeout) {
		// The window is removed first, so each window is listed once and an open one moves to the
		// top.
		windows.remove(window);
		windows.add(window);
		window.setDuration(autoHide ? timeout : 0);
		invalidate();
	}

	private void close(Carousel window) {
		windows.remove(window);
		// -1 marks a closed window; the constructor sets the same for the channel window and the
		// controls.
		window.setDuration(-1);
		invalidate();
	}

	/** The menu button: the options of the channel window when it (or its panel) has the keys, otherwise the playback controls. */
	public void openMenu() {
		Carousel top = topWindow();
		// The menu key toggles the channel menu. On the channel window or its side panel it opens
		// that menu.
		if (top != null && top == channelMenu) close(channelMenu);
		else if (top != null && (top == channelsWindow || top == sidePanel)) openChannelMenu();
		else open(controls, OsdInfoBar.getTimeoutMs());
	}

	public void openChannels() {
		open(channelsWindow, 0);
	}

	// The source menu (the source button of the playback controls): the channels, the films and
	// series of each Xtream account, the films of the local (VOD) playlists, and local files.
	private DraggableItem sourceMenu;
	/** One per row of the source menu: channelsWindow, fileBrowser or a PagedSource. */
	private final ArrayList<Object> sources = new ArrayList<>();
	/** The sources by kind and account, kept so that a source opens again where it was left. */
	private final HashMap<String, PagedSource> pagedSources = new HashMap<>();
	private PluginListWindow pluginWindow;
	private ChannelListMenu pluginMenu;
	private FileBrowserMenu fileBrowser;

	public void openSourceMenu() {
		// The source windows are built once and kept, so each keeps its place between openings.
		if (sourceMenu == null) {
			sourceMenu = new DraggableItem(this, 0.35f, 0.25f, 0.3f, 0.5f);
			pluginWindow = new PluginListWindow(this);
			pluginWindow.setBounds(0.02f, 0.05f, 0.4f, 0.9f);
			pluginWindow.setBounds2(0.42f, 0.05f, 0.58f, 0.9f);
			pluginMenu = new ChannelListMenu(this, 0.3f, 0.2f, 0.4f, 0.6f);
			fileBrowser = new FileBrowserMenu(this);
			fileBrowser.setBounds(0.02f, 0.05f, 0.4f, 0.9f);
			if (getContext().getPackageManager().hasSystemFeature("android.hardware.touchscreen")) fileBrowser.setFolderIndex(0);
		}
		// sources and the menu's rows are rebuilt together, so a row's index is its source's
		// index, which openSelectedSource relies on.
		sources.clear();
		ArrayList<BaseItem> rows = new ArrayList<>();
		addSource(rows, channelsWindow, getContext().getString(com.alexplay.appax.R.string.osd_sources_channels), ThemeManager.getIcon(2013));
		int accounts = 0;
		for (PlaylistSource playlist : playlists == null ? new ArrayList<PlaylistSource>() : playlists) {
			if (playlist.getSourceType() == 2) accounts++;
		}
		for (PlaylistSource playlist : playlists == null ? new ArrayList<PlaylistSource>() : playlists) {
			if (playlist.getSourceType() != 2) continue;
			// The account name is added only when there is more than one Xtream account (source
			// type 2), to tell their rows apart.
			String account = accounts > 1 && playlist.name != null ? " " + playlist.name : "";
			String films = getContext().getString(com.alexplay.appax.R.string.osd_sources_films) + account;
			String series = getContext().getString(com.alexplay.appax.R.string.osd_sources_series) + account;
			// These are keyed by kind and URL, so an account's film and series lists are made once
			// and reopen where they were left.
			if (!pagedSources.containsKey("films" + playlist.url)) pagedSources.put("films" + playlist.url, new VodCategoryList(playlist, films));
			if (!pagedSources.containsKey("series" + playlist.url)) pagedSources.put("series" + playlist.url, new SeriesProvider(playlist, series));
			addSource(rows, pagedSources.get("films" + playlist.url), films, null);
			addSource(rows, pagedSources.get("series" + playlist.url), series, null);
		}
		if (!channelsVOD.isEmpty()) {
			if (!pagedSources.containsKey("vod")) pagedSources.put("vod", new VodProvider());
			VodProvider vod = (VodProvider) pagedSources.get("vod");
			vod.setStreams(channelsVOD);
			addSource(rows, vod, vod.getPath(), null);
		}
		addSource(rows, fileBrowser, getContext().getString(com.alexplay.appax.R.string.osd_files_window_files), ThemeManager.getIcon(2017));
		sourceMenu.setItems(rows);
		sourceMenu.setSelectedIndex(0);
		close(controls);
		open(sourceMenu, OsdInfoBar.getTimeoutMs());
	}

	/** A row of the source menu, with the source's own icon when it has one. */
	private void addSource(ArrayList<BaseItem> rows, Object source, String name, Bitmap icon) {
		ImageTextItem row = new ImageTextItem();
		row.titleText = name;
		row.titleSize = ThemeManager.windowItem;
		// A PagedSource brings its own image; the icon argument is used only for the other
		// sources.
		row.image = source instanceof PagedSource ? (Bitmap) ((PagedSource) source).getRoot() : icon;
		rows.add(row);
		sources.add(source);
	}

	/** OK on the source menu: opens the chosen source. */
	private void openSelectedSource() {
		int index = sourceMenu.getSelectedIndex();
		if (index < 0 || index >= sources.size()) return;
		Object source = sources.get(index);
		// The menu closes before the chosen source opens, also when reading storage is refused.
		close(sourceMenu);
		if (source == channelsWindow) {
			openChannels();
		} else if (source == fileBrowser) {
			if (!MainActivity.instance.canReadStorage()) return;
			// The folder of the file playing, else the storage root.
			Track track = currentTrack();
			if (track == null || track.title == null || !new File(track.title).isFile() || !fileBrowser.selectFileByName(track.title))
				fileBrowser.navigateTo(Environment.getExternalStorageDirectory().getPath());
			fileBrowser.refreshProgress();
			open(fileBrowser, 0);
		} else {
			// Another source resets the window to its header. The same source keeps its place and
			// only refreshes the ratings.
			if (pluginWindow.getDataSource() != source) pluginWindow.setHeader((PagedSource) source);
			else pluginWindow.applyRatings();
			// The header arrows are for touch.
			if (getContext().getPackageManager().hasSystemFeature("android.hardware.touchscreen")) pluginWindow.setHeaderState(0);
			open(pluginWindow, 0);
		}
	}

	/** The plugin window's options: view, info, search, favourites, proxy. */
	private void openPluginMenu() {
		String[] tags = pluginWindow.getSelectedTags();
		String path = pluginWindow.getSourcePath();
		pluginMenu.showGroupMenu(tags == null ? null : tags[0], null, tags != null && CustomsStore.isFavorite(path, tags[1]),
				pluginWindow.isPlaylistSource() || CustomsStore.countFavorites(path) > 0, pluginWindow.isPlaylistSource(),
				pluginWindow.getViewMode(), pluginWindow.isInfoShown(), pluginWindow.canLoadMore(), pluginWindow.canEdit());
		open(pluginMenu, OsdInfoBar.getTimeoutMs());
	}

	/** OK on the plugin window's options: the action ids of ChannelListMenu.showGroupMenu. */
	private void pluginMenuAction() {
		int action = pluginMenu.animateToSelection();
		close(pluginMenu);
		// This is captured now because the proxy listener runs later, after the dialog.
		final String path = pluginWindow.getSourcePath();
		switch (action) {
			case 1: openMenu(); break;
			case 8: case 9: pluginWindow.toggleInfo(); break;
			case 10: pluginWindow.toggleSelectedFlag(); break;
			case 12: pluginWindow.switchSource(); break;
			case 14: pluginWindow.toggleViewMode(); break;
			case 22: askText(com.alexplay.appax.R.string.text_search, null, new TextListener() {
				@Override
				public void onText(String query) {
					pluginWindow.search(query);
				}
			}); break;
			case 23: askText(com.alexplay.appax.R.string.text_set_proxy, CustomsStore.getProxy(path), new TextListener() {
				@Override
				public void onText(String proxy) {
					CustomsStore.setProxy(path, proxy);
					CustomsStore.save();
					pluginWindow.addTag(proxy);
				}
			}); break;
		}
	}

	/** Takes the line of text that askText asked for. */
	private interface TextListener {
		void onText(String text);
	}

	/** A line of text from the viewer; the player takes no keys while it is asked (hide reason 2). */
	private void askText(int title, String value, final TextListener result) {
		// This is set before the dialog shows. onDismiss clears it whether the viewer pressed OK,
		// Cancel or back.
		MainActivity.instance.updateHideReason(2, true);
		final EditText input = new EditText(MainActivity.instance);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setSingleLine();
		input.setText(value);
		new AlertDialog.Builder(MainActivity.instance).setTitle(title).setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is trimmed, and an empty line is passed on as an empty string.
						result.onText(input.getText().toString().trim());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						MainActivity.instance.updateHideReason(2, false);
					}
				})
				.show();
	}

	/** Plays a film or episode of the plugin window: a local VOD track as it is, else its URL. */
	private void playItem(ImageTextItem item) {
		Track track = null;
		for (Track vod : channelsVOD) {
			// The item is matched by URL, comparing footnote with title. With several matches the
			// last one is used.
			if (TextUtils.equals(vod.title, item.footnote)) track = vod;
		}
		if (track == null) {
			// A film that is not among the local VOD tracks plays as a new track made from the
			// item's name and URL.
			track = new Track();
			track.key = item.titleText;
			track.title = item.footnote;
		}
		playTrack(track, false);
	}

	/** Keys of the source windows; false leaves the key to the common handling. */
	private boolean onSourceKey(Carousel top, int keyCode) {
		boolean ok = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
		boolean leftRight = keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
		if (top == sourceMenu) {
			if (ok || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) openSelectedSource();
			else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) close(sourceMenu);
			else return false;
		} else if (top == pluginMenu) {
			if (ok) {
				pluginMenuAction();
			} else if (leftRight && pluginMenu.getSelectedItem() instanceof ValuePicker) {
				// The view picker: list or table.
				((ValuePicker) pluginMenu.getSelectedItem()).next();
				pluginWindow.toggleViewMode();
			} else if (!leftRight) {
				return false;
			}
		} else if (top == pluginWindow) {
			switch (keyCode) {
				case KeyEvent.KEYCODE_DPAD_UP: pluginWindow.handleKey(1); break;
				case KeyEvent.KEYCODE_DPAD_DOWN: pluginWindow.handleKey(2); break;
				case KeyEvent.KEYCODE_CHANNEL_UP: case KeyEvent.KEYCODE_PAGE_UP: pluginWindow.handleKey(3); break;
				case KeyEvent.KEYCODE_CHANNEL_DOWN: case KeyEvent.KEYCODE_PAGE_DOWN: pluginWindow.handleKey(4); break;
				case KeyEvent.KEYCODE_DPAD_LEFT: moveLayer(1, false); break;
				case KeyEvent.KEYCODE_DPAD_RIGHT: setLayer(1, false); break;
				case KeyEvent.KEYCODE_MENU: setLocked(false); break;
				case KeyEvent.KEYCODE_BACK: case KeyEvent.KEYCODE_ESCAPE:
					// Up a folder, or away from the window at its top.
					if (pluginWindow.hasHistory()) pluginWindow.refresh();
					else close(pluginWindow);
					break;
				default:
					// Other keys fall through to onKeyDown; OK plays the pending item.
					if (!ok) return false;
					setLayer(0);
			}
		} else if (top == fileBrowser) {
			if (ok) showPanel(0);
			else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) setPanelVisible(0, false);
			else if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) showPanel(0, false);
			else return false;
		} else {
			return false;
		}
		return true;
	}

	/** The window that takes the keys, or null. */
	Carousel topWindow() {
		return windows.isEmpty() ? null : windows.get(windows.size() - 1);
	}

	/** A window was touched (DraggableItem): on the source menu and the options, a row was chosen. */
	@Override
	public void update(int reason) {
		Carousel top = topWindow();
		if (top != null && top == sourceMenu) openSelectedSource();
		else if (top != null && top == pluginMenu) pluginMenuAction();
		super.update(reason);
	}

	public void openOptionsMenu() {
		infoBar.toggle();
	}

	public void openUpdateMenu(boolean quiet) {
		MainActivity.instance.getUpdater().requestReload(true, true, true, false);
	}

	public void openSettings(boolean fromStart, boolean toPlaylists) {
		MainActivity.instance.openSettings();
	}

	/** Asks before leaving the player, unless told not to. */
	public void exitPlayer(boolean confirmed) {
		if (confirmed) {
			MainActivity.instance.finish();
			return;
		}
		// Result 1 means yes; onKeyDown's OK branch checks it.
		exitMenu = new ConfirmMenu(this, 0.35f, 0.4f, 0.3f, titleHeight + 2 * rowHeight, MainActivity.appContext.getString(com.alexplay.appax.R.string.text_turn_off) + "?", null, 1, 2);
		open(exitMenu, 0);
	}

	/** The power button of the on-screen remote. */
	public void handleBack() {
		exitPlayer(false);
	}

	/** The back button (of the remote control or the on-screen remote): closes the top window, or asks to exit. */
	public void navigateBack() {
		if (windows.isEmpty()) {
			exitPlayer(false);
		} else {
			Carousel top = windows.get(windows.size() - 1);
			// The channel window first goes up out of a group when back() returns true, and closes
			// only at its top level.
			if (top != channelsWindow || !channelsWindow.back()) close(top);
		}
	}

	/** Home: closes every window. */
	public void goHome(boolean all) {
		setOsdVisible(false);
	}

	public void setOsdVisible(boolean visible) {
		if (visible) {
			openChannels();
		} else {
			for (Carousel window : new ArrayList<>(windows)) close(window);
		}
	}

	public void setPanelsVisible(boolean visible) {
		setOsdVisible(visible);
	}

	/** Next panel: the window under the top one gets the keys. */
	public void onStopKey() {
		// This rotates the list. With [A, B, C] and C on top, C moves to the bottom, giving [C, A,
		// B], and B takes the keys.
		if (windows.size() > 1) windows.add(0, windows.remove(windows.size() - 1));
		invalidate();
	}

	/** Previous panel. */
	public void onPlayKey() {
		navigateBack();
	}

	public void onSwipeForward(boolean animate, int count) {
		onStopKey();
	}

	public void onSwipeBack(boolean animate, int count) {
		onPlayKey();
	}

	public void showPanel(boolean animate, int count) {
		onStopKey();
	}

	public void setPanel(boolean animate, int count) {
		onPlayKey();
	}

	/** OK on the file browser (or a second tap on a row): opens the folder, or plays the file. */
	public void showPanel(int index) {
		BaseItem item = fileBrowser.openSelected(true);
		if (item instanceof ImageTextItem) {
			Track track = new Track();
			track.key = ((ImageTextItem) item).titleText;
			track.title = fileBrowser.resetScroll() + track.key;
			playTrack(track, false);
		}
	}

	/** Forward in the file browser's history (right key, arrow or swipe). */
	public void showPanel(int index, boolean animate) {
		fileBrowser.animateToSelection();
	}

	/** Back in the file browser's history (left key, arrow or swipe). */
	public void setPanelVisible(int index, boolean visible) {
		fileBrowser.updateProgress();
	}

	/** OK on the plugin window (or a second tap on an item): plays a film or episode, or opens the folder. */
	public void setLayer(int layer) {
		BaseItem item = pluginWindow.getPendingItem(true);
		if (item instanceof ImageTextItem) playItem((ImageTextItem) item);
	}

	/** Right on the plugin window (key, arrow or swipe): the next column, or the next page. */
	public void setLayer(int layer, boolean animate) {
		pluginWindow.handleKey(6);
	}

	/** Left on the plugin window: the previous column, or back a page or folder. */
	public void moveLayer(int layer, boolean animate) {
		pluginWindow.handleKey(5);
	}

	/** A long press in the file browser: the main menu. */
	public void setMenuActive(boolean active) {
		openMenu();
	}

	/** A long press in the plugin window, or its header's middle arrow: its options. */
	public void setLocked(boolean locked) {
		openPluginMenu();
	}

	public void setAutoHide(boolean autoHide) {
		this.autoHide = autoHide;
		cancelHideTimer();
	}

	/** A window item was clicked with a second pointer: the same as OK. */
	public void notifyItemClicked() {
		// The event is null here, and none of the branches OK reaches reads it.
		onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
	}

	/** Moves the selected channel to a group: the given one, or the selected group when null. */
	public void assignGroup(String group, boolean isNew) {
		Track track = channelsWindow.getSelectedTrack();
		Carousel top = topWindow();
		// With a null group, the group picker's selection is used, and the picker closes on the
		// way.
		if (group == null && top instanceof GroupPickerMenu) {
			group = ((GroupPickerMenu) top).getSelectedGroup();
			close(top);
		}
		// Group folders (flagged) are not moved.
		if (track == null || track.flagged || group == null) return;
		ChannelCustoms.setChannelGroupTitle(track, group);
		ChannelCustoms.save();
		// The groups management mode keeps the loaded list (the updater takes no reload then), so
		// the channel moves here too; a new group joins the stored group order.
		track.path = group;
		if (GroupOrder.addGroup(group)) GroupOrder.saveGroupOrder();
		showChannels();
		MainActivity.instance.getUpdater().requestChannelsReload();
	}

	/** The guide of the playing channel: its programmes around the current one, browsable. */
	public void openEpg() {
		Track track = currentTrack();
		if (track == null || track.timeline == null) return;
		if (epgMenu == null) {
			epgMenu = new EpgInfoMenu(this);
			epgMenu.setBounds(0.02f, 0.05f, 0.4f, 0.9f);
		}
		// The guide starts at the current programme each time.
		epgMenu.selectOffset(0);
		epgMenu.setEpgState(track);
		open(epgMenu, OsdInfoBar.getTimeoutMs());
	}

	/** OK on the guide: a past programme plays from the archive, a coming one gets or loses a reminder, the live one shows its details. */
	private void onEpgProgramme() {
		Track track = currentTrack();
		Programme programme = epgMenu.updateProgress();
		if (track == null || programme == null) return;
		long now = System.currentTimeMillis();
		// A coming programme toggles its reminder, and the guide redraws its state. A past
		// programme plays only when the channel has an archive. Otherwise, and for the live
		// programme, the details show.
		if (programme.start > now) {
			ProgrammeNotifications.setNotification(programme, track, ProgrammeNotifications.isScheduled(programme, track));
			epgMenu.setEpgState(track);
		} else if (programme.stop <= now && CatchupUrlBuilder.detectStreamType(track) != 0) {
			playArchive(track, programme.start, programme.stop);
		} else {
			openEpgInfo(programme, track);
		}
	}

	private void openEpgInfo(Programme programme, Track track) {
		if (programme == null || track == null) return;
		if (epgInfoWindow == null) {
			epgInfoWindow = new EpgInfoWindow(this, 0.45f, 0.05f, 0.5f, 0.53f);
		}
		epgInfoWindow.setEpgInfo(programme, track);
		open(epgInfoWindow, OsdInfoBar.getTimeoutMs());
	}

	/** The channel menu's archive (action 24): past programmes, a time in one of them, or a date and time. */
	public void openArchive(Track track) {
		if (track == null || CatchupUrlBuilder.detectStreamType(track) == 0) return;
		archiveMenu = new TimeshiftMenu(this, 0.02f, 0.05f, 0.4f, 0.9f, track);
		// A new menu and panel are made each time, for the given channel.
		archivePanel = new EpgInfoPanel(this, 0.25f);
		archivePanel.setBounds(0.44f, 0.05f, 0.4f, 0.25f);
		archivePanel.setDuration(0);
		archivePanelTime = -1;
		open(archiveMenu, OsdInfoBar.getTimeoutMs());
	}

	/** Plays the channel's archive from start; end is the end of the chosen programme (some archives need the duration). */
	private void playArchive(Track track, long start, long end) {
		// A copy takes the archive changes, so they stay off the channel itself. A start of 0 or
		// less plays nothing.
		Track archive = new Track(track);
		if (start > 0 && CatchupUrlBuilder.applyCatchup(archive, 0, start, end)) {
			playTrack(archive, false);
		}
	}

	/** The programme a reminder is set on for a channel: its next one. */
	public Programme getReminderProgramme(Track track) {
		if (track == null) return null;
		// A refreshed copy is used, so the channel's own state stays as it was.
		Track copy = new Track(track);
		copy.refresh();
		return copy.nextSegment;
	}

	/** The channel menu's reminder (action 16): sets or cancels the reminder of the channel's next programme. */
	public void onReminderAction(Track track) {
		Programme programme = getReminderProgramme(track);
		if (programme == null) return;
		ProgrammeNotifications.setNotification(programme, track, ProgrammeNotifications.isScheduled(programme, track));
		// The EPG panel shows the reminder state, so it is refreshed.
		if (isPanelShown() && sidePanel == epgPanel) syncSidePanel();
		invalidate();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Carousel top = topWindow();
		// The source windows and the channel menu's windows take their keys first. A key either of
		// them handles ends here, with the hide timers restarted.
		if (top != null && (onSourceKey(top, keyCode) || onMenuKey(top, keyCode))) {
			cancelHideTimer();
			invalidate();
			return true;
		}
		boolean leftRightVolume = MainActivity.preferences.getBoolean("pref_key_change_volume_by_left_right_keys", false);
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				// exitMenu is checked for null because top is null when no window is open, and
				// null == null would match.
				if (top == exitMenu && exitMenu != null) {
					if (exitMenu.getResult() == 1) exitPlayer(true);
					else close(exitMenu);
				} else if (top == channelsWindow) {
					channelsWindow.openSelected();
				} else if (top == controls) {
					controls.pressSelected();
				} else if (top != null && top == epgMenu) {
					onEpgProgramme();
				} else if (top != null && top == archiveMenu) {
					playArchive(archiveMenu.getEpgData(), archiveMenu.getSelectedTime(), archiveMenu.getTargetTime());
				} else if (top != null && top == epgInfoWindow) {
					close(epgInfoWindow);
				} else {
					openChannels();
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				// With no window open, up and down switch channels. In the guide, up is offset 2
				// and down is offset 1.
				if (top != null && top == epgMenu) epgMenu.selectOffset(2);
				else if (top != null) top.selectPrevious();
				else channelUp(false, 1);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (top != null && top == epgMenu) epgMenu.selectOffset(1);
				else if (top != null) top.selectNext();
				else channelDown(false, 1);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				boolean right = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
				if (top == controls || top != null && top == exitMenu) {
					if (right) top.selectNext();
					else top.selectPrevious();
				} else if (top == channelsWindow) {
					if (right) channelsWindow.openSelected();
					else navigateBack();
				} else if (top != null && top == epgMenu) {
					epgMenu.selectOffset(right ? 1 : 2);
				} else if (top != null && top == archiveMenu) {
					if (right) archiveMenu.stepUp();
					else archiveMenu.stepDown();
				} else if (leftRightVolume) {
					if (right) volumeUp(0, true);
					else volumeDown(0);
				} else {
					infoBar.toggle();
				}
				break;
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ESCAPE:
				navigateBack();
				break;
			case KeyEvent.KEYCODE_MENU:
				openMenu();
				break;
			case KeyEvent.KEYCODE_GUIDE:
				openEpg();
				break;
			case KeyEvent.KEYCODE_INFO:
				// The details of the programme shown in the guide; otherwise the info bar, and on it the
				// programme's description.
				if (top != null && top == epgMenu) openEpgInfo(epgMenu.updateProgress(), currentTrack());
				else if (top == null && infoBar.isVisible(true)) infoBar.toggle();
				else if (top == null) infoBar.setTimeout(OsdInfoBar.getTimeoutMs());
				break;
			case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
			case KeyEvent.KEYCODE_MEDIA_REWIND:
				// Shifts the playing archive (or a file) by growing steps; applied once the keys rest.
				if (offsetAdjuster == null) {
					offsetAdjuster = new TimeOffsetAdjuster();
					offsetAdjuster.setFractions(0.75f, 0.05f, 0.2f, rowHeight);
					offsetAdjuster.setGravity(2);
				}
				// 1 is forward and 2 is back. A held key (repeat count above 0) marks a repeat.
				offsetAdjuster.adjust(null, keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD ? 1 : 2, event != null && event.getRepeatCount() > 0);
				break;
			case KeyEvent.KEYCODE_CHANNEL_UP:
			case KeyEvent.KEYCODE_PAGE_UP:
				channelUp(false, 1);
				break;
			case KeyEvent.KEYCODE_CHANNEL_DOWN:
			case KeyEvent.KEYCODE_PAGE_DOWN:
				channelDown(false, 1);
				break;
			case KeyEvent.KEYCODE_VOLUME_UP:
				volumeUp(0, true);
				break;
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				volumeDown(0);
				break;
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				muteAudio(0, true);
				break;
			default:
				// Other keys go to View's own handling, and the hide timers are not restarted for
				// them.
				return super.onKeyDown(keyCode, event);
		}
		cancelHideTimer();
		invalidate();
		return true;
	}

	/** Touch feeds PointerState; the windows read it while they draw. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The windows read the pointer while they draw: where it went down, where it is (third
		// point, and how far it moved) and where it came up (second point; a tap ends inside the
		// item it began on, a swipe far from it).
		PointerState.setEnabled(true);
		PointerState.setRawPoint(event.getX(), event.getY());
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				PointerState.reset();
				PointerState.setPoint(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				PointerState.setThirdPoint(event.getX(), event.getY());
				PointerState.setSize(Math.abs(event.getY() - PointerState.getY()));
				PointerState.setWidth(Math.abs(event.getX() - PointerState.getX()));
				break;
			case MotionEvent.ACTION_UP:
				PointerState.setSecondPoint(event.getX(), event.getY());
				pointerReleased = true;
				// Without the on-screen remote, lifting the finger over the bare video opens the
				// channel list.
				if (windows.isEmpty() && remotePanel == null) openChannels();
				break;
			case MotionEvent.ACTION_CANCEL:
				PointerState.reset();
				break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The buttons are sized in screen heights, centred across the width.
		controls.positionAt(0.8f, 0.1f, h == 0 ? 1f : (float) w / h);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		boolean animating = false;
		if (!splash.isDone()) {
			splash.drawPlain(canvas);
			animating = true;
		} else {
			// Later updates show their progress on the info bar, while it asks for it.
			OsdInfoBar.updateBarGeometry(canvas);
			splash.drawBar(canvas, 1f);
		}
		// The bubble first: it finds the programme that the bar's now/next lines and times show.
		infoBar.drawEpgWindow(canvas, infoBar.isVisible(true));
		infoBar.draw(canvas);
		// A copy is walked because finished windows are removed inside the loop. The windows draw
		// in list order, so the top one draws last, over the others.
		for (Carousel window : new ArrayList<>(windows)) {
			if (window == controls) controls.drawMenu(canvas, infoBar);
			else window.draw(canvas);
			if (window == archiveMenu) {
				// The description of the programme whose time is chosen.
				long time = archiveMenu.getSelectedTime();
				if (time != archivePanelTime) {
					archivePanelTime = time;
					archivePanel.showEvent(programmeAt(archiveMenu.getEpgData(), time));
				}
				archivePanel.draw(canvas);
			}
			// A window is dropped only after its last frame, once it reports itself inactive.
			if (!window.isActive()) windows.remove(window);
			// Any listed window keeps the frames coming.
			animating = true;
		}
		if (remotePanel != null) {
			// The panel places itself at the screen's edge first.
			remotePanel.drawFrame(canvas);
			remotePanel.draw(canvas);
		}
		if (volumeOverlay.isAlive()) {
			volumeOverlay.draw(canvas);
			animating = true;
		}
		if (offsetAdjuster != null) {
			if (offsetAdjuster.consumeChange()) infoBar.setTimeout(OsdInfoBar.getTimeoutMs());
			offsetAdjuster.draw(canvas);
			// After 1.5 s without a change, the shift goes to the player and the adjuster is
			// dropped.
			if (System.currentTimeMillis() - offsetAdjuster.lastChange > 1500) {
				offsetAdjuster.applyOffset(player);
				offsetAdjuster = null;
			}
			animating = true;
		}
		if (messageDialog != null && messageDialog.isActive()) {
			messageDialog.draw(canvas);
			animating = true;
		}
		if (pointerReleased) {
			// This is cleared only after every window has drawn, so each window sees the release
			// in the same frame.
			pointerReleased = false;
			PointerState.reset();
		}
		if (animating) {
			// Frames continue only while something moves; otherwise the view waits for the next
			// invalidate.
			postInvalidateOnAnimation();
		}
	}

	private static Programme programmeAt(Track track, long time) {
		if (track == null || track.timeline == null) return null;
		for (Programme programme : track.timeline.programmes) {
			// The start is inclusive and the stop exclusive, so at a programme's stop time the
			// next programme is found.
			if (programme.start <= time && time < programme.stop) return programme;
		}
		return null;
	}

	// The channel window's options menu (ChannelListMenu), the windows its actions open and what
	// they change.

	/** The channel window lists only the favourites. */
	private static final String FAVORITES_KEY = "pref_key_channels_list_favorites";
	private static final String VIEW_KEY = "pref_key_channels_list_view_mode";
	/** Decoder values by the index of the menu's decoder picker; index 0 is the default (none stored). */
	private static final int[] DECODERS = {0, R.string.array_decoder_value_auto, R.string.array_decoder_value_native,
			R.string.array_decoder_value_hw, R.string.array_decoder_value_sw, R.string.array_decoder_value_hw_plus};
	/** A parental PIN, once accepted, holds this long (pinCheckTime). */
	private static final long PIN_HOLD_MS = 5 * 60 * 1000;

	private ChannelListMenu channelMenu;
	/** The channel or group the menu was opened for. */
	private Track menuTrack;
	private PinDialog pinDialog;
	private SearchPanel searchPanel;
	private String searchText = "";
	/** The panel beside the channel window: EPG, EPG list, logos or groups. */
	private Carousel sidePanel;
	private EpgInfoMenu epgPanel;
	private ChannelList epgList;
	private LetterIndexView letterIndex;
	private LogoBrowserMenu logoBrowser;
	private GroupPickerMenu groupPicker;

	private static boolean pref(String key) {
		return MainActivity.preferences.getBoolean(key, false);
	}

	/**
	 * ChannelListMenu's channelType: what the panel beside the channel window shows, by the
	 * management mode of the settings: 1 the EPG, 2 the EPG list, 3 the logo index, 4 the logos
	 * folder, 5 the groups, 6 none (the channels management mode: sort by name and save).
	 */
	private static int panelType() {
		// The first mode that is set wins, in this order. With none set, the result is 1.
		if (pref("pref_key_epgs_assign_mode")) return 2;
		if (pref("pref_key_logos_assign_mode")) return pref("pref_key_local_logos_assign_mode") ? 4 : 3;
		if (pref("pref_key_groups_management_mode")) return 5;
		if (pref("pref_key_channels_management_mode")) return 6;
		return 1;
	}

	private boolean isPanelShown() {
		return sidePanel != null && windows.contains(sidePanel);
	}

	/** Gives the keys to an open window (the top one has them). */
	private void focus(Carousel window) {
		windows.remove(window);
		windows.add(window);
		invalidate();
	}

	/** The channels the channel window lists: all or the favourites; most watched first with adaptive sorting. */
	private ArrayList<Track> shownChannels() {
		ArrayList<Track> shown = new ArrayList<>();
		for (Track channel : channels) {
			// The favourites are the channels that ChannelCustoms.isDefault marks.
			if (!pref(FAVORITES_KEY) || ChannelCustoms.isDefault(channel)) shown.add(channel);
		}
		if (pref("pref_key_channels_list_adaptive_sorting")) {
			// Collections.sort is stable, so channels with equal watched counts keep the playlist
			// order.
			Collections.sort(shown, new Comparator<Track>() {
				@Override
				public int compare(Track a, Track b) {
					// b is compared before a, so the order is descending: most watched first.
					return PlayedUrlCache.getWatchedCount(PlaybackController.resolveUrl(b))
							- PlayedUrlCache.getWatchedCount(PlaybackController.resolveUrl(a));
				}
			});
		}
		return shown;
	}

	/** Lists the channels again, keeping the selection. */
	private void showChannels() {
		// The selected track is taken before the list changes, then selected again in the new
		// list.
		Track selected = channelsWindow.getSelectedTrack();
		channelsWindow.setChannels(shownChannels());
		channelsWindow.selectTrack(selected);
	}

	/** Stores the channel and group settings and marks the loaded channels with them. */
	private void saveCustoms() {
		ChannelCustoms.save();
		ChannelCustoms.updateChannels(channels, false, false);
		showChannels();
	}

	private void openChannelMenu() {
		Track track = channelsWindow.getSelectedTrack();
		int type = panelType();
		String view = MainActivity.preferences.getString(VIEW_KEY, "list");
		// "details" gives 2, "table" gives 3, and anything else gives 1 (list).
		int tvMode = "details".equals(view) ? 2 : "table".equals(view) ? 3 : 1;
		menuTrack = track;
		channelMenu = new ChannelListMenu(this, 0.44f, 0.05f, 0.34f, 0.9f);
		int count;
		if (track != null && track.flagged && type != 5) {
			// A group folder; in the groups management mode it gets the channel menu's group items (lock, hide).
			count = channelMenu.showGroupMenu(track.key, null, isGroupFavorite(track), true, pref(FAVORITES_KEY), tvMode == 3 ? 2 : 1,
					pref("pref_key_channels_window_additional_selected"), true, false);
		} else {
			if (track != null && track.flagged) track.muted = ChannelCustoms.isGroupLocked(track);
			count = channelMenu.showChannelMenu(track, true, pref(FAVORITES_KEY), pref("pref_key_show_channels_groups_as_folders"),
					tvMode, type, isPanelShown(), playlists != null && playlists.size() > 1, getReminderProgramme(track), true);
		}
		// The menu is sized to its rows: 6 rows give 0.075 + 6 × 0.065 = 0.465 of the screen
		// height.
		channelMenu.setBounds(0.44f, 0.05f, 0.34f, titleHeight + count * rowHeight);
		open(channelMenu, 0);
	}

	/**
	 * This is true only when the group has channels and all of them are favourites. An empty group
	 * gives false.
	 */
	private boolean isGroupFavorite(Track group) {
		boolean any = false;
		for (Track channel : channels) {
			if (TextUtils.equals(channel.path, group.key)) {
				if (!ChannelCustoms.isDefault(channel)) return false;
				any = true;
			}
		}
		return any;
	}

	/** Carries out a ChannelListMenu action (its action ids), on menuTrack and the menu's selected item. */
	private void doMenuAction(int id) {
		BaseItem item = channelMenu.getSelectedItem();
		Track track = menuTrack;
		// Each case writes its own change with apply(); an editor left unused writes nothing.
		SharedPreferences.Editor prefs = MainActivity.preferences.edit();
		switch (id) {
			case 1: // main menu
				open(controls, OsdInfoBar.getTimeoutMs());
				break;
			case 2: // show the EPG, EPG list, logos or groups
				showSidePanel(panelType());
				break;
			case 3: // hide it
				if (sidePanel != null) close(sidePanel);
				break;
			case 4: // add to / remove from the favourites
				ChannelCustoms.setChannelFavorite(track, !ChannelCustoms.isDefault(track));
				saveCustoms();
				break;
			case 5: // lock / unlock the channel or group
				lockOrAskPin(track);
				break;
			case 6: // hide / show the group
				ChannelCustoms.setGroupHidden(track, !ChannelCustoms.isGroupHidden(track));
				saveCustoms();
				break;
			case 7: // select playlists
				openSettings(false, true);
				break;
			case 8: // show / hide the additional info
			case 9:
				prefs.putBoolean("pref_key_channels_window_additional_selected", id == 8).apply();
				channelsWindow.refresh();
				break;
			case 10: // the group's channels to / from the favourites
				// One value applies to the whole group: every channel becomes a favourite unless
				// all of them already are.
				boolean favorite = !isGroupFavorite(track);
				for (Track channel : channels) {
					if (TextUtils.equals(channel.path, track.key)) ChannelCustoms.setChannelFavorite(channel, favorite);
				}
				saveCustoms();
				break;
			case 11: // show all / favourites
			case 12:
				prefs.putBoolean(FAVORITES_KEY, !pref(FAVORITES_KEY)).apply();
				showChannels();
				break;
			case 13: // view list / details / table
				// The picker's index follows the order list, details, table.
				prefs.putString(VIEW_KEY, new String[]{"list", "details", "table"}[((ValuePicker) item).currentIndex]).apply();
				channelsWindow.refresh();
				break;
			case 14: // view list / table
				prefs.putString(VIEW_KEY, ((ValuePicker) item).currentIndex == 1 ? "table" : "list").apply();
				channelsWindow.refresh();
				break;
			case 15: // adaptive sorting
				toggle(item, "pref_key_channels_list_adaptive_sorting");
				showChannels();
				break;
			case 16: // set or cancel the reminder of the channel's next programme
				onReminderAction(track);
				break;
			case 17: // search
			case 22:
				openSearch(!SpeechRecognizer.isRecognitionAvailable(getContext()));
				break;
			case 18: // logos from the logos folder instead of the logo index
				toggle(item, "pref_key_local_logos_assign_mode");
				if (isPanelShown()) {
					close(channelMenu);
					showSidePanel(panelType());
				}
				break;
			case 19: // decoder of the channel
			case 20: // decoder of the filter
				int index = ((ValuePicker) item).currentIndex;
				String decoder = index == 0 ? null : MainActivity.appContext.getString(DECODERS[index]);
				if (id == 19) PlaybackController.saveDecoderForItem(track, decoder);
				else PlaybackController.saveDecoderForUrl(channelMenu.updateProgress(), decoder);
				break;
			case 21: // EPG shift, -10..+10 h
				// Index 0 to 20 maps to -10 to +10 h, so index 13 gives +3.
				ChannelCustoms.setChannelEpgShift(track, ((ValuePicker) item).currentIndex - 10);
				ChannelCustoms.save();
				MainActivity.instance.getUpdater().requestChannelsReload();
				break;
			case 23: // proxy of the filter's source
				askProxy(channelMenu.updateProgress());
				break;
			case 24: // the archive (catch-up)
				openArchive(track);
				break;
			case 25: // save the group settings and orders
				ChannelCustoms.save();
				GroupOrder.saveGroupOrder();
				if (pref("pref_key_channels_management_mode")) ChannelOrder.saveChannelOrder(channels);
				showMessage(null, MainActivity.appContext.getString(R.string.text_save) + ": "
						+ MainActivity.appContext.getString(R.string.text_success), 0, 3000);
				break;
			case 26: // sort by name
				toggle(item, "pref_key_channels_list_sort_by_name");
				// Offered in the channels management mode, which keeps the loaded list (the updater
				// takes no reload then): the list takes the new order here, for Save to store.
				setChannels(ChannelOrder.sortChannels(channels, false, null), null, false, false);
				MainActivity.instance.getUpdater().requestChannelsReload();
				break;
			case 27: // preview, on premium devices only
				if (MainActivity.isPremiumDevice()) toggle(item, "pref_key_preview");
				break;
		}
	}

	private static void toggle(BaseItem item, String key) {
		CheckBox2 box = (CheckBox2) item;
		// The box flips first, and the stored value is read back from it.
		box.setChecked(!box.isChecked(), true);
		MainActivity.preferences.edit().putBoolean(key, box.isChecked()).apply();
	}

	/** Keys of the menu and of the windows it opens; false leaves the key to onKeyDown. */
	private boolean onMenuKey(Carousel top, int keyCode) {
		boolean ok = keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER;
		boolean left = keyCode == KeyEvent.KEYCODE_DPAD_LEFT, right = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
		boolean up = keyCode == KeyEvent.KEYCODE_DPAD_UP, down = keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
		// KEYCODE_0 to KEYCODE_9 are consecutive, so KEYCODE_7 gives 7. Other keys give -1.
		int digit = keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9 ? keyCode - KeyEvent.KEYCODE_0 : -1;
		if (top == channelMenu) {
			BaseItem item = channelMenu.getSelectedItem();
			// Left and right step a picker and apply it at once.
			if ((left || right) && item instanceof ValuePicker) {
				if (right) ((ValuePicker) item).next();
				else ((ValuePicker) item).previous();
				doMenuAction(channelMenu.animateToSelection());
			} else if (ok || ((left || right) && item instanceof CheckBox2)) {
				// Pickers and check boxes change in place; the other items close the menu.
				int id = channelMenu.animateToSelection();
				// OK on a picker steps it forward, as right does. Items that are neither pickers
				// nor check boxes close the menu before the action.
				if (item instanceof ValuePicker) ((ValuePicker) item).next();
				else if (!(item instanceof CheckBox2)) close(channelMenu);
				doMenuAction(id);
			} else if (left) {
				close(channelMenu);
			} else if (!right) {
				return false;
			}
		} else if (top == pinDialog) {
			if (digit >= 0) pinDialog.onKeyPress(digit);
			else if (keyCode == KeyEvent.KEYCODE_DEL) pinDialog.onKeyPress(-1);
			else if (up) pinDialog.moveLeft(false);
			else if (down) pinDialog.moveRight(false);
			else if (left) pinDialog.previousCell();
			else if (right) pinDialog.nextCell();
			else if (ok) {
				String pin = pinDialog.getPin();
				if (pin != null) onPinEntered(pin);
			} else return false;
		} else if (top == searchPanel) {
			// The letter keys are consecutive too, so KEYCODE_C gives 'C'. Space gives ' ', and
			// any other key gives 0.
			char letter = keyCode >= KeyEvent.KEYCODE_A && keyCode <= KeyEvent.KEYCODE_Z ? (char) ('A' + keyCode - KeyEvent.KEYCODE_A)
					: digit >= 0 ? (char) ('0' + digit) : keyCode == KeyEvent.KEYCODE_SPACE ? ' ' : 0;
			if (up) searchPanel.navigateUp(false);
			else if (down) searchPanel.navigateDown(false);
			else if (left || (keyCode == KeyEvent.KEYCODE_DEL && !rightToLeft)) searchPanel.updateProgress();
			else if (right || keyCode == KeyEvent.KEYCODE_DEL) searchPanel.resetScroll();
			else if (ok) searchPanel.animateToSelection();
			else if (letter != 0) typeSearch(letter);
			else return false;
		} else if (top == sidePanel) {
			// Up and down browse the EPG's programmes; left and right the logo index's letters.
			if ((up || down) && top == epgPanel) epgPanel.selectOffset(down ? 1 : 2);
			else if (left && top == letterIndex) letterIndex.updateProgress();
			else if (right && top == letterIndex) letterIndex.resetScroll();
			else if (left) focus(channelsWindow);
			else if (ok) assignFromPanel();
			else if (!right) return false;
		} else if (top == channelsWindow) {
			if (isPanelShown() && right) {
				syncSidePanel();
				focus(sidePanel);
			} else if (isPanelShown() && (up || down)) {
				if (up) channelsWindow.selectPrevious();
				else channelsWindow.selectNext();
				syncSidePanel();
			} else if (isPanelShown() && (keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_ESCAPE)) {
				// Leaving the channel window takes its panel along.
				if (!channelsWindow.back()) {
					close(sidePanel);
					close(channelsWindow);
				}
			} else if (keyCode == KeyEvent.KEYCODE_CHANNEL_UP || keyCode == KeyEvent.KEYCODE_PAGE_UP) {
				// This returns false outside the management modes, so CH+ and CH- then switch
				// channels in onKeyDown.
				return moveSelected(true);
			} else if (keyCode == KeyEvent.KEYCODE_CHANNEL_DOWN || keyCode == KeyEvent.KEYCODE_PAGE_DOWN) {
				return moveSelected(false);
			} else {
				return false;
			}
		} else {
			return false;
		}
		return true;
	}

	/**
	 * In the channels (or groups) management mode of the settings, CH+/CH- move the selected
	 * channel (or group folder) one row up or down; the order is stored. False outside them.
	 */
	private boolean moveSelected(boolean up) {
		Track track = channelsWindow.getSelectedTrack();
		if (track == null || !pref(track.flagged ? "pref_key_groups_management_mode" : "pref_key_channels_management_mode")
				|| "table".equals(MainActivity.preferences.getString(VIEW_KEY, "list"))) return false;
		int index = channelsWindow.getSelectedIndex();
		// At either end the key is used up and nothing moves.
		if (up ? index <= 0 : index >= channelsWindow.getItems().size() - 1) return true;
		if (up) channelsWindow.selectPrevious();
		else channelsWindow.selectNext();
		Track other = channelsWindow.getSelectedTrack();
		if (track.flagged) {
			GroupOrder.moveGroup(channels, track.key, other.key);
			GroupOrder.saveGroupOrder();
		} else {
			channels.remove(track);
			// The track is removed first, so indexOf(other) is taken in the shortened list. Up
			// puts the track before its neighbour; down puts it after.
			channels.add(channels.indexOf(other) + (up ? 0 : 1), track);
			ChannelOrder.saveChannelOrder(channels);
		}
		channelsWindow.setChannels(shownChannels());
		channelsWindow.selectTrack(track);
		return true;
	}

	/** Opens the panel of a channelType beside the channel window, with the keys. */
	private void showSidePanel(int type) {
		// Only one panel is shown at a time.
		if (sidePanel != null) close(sidePanel);
		if (type == 2) {
			if (epgList == null) epgList = new ChannelList(this);
			epgList.refreshChannels();
			sidePanel = epgList;
		} else if (type == 3) {
			if (letterIndex == null) letterIndex = new LetterIndexView(this);
			sidePanel = letterIndex;
		} else if (type == 4) {
			if (logoBrowser == null) logoBrowser = new LogoBrowserMenu(this);
			logoBrowser.resetScroll();
			sidePanel = logoBrowser;
		} else if (type == 5) {
			if (groupPicker == null) groupPicker = new GroupPickerMenu(this);
			groupPicker.setGroups(GroupOrder.sortGroups(GroupOrder.collectGroups(channels)));
			sidePanel = groupPicker;
		} else {
			if (epgPanel == null) epgPanel = new EpgInfoMenu(this);
			sidePanel = epgPanel;
		}
		sidePanel.setBounds(0.44f, 0.05f, 0.34f, 0.9f);
		// The panel is filled before it opens, and it then takes the keys.
		syncSidePanel();
		open(sidePanel, 0);
	}

	/** The panel follows the channel selected in the channel window. */
	private void syncSidePanel() {
		Track track = channelsWindow.getSelectedTrack();
		if (sidePanel == epgPanel) {
			// The EPG panel also takes a null track; the other panels need a named channel.
			epgPanel.setEpgState(track);
		} else if (track == null || TextUtils.isEmpty(track.key)) {
			return;
		} else if (sidePanel == epgList) {
			EpgCustom custom = EpgCustomStore.get(track.key);
			// Without a stored choice, the channel's mimeType, or else its name, is used to select
			// the EPG channel.
			epgList.selectChannel(custom != null ? custom : new EpgCustom(track.mimeType != null ? track.mimeType : track.key, null));
		} else if (sidePanel == letterIndex) {
			// region is the logo index name LogoIndex found for the channel.
			String name = track.region != null ? track.region : track.key;
			letterIndex.selectLetter(name.charAt(0), true);
			letterIndex.scrollTo(name);
		} else if (sidePanel == logoBrowser) {
			logoBrowser.selectLogo(track.label);
		} else if (sidePanel == groupPicker) {
			groupPicker.selectByText(track.flagged ? track.key : track.path);
		}
	}

	/** OK in the panel: the EPG channel, logo or group chosen there goes to the selected channel. */
	private void assignFromPanel() {
		Track track = channelsWindow.getSelectedTrack();
		if (sidePanel == groupPicker) {
			assignGroup(null, false);
			return;
		}
		if (track != null && !track.flagged && !TextUtils.isEmpty(track.key)) {
			if (sidePanel == epgList && epgList.getSelectedChannel() != null) {
				EpgCustomStore.put(track.key, epgList.getSelectedChannel());
				EpgCustomStore.saveToFile();
				MainActivity.instance.getUpdater().requestChannelsReload();
			} else if ((sidePanel == letterIndex && letterIndex.animateToSelection() != null)
					|| (sidePanel == logoBrowser && logoBrowser.updateProgress() != null)) {
				boolean local = sidePanel == logoBrowser;
				CustomLogoStore.put(track.key, local ? logoBrowser.updateProgress() : letterIndex.animateToSelection(), local);
				CustomLogoStore.save();
				MainActivity.instance.getUpdater().requestChannelsReload();
			}
		}
		// The keys go back to the channel window after an assignment, also when nothing was
		// assigned.
		focus(channelsWindow);
	}

	/** The search; compact (letter by letter) where no speech recogniser gives suggestions. */
	private void openSearch(boolean compact) {
		if (searchPanel != null) close(searchPanel);
		// Each search starts empty.
		searchText = "";
		searchPanel = new SearchPanel(this, 0.2f, 0.1f, 0.6f, 0.8f, channels, null, panelType(),
				playlists != null && playlists.size() > 1, compact);
		open(searchPanel, 0);
	}

	/** A typed letter: in compact mode the letter of the list, otherwise it extends the query. */
	private void typeSearch(char letter) {
		if (!searchPanel.isCompact()) {
			// The query grows by the letter and is shown as its only suggestion.
			searchText += letter;
			searchPanel.setSuggestions(Collections.singletonList(searchText));
			return;
		}
		ArrayList<BaseItem> letters = searchPanel.getItems();
		// Only while the letter list has the keys (OK in the results plays).
		if (letters == null || searchPanel.getSelectedIndex() < 0) return;
		for (int i = 0; i < letters.size(); i++) {
			if (String.valueOf(letter).equalsIgnoreCase(((ImageTextItem) letters.get(i)).titleText)) {
				searchPanel.setSelectedIndex(i);
				searchPanel.animateToSelection();
				return;
			}
		}
	}

	/** The speech recogniser's results (MainActivity.startVoiceSearch) as the search's suggestions. */
	public void onVoiceSearch(List<String> results) {
		if (results == null || results.isEmpty()) return;
		openSearch(false);
		searchPanel.setSuggestions(results);
	}

	/** Asks for the proxy of a source (CustomsStore). */
	private void askProxy(final String source) {
		if (TextUtils.isEmpty(source)) return;
		CustomsStore.load();
		askText(R.string.text_set_proxy, CustomsStore.getProxy(source), new TextListener() {
			@Override
			public void onText(String proxy) {
				CustomsStore.setProxy(source, proxy);
				CustomsStore.save();
			}
		});
	}

	private static String storedPin() {
		return MainActivity.preferences.getString("pref_key_pin", "");
	}

	private static boolean pinNeeded() {
		// With no stored PIN, no PIN is ever asked. Otherwise a PIN is asked once 5 minutes have
		// passed since the last accepted one, and a pinCheckTime of 0 means it is asked at once.
		return !TextUtils.isEmpty(storedPin()) && System.currentTimeMillis() - pinCheckTime > PIN_HOLD_MS;
	}

	/** A locked channel, or one of a locked group, plays only after the PIN: true when the PIN dialog took over. */
	private boolean askPinToPlay(Track track) {
		if (track == null || !(ChannelCustoms.isLocked(track) || ChannelCustoms.isGroupLocked(track)) || !pinNeeded()) return false;
		askPin(1, track);
		return true;
	}

	/** Locking asks for a PIN first when there is none; unlocking asks for the PIN. */
	private void lockOrAskPin(Track track) {
		if (track == null) return;
		boolean locked = track.flagged ? ChannelCustoms.isGroupLocked(track) : ChannelCustoms.isLocked(track);
		// Locking without a PIN asks for a new one (mode 3). Unlocking within the hold time, or
		// locking with a PIN already set, toggles at once.
		if (!locked && TextUtils.isEmpty(storedPin())) askPin(3, track);
		else if (locked && pinNeeded()) askPin(2, track);
		else toggleLock(track);
	}

	private void toggleLock(Track track) {
		if (track.flagged) ChannelCustoms.setGroupLocked(track, !ChannelCustoms.isGroupLocked(track));
		else ChannelCustoms.setChannelLocked(track, !ChannelCustoms.isLocked(track));
		saveCustoms();
	}

	/** The PIN dialog's modes: 1 play the track, 2 lock or unlock it, 3 set the PIN, then lock it. */
	private void askPin(int mode, Track track) {
		// A dialog that is already open is replaced.
		if (pinDialog != null) close(pinDialog);
		pinDialog = new PinDialog(this, 0.44f, 0.2f, 0.2f, titleHeight + 4 * rowHeight);
		pinDialog.configure(mode, track);
		open(pinDialog, 0);
	}

	/** A wrong PIN is refused. */
	private void onPinEntered(String pin) {
		// The dialog closes first but keeps its mode and track for the steps that follow.
		close(pinDialog);
		if (pinDialog.getMode() == 3) {
			// An empty new PIN ends here, and nothing is locked.
			if (pin.isEmpty()) return;
			// A new PIN takes effect on the next check, as one set in the settings does.
			MainActivity.preferences.edit().putString("pref_key_pin", pin).apply();
			pinCheckTime = 0;
		} else if (pin.equals(storedPin())) {
			// An accepted PIN starts the 5-minute hold.
			pinCheckTime = System.currentTimeMillis();
		} else {
			showMessage(null, MainActivity.appContext.getString(R.string.text_wrong_pin), 0, 3000);
			return;
		}
		// Mode 1 plays the track. Modes 2 and 3 toggle the lock, mode 3 after storing the new PIN.
		if (pinDialog.getMode() == 1) playTrack(pinDialog.getTrack(), false);
		else toggleLock(pinDialog.getTrack());
	}
}
