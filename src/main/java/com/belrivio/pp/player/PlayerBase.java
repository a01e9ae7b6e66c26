/*
 * Abstract base for a media player back end. It holds the state that concrete players share
 * (current and pending track, URLs, track name lists, selected audio and subtitle, display
 * indexes, running and switching flags) and leaves decoding, seeking, surface and track control to
 * subclasses. Track changes pass through switchChannel, which saves playback stats and the last
 * channel to preferences, handles a pending channel, may retry with another decoder, and then
 * notifies the listener with the event code. A switch counts as in progress only for 3000 ms after
 * switchStartTime, and cached position lookups return nothing during that window. Helpers read
 * preferences to pick buffer type and list indexes, rewrite multicast URLs to a udpxy proxy, and
 * choose a display mode whose refresh rate fits the content.
 */
package com.belrivio.pp.player;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.Window;
import android.view.WindowManager;

import com.alexplay.appax.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.custom.Track;

import java.util.ArrayList;
import java.util.Collections;

abstract class PlayerBase {
    private static final String TAG = "e";

    protected PlaybackController source = null;
    /**
     * Start of the current switch in epoch milliseconds; isSwitching measures its 3000 ms window
     * from here.
     */
    protected long switchStartTime = 0;
    protected SurfaceView surfaceView = null;
    protected SurfaceHolder surfaceHolder = null;
    protected PlayerEventListener listener = null;
    protected boolean switching = false;
    protected boolean running = false;
    protected boolean prepared = false;
    protected boolean released = false;
    protected ArrayList<String> audioNames = new ArrayList<>();
    protected ArrayList<Integer> audioIds = new ArrayList<>();
    protected ArrayList<String> subtitleNames = new ArrayList<>();
    protected int selectedAudio = -1;
    private int audioDelay = 0;
    protected ArrayList<String> videoNames = new ArrayList<>();
    protected ArrayList<Integer> videoIds = new ArrayList<>();
    protected int subtitleIndex = -1;
    protected Track channel = null;
    /**
     * Track waiting to be played; playPending plays a track only if it matches this one, and
     * switchChannel either hands it to the listener or drops it.
     */
    protected Track pendingChannel = null;
    protected boolean channelPending = false;
    /**
     * Time in epoch milliseconds compared against in switchChannel; a pending channel is forwarded
     * only when more than 3000 ms have passed since it.
     */
    protected long switchTime = 0;
    protected String primaryUrl = null;
    protected String secondaryUrl = null;
    protected String lastUrl = null;
    protected int errorCount = 0;
    /**
     * A value of 1 makes saveChannelStats resolve the URL from the current channel instead of
     * using secondaryUrl.
     */
    protected int sourceType = -1;
    protected int videoWidth = 0;
    protected int videoHeight = 0;
    protected int aspectRatioIndex = 0;
    protected int scaleIndex = 0;
    protected int rateIndex = 0;

    public PlayerBase(PlaybackController playbackController) {
        source = playbackController;
    }


    public abstract boolean isSeekable();

    public abstract Bitmap captureFrame();

    /**
     * Clamps the requested delay to the range -10 to 10 before storing it, so 15 becomes 10 and
     * -12 becomes -10; the clamped value is returned.
     */
    int setAudioDelay(int newDelay) {
        newDelay = Math.min(newDelay, 10);
        newDelay = Math.max(newDelay, -10);
        audioDelay = newDelay;
        return audioDelay;
    }

    /**
     * An index of 0 means no choice yet, so the stored preference is matched case-insensitively
     * against valueList from position 1 on (entry 0 is never matched). Any positive result is then
     * shifted down by one: a preference equal to valueList[2] gives 1, a passed-in index of 3
     * gives 2, and no preference or no match leaves 0.
     */
    protected int loadIndexFromPrefs(int index, String[] valueList, String prefKey) {
        if (index == 0) {
            String value = MainActivity.preferences.getString(prefKey, null);
            if (value != null) {
                for (int i = 1; i < valueList.length; i++) {
                    if (value.equalsIgnoreCase(valueList[i])) {
                        index = i;
                        break;
                    }
                }
            }
        }
        if (index > 0) {
            index--;
        }
        return index;
    }

    public long getCacheTime(String url) {
        // Returns -1 while a switch is within its 3000 ms window, so stale cache data is not used
        // mid-switch.
        if (isSwitching()) return -1;
        return PlayedUrlCache.getPosition(url);
    }

