package com.belrivio.pp;

import android.content.Context;
import android.graphics.Canvas;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.belrivio.pp.carousel.Carousel;
import com.belrivio.pp.custom.ChannelCustoms;
import com.belrivio.pp.custom.PlaylistSource;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.infobar.ClockInfoBar;
import com.belrivio.pp.infobar.TimeInfoBarWithIcons;
import com.belrivio.pp.infobar.TimeInfoBarWithLayout;
import com.belrivio.pp.osd.ChannelsWindow;
import com.belrivio.pp.osd.ConfirmMenu;
import com.belrivio.pp.osd.GroupPickerMenu;
import com.belrivio.pp.osd.MessageDialog;
import com.belrivio.pp.osd.OsdInfoBar;
import com.belrivio.pp.osd.PlaybackControls;
import com.belrivio.pp.osd.ProgressBar;
import com.belrivio.pp.osd.RemoteControlPanel;
import com.belrivio.pp.player.PlaybackController;
import com.belrivio.pp.player.PlayerEventListener;

import java.util.ArrayList;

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

	private final ProgressBar splash = new ProgressBar(0f, 0f, 1f, 1f, false);
	private MessageDialog messageDialog;
	private ArrayList<Track> channels = new ArrayList<>();
	private ArrayList<Track> channelsVOD = new ArrayList<>();
	private ArrayList<PlaylistSource> playlists;
	private boolean settingsVisible;
	private boolean updateFinished;

	private final PlaybackController player;
	private OsdInfoBar infoBar;
	private final ChannelsWindow channelsWindow;
	private final PlaybackControls controls;
	private final RemoteControlPanel remotePanel;
	private ConfirmMenu exitMenu;
	/** Open windows, the top one last; keys go to the top one. */
	private final ArrayList<Carousel> windows = new ArrayList<>();
	private boolean autoHide = true;

	public PlayerView(Context context, PlaybackController player) {
		super(context);
		this.player = player;
		splash.setTiming(1000, 1000, 500);
		setFocusable(true);
		setFocusableInTouchMode(true);
		infoBar = createInfoBar();
		channelsWindow = new ChannelsWindow(this);
		channelsWindow.setBounds(0.02f, 0.05f, 0.4f, 0.9f);
		controls = new PlaybackControls(this, player, 0.3f, 0.8f, 0.4f, 0.12f, ThemeManager.rolloverBg);
		controls.setupButtons(null, 0.01f);
		remotePanel = context.getPackageManager().hasSystemFeature("android.hardware.touchscreen")
				&& !MainActivity.preferences.getBoolean("pref_key_remote_control_hidden", false) ? new RemoteControlPanel(this) : null;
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
		// allowed marks the bar as giving way to an ad: the ad stand-in shows none.
		bar.setAllowed(false);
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
		this.channels = channels == null ? new ArrayList<Track>() : channels;
		if (playlists != null) {
			this.playlists = playlists;
		}
		channelsWindow.setChannels(this.channels);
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
		infoBar = createInfoBar();
		infoBar.setEvent(currentTrack());
		channelsWindow.setItemSize(rowHeight);
		channelsWindow.refresh();
		invalidate();
	}

	public void showMessage(String title, String message, int type, int durationMs) {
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
		MainActivity.instance.onUpdaterReleased();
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

	/** The first channel list is in: play the last channel if the viewer asked for it. */
	public void onUpdateFinished() {
		updateFinished = true;
		String last = MainActivity.preferences.getString("pref_key_last_channel", null);
		if (last != null && MainActivity.preferences.getBoolean("pref_key_play_last_channel_at_startup", false)) {
			for (Track track : channels) {
				if (last.equals(track.key + "," + track.title)) {
					playTrack(track, false);
					return;
				}
			}
		}
	}

	// The player's events (gaps: 0 stopped ... 11 play the pending channel).
	@Override
	public void onPlayerEvent(int type, Object extra) {
		Log.d("PlayerView", "player event " + type + (extra == null ? "" : " " + extra));
		if (type == 11 && extra instanceof Track) {
			player.queueItem((Track) extra);
		}
		invalidate();
	}

	public void playTrack(Track track, boolean fromSearch) {
		player.openItem(track);
		infoBar.setEvent(track);
		infoBar.setTimeout(OsdInfoBar.getTimeoutMs());
		setOsdVisible(false);
	}

	private Track currentTrack() {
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
		int index = channels.indexOf(currentTrack());
		playTrack(channels.get(((index < 0 ? 0 : index + delta) + channels.size()) % channels.size()), false);
	}

	public void muteAudio(int source, boolean show) {
		player.setMuted(!player.isMuted());
		invalidate();
	}

	public void volumeUp(int source, boolean show) {
		player.volumeUp();
		invalidate();
	}

	public void volumeDown(int source) {
		player.volumeDown();
		invalidate();
	}

	/** Play/pause. */
	public void onOkKey() {
		if (player.isRunning()) player.stop();
		else if (currentTrack() != null) player.openItem(currentTrack());
	}

	public void cancelHideTimer() {
		for (Carousel window : windows) {
			if (autoHide && window != channelsWindow) window.setDuration(OsdInfoBar.getTimeoutMs());
		}
	}

	private void open(Carousel window, int timeout) {
		windows.remove(window);
		windows.add(window);
		window.setDuration(autoHide ? timeout : 0);
		invalidate();
	}

	private void close(Carousel window) {
		windows.remove(window);
		window.setDuration(-1);
		invalidate();
	}

	/** The menu button: the playback controls. */
	public void openMenu() {
		open(controls, OsdInfoBar.getTimeoutMs());
	}

	public void openChannels() {
		open(channelsWindow, 0);
	}

	public void openSourceMenu() {
		openChannels();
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
		exitMenu = new ConfirmMenu(this, 0.35f, 0.4f, 0.3f, 0.2f, MainActivity.appContext.getString(com.alexplay.appax.R.string.text_turn_off) + "?", null, 1, 2);
		open(exitMenu, 0);
	}

	/** The power button of the on-screen remote. */
	public void handleBack() {
		exitPlayer(false);
	}

	/** The back button (of the remote control or the on-screen remote): closes the top window, or asks to exit. */
	public void toggleMuteOrVolume() {
		if (windows.isEmpty()) {
			exitPlayer(false);
		} else {
			Carousel top = windows.get(windows.size() - 1);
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
		if (windows.size() > 1) windows.add(0, windows.remove(windows.size() - 1));
		invalidate();
	}

	/** Previous panel. */
	public void onPlayKey() {
		toggleMuteOrVolume();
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

	public void showPanel(int index) {
		setLayer(index);
	}

	public void showPanel(int index, boolean animate) {
		onStopKey();
	}

	public void setPanelVisible(int index, boolean visible) {
		onPlayKey();
	}

	/** Keeps the windows up to the given layer (0 = the bottom one). */
	public void setLayer(int layer) {
		while (windows.size() > layer + 1) close(windows.get(windows.size() - 1));
	}

	public void setLayer(int layer, boolean animate) {
		onStopKey();
	}

	public void moveLayer(int layer, boolean animate) {
		onPlayKey();
	}

	public void setMenuActive(boolean active) {
		setAutoHide(!active);
	}

	public void setLocked(boolean locked) {
		setAutoHide(!locked);
	}

	public void setAutoHide(boolean autoHide) {
		this.autoHide = autoHide;
		cancelHideTimer();
	}

	/** A window item was clicked with a second pointer: the same as OK. */
	public void notifyItemClicked() {
		onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
	}

	/** Moves the selected channel to a group: the given one, or the selected group when null. */
	public void assignGroup(String group, boolean isNew) {
		Track track = channelsWindow.getSelectedTrack();
		Carousel top = windows.isEmpty() ? null : windows.get(windows.size() - 1);
		if (group == null && top instanceof GroupPickerMenu) {
			group = ((GroupPickerMenu) top).getSelectedGroup();
			close(top);
		}
		if (track == null || group == null) return;
		ChannelCustoms.setChannelGroupTitle(track, group);
		ChannelCustoms.save();
		MainActivity.instance.getUpdater().requestChannelsReload();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Carousel top = windows.isEmpty() ? null : windows.get(windows.size() - 1);
		boolean leftRightVolume = MainActivity.preferences.getBoolean("pref_key_change_volume_by_left_right_keys", false);
		switch (keyCode) {
			case KeyEvent.KEYCODE_DPAD_CENTER:
			case KeyEvent.KEYCODE_ENTER:
				if (top == exitMenu && exitMenu != null) {
					if (exitMenu.getResult() == 1) exitPlayer(true);
					else close(exitMenu);
				} else if (top == channelsWindow) {
					channelsWindow.openSelected();
				} else if (top == controls) {
					controls.notifySelection();
					controls.pressSelected();
				} else {
					openChannels();
				}
				break;
			case KeyEvent.KEYCODE_DPAD_UP:
				if (top != null) top.selectPrevious();
				else channelUp(false, 1);
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				if (top != null) top.selectNext();
				else channelDown(false, 1);
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				boolean right = keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
				if (top == controls || top == exitMenu) {
					if (right) top.selectNext();
					else top.selectPrevious();
				} else if (top == channelsWindow) {
					if (right) channelsWindow.openSelected();
					else toggleMuteOrVolume();
				} else if (leftRightVolume) {
					if (right) volumeUp(0, true);
					else volumeDown(0);
				} else {
					infoBar.toggle();
				}
				break;
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_ESCAPE:
				toggleMuteOrVolume();
				break;
			case KeyEvent.KEYCODE_MENU:
				openMenu();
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
				return super.onKeyDown(keyCode, event);
		}
		cancelHideTimer();
		invalidate();
		return true;
	}

	/** Touch feeds PointerState; the windows read it while they draw. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		PointerState.setEnabled(true);
		PointerState.setRawPoint(event.getX(), event.getY());
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				PointerState.setPoint(event.getX(), event.getY());
				PointerState.setSize(0);
				PointerState.setWidth(0);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
				PointerState.setSecondPoint(event.getX(1), event.getY(1));
				break;
			case MotionEvent.ACTION_MOVE:
				PointerState.setSize(Math.abs(event.getY() - PointerState.getY()));
				PointerState.setWidth(Math.abs(event.getX() - PointerState.getX()));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (windows.isEmpty() && remotePanel == null) openChannels();
				break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		boolean animating = false;
		if (!splash.isDone()) {
			splash.drawPlain(canvas);
			animating = true;
		}
		infoBar.draw(canvas);
		for (Carousel window : new ArrayList<>(windows)) {
			if (window == controls) controls.drawMenu(canvas, infoBar);
			else window.draw(canvas);
			if (!window.isActive()) windows.remove(window);
			animating = true;
		}
		if (remotePanel != null) {
			remotePanel.draw(canvas);
		}
		if (messageDialog != null && messageDialog.isActive()) {
			messageDialog.draw(canvas);
			animating = true;
		}
		if (animating) {
			postInvalidateOnAnimation();
		}
	}
}
