package com.belrivio.pp;

import android.content.Context;
import android.view.View;

import com.belrivio.pp.custom.Track;

/**
 * Host of every on-screen window (Carousel): the metrics the windows draw with, as fractions of the
 * screen height, and the calls they make back when the viewer acts.
 */
public abstract class OsdView extends View {

	/** Right-to-left (mirrored) layout. */
	public static boolean rightToLeft;
	/** Standard list row height. */
	public static float rowHeight = 0.065f;
	/** Header and title row height. */
	public static float titleHeight = 0.075f;
	/** Margin unit. */
	public static float unit = 0.02f;
	/** Scale of each UI size level, from pref_key_font_size. */
	public static float[] sizeTable = {0.8f, 0.9f, 1.0f, 1.15f, 1.3f};
	/**
	 * An index into sizeTable, from 0 to 4. The default 2 is scale 1.0.
	 */
	public static int sizeIndex = 2;
	public static boolean use24HourClock = true;
	/** Decode images fully, then scale, instead of subsampling by powers of two. */
	public static boolean exactImageScaling;

	public OsdView(Context context) {
		super(context);
	}

	/** A window changed (an item was selected): draw again. */
	public void update(int reason) {
		// The reason is not read here; any change redraws the whole view.
		invalidate();
	}

	// What the windows ask of their host when the viewer acts.
	public abstract void notifyItemClicked();
	public abstract void cancelHideTimer();
	public abstract void onOkKey();
	public abstract void openSourceMenu();
	public abstract void openOptionsMenu();
	public abstract void openUpdateMenu(boolean quiet);
	public abstract void exitPlayer(boolean confirmed);
	public abstract void openSettings(boolean fromStart, boolean toPlaylists);
	public abstract void channelUp(boolean fromRemote, int step);
	public abstract void channelDown(boolean fromRemote, int step);
	public abstract void muteAudio(int source, boolean show);
	public abstract void volumeUp(int source, boolean show);
	public abstract void volumeDown(int source);
	public abstract void openMenu();
	public abstract void goHome(boolean all);
	public abstract void navigateBack();
	public abstract void assignGroup(String group, boolean isNew);
	public abstract void onSwipeForward(boolean animate, int count);
	public abstract void onSwipeBack(boolean animate, int count);
	public abstract void setOsdVisible(boolean visible);
	public abstract void showPanel(boolean animate, int count);
	public abstract void setPanel(boolean animate, int count);
	public abstract void showPanel(int index);
	public abstract void showPanel(int index, boolean animate);
	public abstract void setPanelVisible(int index, boolean visible);
	public abstract void setMenuActive(boolean active);
	public abstract void setPanelsVisible(boolean visible);
	public abstract void setLayer(int layer);
	public abstract void setLayer(int layer, boolean animate);
	public abstract void moveLayer(int layer, boolean animate);
	public abstract void setLocked(boolean locked);
	public abstract void setAutoHide(boolean autoHide);
	public abstract void onStopKey();
	public abstract void onPlayKey();
	public abstract void playTrack(Track track, boolean fromSearch);

	/** Pixels a pointer may move before a touch counts as a drag. */
	public static float getDragThreshold() {
		// This is 8 density-independent pixels, so density 2.0 gives 16 pixels. It reads
		// MainActivity.appContext, so it works only after MainActivity.onCreate.
		return 8 * MainActivity.appContext.getResources().getDisplayMetrics().density;
	}
}