    /**
     * Returns a zero-based buffer type from a one-based preference. With max 3, "2" gives 1; "7"
     * or a non-numeric value (which leaves i at 0) falls back to 1 and gives 0.
     */
    public static int readBufferType(int max) {
        int i = 0;
        try {
            String value = MainActivity.preferences.getString("pref_key_buffer_type", MainActivity.appContext.getString(R.string.array_buffer_type_value_1));
            i = Integer.parseInt(value);
        } catch (NumberFormatException ignored) {
        }
        if (i < 1 || i > max) {
            i = 1;
        }
        return i - 1;
    }

    /**
     * Stores resume position, display indexes, audio and subtitle choices and a watch count for
     * the current URL in PlayedUrlCache and saves it. Any exception is logged and swallowed, so a
     * failed save never stops the switch that called it.
     */
    private void saveChannelStats(int type) {
        try {
            String url = sourceType == 1 ? PlaybackController.resolveUrl(channel) : secondaryUrl;
            if (TextUtils.isEmpty(url)) return;

            long total = getDuration();
            long progress = getPosition();
            float percent;
            // A zero duration gives 0 percent, and event type 5 counts as fully watched.
            if (total == 0) {
                percent = 0f;
            } else if (type == 5) {
                percent = 1f;
            } else {
                percent = (float) progress / (float) total;
            }

            PlayedUrlCache.PlaybackEntry info = PlayedUrlCache.findEntry(url);
            if (info == null) info = new PlayedUrlCache.PlaybackEntry();
            // Progress of 2% or less stores -1 for both values; for example 1000 ms of a 60000 ms
            // item is about 1.7% and stores -1.
            info.position = percent > 0.02f ? progress : -1;
            info.progress = percent > 0.02f ? percent : -1f;
            // Index 0 of each display setting stores null; other indexes are stored as the
            // matching entry of the array named on each line.
            info.deintMode = aspectRatioIndex == 0 ? null : PlaybackController.ONOFF_MODES[aspectRatioIndex];
            info.aspectRatio = scaleIndex == 0 ? null : PlaybackController.ASPECT_RATIOS[scaleIndex];
            info.zoom = rateIndex == 0 ? null : PlaybackController.SCALE_MODES[rateIndex];
            info.audioTrack = selectedAudio;
            info.audioShift = audioDelay;
            info.subtitles = subtitleIndex;
            // Incremented on every save, including updates to an existing entry.
            info.watchedCount++;
            // For archive playback, the resume point is the archive start plus the position
            // played so far.
            if (sourceType == 1 && channel.startOffset != 0) {
                info.archiveStart = channel.startOffset + getPosition();
                info.archiveStop = channel.endOffset;
            } else {
                info.archiveStart = 0;
                info.archiveStop = 0;
            }
            info.lastModified = System.currentTimeMillis();
            PlayedUrlCache.putEntry(url, info);
            PlayedUrlCache.save();
        } catch (Exception ex) {
            Log.e(TAG, "Exception", ex);
        }
    }

    public abstract void seekToPercent(float percent, boolean absolute);

    public void resize(int scaleIndex, int rateIndex) {
        int sw, sh, cw, ch;
        // Multi-window sends event 9 and then falls through to the full-surface viewport;
        // picture-in-picture sends event 9 and uses the crop rectangle instead, with cropX and
        // cropY as the viewport origin.
        if (source.isMultiWindow()) {
            notifyListener(9, null);
        } else if (source.isPictureInPicture()) {
            notifyListener(9, null);
            cw = source.cropWidth;
            ch = source.cropHeight;
            sw = source.cropX;
            sh = source.cropY;
            applyViewport(scaleIndex, rateIndex, cw, ch, sw, sh);
            return;
        }
        // multi-window and normal mode use the full surface
        cw = source.surfaceWidth;
        ch = source.surfaceHeight;
        sw = 0;
        sh = 0;
        applyViewport(scaleIndex, rateIndex, cw, ch, sw, sh);
    }

    protected abstract void applyViewport(int scaleIndex, int rateIndex, int cw, int ch, int x, int y);

    /**
     * Events are dropped silently when no listener is set.
     */
    protected void notifyListener(int action, Object data) {
        if (listener == null) return;
        listener.onPlayerEvent(action, data);
    }

    public abstract void setSurfaceView(SurfaceView surfaceView);

    public void setListener(PlayerEventListener listener) {
        this.listener = listener;
    }

    public abstract void play(String uri1, String uri2, int type, int bufferType);

    protected abstract void setSilent(boolean silent);

    public boolean isSwitching() {
        // The flag alone is not enough: a switch that has not finished within 3000 ms stops
        // counting as switching even while the flag stays true.
        return switching && (System.currentTimeMillis() - switchStartTime) < 3000L;
    }

    /**
     * Set only for the duration of replay, turning switchChannel into a short path that reports
     * "PRE_REPLAY".
     */
    private boolean preReplay = false;

    protected boolean switchChannel(int eventType, boolean force, boolean quiet) {
        // Nothing happens unless the player is running; without force, a switch already in its
        // window also blocks a new one.
        if (!running) return false;
        if (!force && isSwitching()) return false;

        // Replay skips stats saving, pending-channel and decoder handling and reports the event
        // with "PRE_REPLAY" as data.
        if (preReplay) {
            channelPending = false;
            setSilent(quiet);
            this.notifyListener(eventType, "PRE_REPLAY");
            return true;
        }

        // Event 10 remembers the channel title, or the primary URL when no channel is set.
        if (eventType == 10) {
            lastUrl = channel != null ? channel.title : primaryUrl;
        }

        // Stats and the last channel (stored as "key,title") are saved only for events 0 and 5 and
        // only when no switch is flagged.
        if (!switching && (eventType == 0 || eventType == 5)) {
            saveChannelStats(eventType);
            if (channel != null) {
                SharedPreferences.Editor pf = MainActivity.preferences.edit();
                pf.putString("pref_key_last_channel", channel.key + "," + channel.title);
                pf.apply();
            }
        }
        channelPending = false;
        setSilent(quiet);
        if (pendingChannel != null) {
            // For events 5 and 10 after more than 3000 ms since switchTime, the pending channel is
            // sent as event 11 and the original event is not reported; in every other case the
            // pending channel is discarded.
            if ((eventType == 5 || eventType == 10)
                    && (System.currentTimeMillis() - switchTime) > 3000L) {
                notifyListener(11, pendingChannel);
                return true;
            } else {
                pendingChannel = null;
            }
        }
        // On event 10 with DecoderSelector active, the current choice is marked failed; if
        // candidates remain they are applied to the controller and the event is not reported,
        // otherwise the selector is reset and the event goes to the listener.
        if (eventType == 10 && DecoderSelector.isActive()) {
            DecoderSelector.markFailed();
            if (DecoderSelector.hasRemaining(false)) {
                DecoderSelector.applyTo(source);
                return true;
            } else {
                DecoderSelector.reset();
            }
        }
        notifyListener(eventType, null);
        return true;
    }

    /**
     * Returns null during a switch window; otherwise the archive data cached for the channel's
     * resolved URL.
     */
    public long[] getPositions(Track channel) {
        if (isSwitching()) return null;
        String url = PlaybackController.resolveUrl(channel);
        return PlayedUrlCache.getArchive(url);
    }

    protected abstract void setPlaybackRate(float value, boolean fast);

    public abstract void selectAudioTrack(int index);

    public abstract void playChannel(Track channel);

    public boolean replay() {
        preReplay = true;
        // Force is false here, so replay returns false when not running or while a switch is in
        // its window; preReplay is cleared again after the call.
        boolean result = switchChannel(0, false, false);
        preReplay = false;
        return result;
    }

    public boolean restart(boolean silent) {
        // The silent argument is passed as force, so true bypasses the switch window; quiet is
        // always false.
        pendingChannel = null;
        return switchChannel(0, silent, false);
    }

    public abstract void stop();

    public abstract void setZoom(int index);

    public void playPending(Track pending) {
        if (pending == null) return;
        // Only a track matching pendingChannel via isSameAs is played; any other is ignored.
        if (!pending.isSameAs(pendingChannel)) return;
        // Set before playChannel runs; switchChannel clears it again.
        channelPending = true;
        playChannel(pending);
    }

    public abstract void setPaused(boolean value);

    @TargetApi(Build.VERSION_CODES.M)
    protected boolean setRefreshRate(float targetRate, boolean apply) {
        // Requires Android M or later and a positive rate; otherwise nothing changes and false is
        // returned.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || targetRate <= 0) return false;
        WindowManager wm = MainActivity.instance.getWindowManager();
        Display display = wm.getDefaultDisplay();
        // 25 and 30 fps content is matched against a doubled refresh rate
        if ((targetRate > 24.8 && targetRate < 25.2) || (targetRate > 29.7 && targetRate < 30.2)) {
            targetRate *= 2.0F;
        }
        ArrayList<Float> rates = new ArrayList<>();
        ArrayList<Display.Mode> modes = new ArrayList<>();
        Display.Mode currentMode = display.getMode();
        for (Display.Mode mode : display.getSupportedModes()) {
            // A mode qualifies when its rounded rate equals the rounded target and its physical
            // size equals the current mode's.
            boolean matchRate = Math.round(mode.getRefreshRate()) == Math.round(targetRate);
            boolean matchSize = (mode.getPhysicalWidth() == currentMode.getPhysicalWidth()) && (mode.getPhysicalHeight() == currentMode.getPhysicalHeight());
            if (matchRate && matchSize) {
                modes.add(mode);
                rates.add(Math.abs(mode.getRefreshRate() - targetRate));
            }
        }
        Window window = MainActivity.instance.getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        // With no qualifying mode, the preference is reset to 0 if one is set; true means a change
        // was needed, even when apply is false and nothing is written.
        if (modes.isEmpty()) {
            if (params.preferredDisplayModeId == 0) return false;
            if (apply) {
                params.preferredDisplayModeId = 0;
                MainActivity.instance.getWindow().setAttributes(params);
            }
            return true;
        }

        // The closest rate wins: for a 23.976 target, modes at 24.0 and 23.976 both round to 24,
        // with gaps of 0.024 and 0, so 23.976 is chosen. False means that mode is already
        // preferred.
        Float minValue = Collections.min(rates);
        int index = rates.indexOf(minValue);
        int id = modes.get(index).getModeId();
        if (params.preferredDisplayModeId == id) return false;
        if (apply) {
            params.preferredDisplayModeId = modes.get(index).getModeId();
            MainActivity.instance.getWindow().setAttributes(params);
        }
        return true;
    }

    /**
     * Rewrites multicast URLs to go through the configured udpxy server; without a server, or for
     * any other scheme, the title is returned unchanged.
     */
    protected String getUdpxyUrl(Track channel) {
        if (channel == null) return null;
        String url = channel.title;
        if (url == null) return null;
        String server = MainActivity.preferences.getString("pref_key_udpxy_server", null);
        if (server == null || server.length() == 0) return url;
        if (url == null) return url;
        String trimmed = url.trim();
        if (trimmed.length() < 8) return url;
        if (trimmed.toLowerCase().indexOf("udp://@") != 0 && trimmed.toLowerCase().indexOf("rtp://@") != 0)
            return url;
        return "http://" + server + "/udp/" + trimmed.substring(7);
    }

    public abstract void setBufferType(int i);

    public boolean isRunning() {
        return this.running;
    }

    public boolean isPrepared() {
        return prepared;
    }

    public abstract long getDuration();

    public abstract long getPosition();

    public abstract boolean hasDuration();

    public abstract float getSpeed();

    public int getVideoWidth() {
        // Size reads as 0 whenever the player is not running.
        if (!running) return 0;
        return videoWidth;
    }

    public int getVideoHeight() {
        if (!running) return 0;
        return videoHeight;
    }

    protected abstract String getTitle();

    public abstract int getSelectedAudioTrack();

    public int getAudioDelay() {
        return audioDelay;
    }

    /**
     * Returns the live list, so callers see later changes made by the player.
     */
    public ArrayList<String> getAudioNames() {
        return audioNames;
    }

    public ArrayList<String> getSubtitleNames() {
        return subtitleNames;
    }

    public ArrayList<String> getVideoNames() {
        return videoNames;
    }

    public int getSubtitleIndex() {
        return subtitleIndex;
    }

    public int getSourceType() {
        return sourceType;
    }

    public Track getChannel() {
        return channel;
    }

    public String[] getUrls() {
        // Builds a new two-element array on each call, primary URL first.
        return new String[]{primaryUrl, secondaryUrl};
    }

    public int getAspectRatioIndex() {
        return aspectRatioIndex;
    }

    public void reapplySize() {
        // Uses the raw switching flag, so resizing is skipped for as long as the flag is set, even
        // after the 3000 ms window.
        if (running && !switching) {
            resize(scaleIndex, rateIndex);
        }
    }

    public int getScaleIndex() {
        return scaleIndex;
    }

    public abstract Rational getAspectRatio();

    public int getRateIndex() {
        return rateIndex;
    }

}
