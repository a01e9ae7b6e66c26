/*
 * Plays streams through Android's MediaPlayer for a PlaybackController and turns its callbacks
 * into numbered listener events. play and playChannel record the source, build optional request
 * headers and start asynchronous preparation. onPrepared then collects audio and subtitle tracks,
 * restores settings cached for the URL, sizes the surface, starts playback and seeks to any start
 * position. setSilent either resets the existing player or releases it and builds a new one with
 * every listener attached, and it clears the playback state inherited from PlayerBase.
 * applyViewport sizes the surface from the video size, preferred aspect ratio and scale mode, and
 * writes crop values to /sys/class/video/crop where that file exists. Many player failures are
 * routed into switchChannel with code 10.
 */
package com.belrivio.pp.player;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.h.video.SubtitleSpanParser;
import com.belrivio.pp.util.CenterLayout;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

@SuppressWarnings("all")
public class NativePlayer extends PlayerBase implements MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
    MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

    public NativePlayer(PlaybackController source) {
        super(source);
    }

    //region Variables

    private static final String TAG = "h";

    /**
     * The single MediaPlayer instance. It is null until setSilent creates it, and null again after
     * stop releases it.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Set by MEDIA_INFO_BUFFERING_START and cleared once the next buffering-end or rendering-start
     * info is handled. applyViewport postpones reading the frame aspect ratio while it is set, and
     * setSilent clears it.
     */
    private boolean buffering = false;

    /**
     * Width to height of the last laid-out surface. applyViewport sets it on Lollipop and later,
     * and getAspectRatio hands it out.
     */
    private Rational aspectRatio = null;

    /**
     * Wall-clock time of the last onPrepared. It anchors the 5-second wait in applyViewport and
     * tells which scheduled retries still belong to the current stream.
     */
    private long preparedTime = 0;
    /**
     * Wall-clock time of the last rendering-start info. The frame aspect ratio may be read once
     * rendering has run 2 seconds past this point.
     */
    private long renderStartTime = 0;
    /**
     * Nonzero only while onPrepared or a scheduled retry is calling resize. applyViewport
     * schedules another retry only when it is set, and ignores the frame ratio if this time is
     * older than preparedTime.
     */
    private long sizeCheckTime = 0;

    /**
     * Created on the first non-empty timed text and reused for later cues.
     */
    private SubtitleSpanParser subtitleParser = null;

    //endregion

    //region Initializers

    private boolean initPlayer() {
        // A source change already in progress refuses a new one, so play and playChannel return
        // without touching the player.
        if (isSwitching())
            return false;

        // setSilent(true) always takes the release-and-recreate path, so this builds the first
        // MediaPlayer when none exists yet.
        if (mediaPlayer == null)
            setSilent(true);

        switchChannel(0, false, false);
        return true;
    }

    private boolean startPreparing() {
        // Fit scaling is set before preparing; applyViewport later switches to the cropping mode
        // when it fills an area without a known size.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            }
            catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }

        try {
            // Preparation completes asynchronously in onPrepared. A call in the wrong player
            // state, or any other failure, goes to switchChannel and returns false.
            mediaPlayer.prepareAsync();
            return true;
        }
        catch (IllegalStateException e) {
            switchChannel(10, true, true); return false;
        }
        catch (Exception e) {
            switchChannel(10, true, true); return false;
        }
    }

    /**
     * Returns null when neither header applies, which makes callers use the plain
     * setDataSource(url) overload instead of the Context, Uri and headers one.
     */
    private Map<String, String> buildHeaders() {
        // The channel's subtitle field supplies the user agent; the stored preference is consulted
        // only when that field is null.
        String userAgent = channel == null ? null : channel.subtitle;
        if (userAgent == null)
            userAgent = MainActivity.preferences.getString("pref_key_user_agent", null);

        Map<String, String> headers = null;

        if (!TextUtils.isEmpty(userAgent)) {
            headers = new HashMap<>();
            headers.put("user-agent", userAgent);
        }

        // The channel's description, when present, is sent as x-forwarded-for, creating the map if
        // no user agent was added.
        if (channel != null && channel.description != null) {
            if (headers == null)
                headers = new HashMap<>();
            headers.put("x-forwarded-for", channel.description);
        }

        return headers;
    }

    //endregion

    //region Private methods

    private boolean fetchVideoSize() {
        // A size already known from onVideoSizeChanged or an earlier fetch is kept, so the player
        // is queried only while width or height is still zero.
        if (getVideoWidth() > 0 && getVideoHeight() > 0)
            return true;
        if (mediaPlayer == null)
            return false;

        try {
            videoWidth = mediaPlayer.getVideoWidth();
            videoHeight = mediaPlayer.getVideoHeight();

            Log.i(TAG, "Fetched video size " + videoWidth + " x " + videoHeight);

            // A player that has not decoded a frame yet may report 0, which counts as an unknown
            // size.
            return videoWidth > 0 && videoHeight > 0;
        }
        catch (Exception e) {
            Log.e(TAG, "Exception", e);
            // Zeroing both fields keeps the size marked as unknown after a failed query.
            videoWidth = 0;
            videoHeight = 0;

            return false;
        }
    }

    /**
     * Runs resize again on the main thread 3 seconds later, so the frame aspect ratio can be read
     * once applyViewport allows it.
     */
    private void scheduleRetry() {
        // The scheduling time becomes sizeCheckTime during the retry. If another stream was
        // prepared in between, preparedTime is later, so applyViewport neither reads the ratio nor
        // schedules again.
        final long started = System.currentTimeMillis();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skipped when playback has stopped or a new source is loading.
                if (NativePlayer.this.running && !NativePlayer.this.switching) {
                    sizeCheckTime = started; resize(scaleIndex, rateIndex); sizeCheckTime = 0;
                }
            }
        }, 3000);
    }

    /**
     * Checked on every call. The crop file's presence gates both the frame-ratio read and every
     * crop write.
     */
    private boolean isCropSupported() {
        return new File("/sys/class/video/crop").isFile();
    }

    /**
     * Returns a ratio in (0, 1], or 0 when the file is missing, unreadable or not in 0x hex form.
     */
    private float readFrameAspectRatio() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/sys/class/video/frame_aspect_ratio"));

            String line = reader.readLine();
            if (line != null && line.contains("0x")) {
                float ratio = Integer.parseInt(line.replace("0x", ""), 16);
                if (ratio <= 0)
                    return 0;

                // Values below 256 are divided by 256 and larger ones divide 256, so the result
                // never exceeds 1: 0x80 gives 0.5, 0x100 gives 1 and 0x200 gives 0.5.
                // applyViewport divides the video height by it.
                return ratio < 256 ? ratio / 256 : 256 / ratio;
            }

            return 0;
        }
        catch (Exception e) {
            Log.e(TAG, "Exception", e);
            return 0;
        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                }
                catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Writes the same top value into the first and third fields of the crop file; for example, 108
     * becomes "108 0 108 0". A 0 is written when a new player is set up, on stop, and when
     * applyViewport needs no crop.
     */
    private void saveChannelStats(int top) {
        PrintWriter writer = null;
        try {
            writer = new PrintWriter("/sys/class/video/crop");
            writer.print(top + " 0 " + top + " 0");
        }
        catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        finally {
            if (writer != null) {
                try {
                    writer.close();
                }
                catch (Exception e) {
                }
            }
        }
    }

    //endregion

    //region Overrides

    @Override
    public Bitmap captureFrame() {
        return null;
    }

    @Override
    public boolean isSeekable() {
        // Seeking is offered only while a source is active and its preparation has finished.
        return !switching && running;
    }

    @Override
    protected int setAudioDelay(int delay) {
        return super.setAudioDelay(delay);
    }

    @Override
    public void seekToPercent(float x, boolean absolute) {
        // released doubles as the seek-in-progress flag. It is set here and cleared in
        // onSeekComplete, so a second seek is ignored until the first completes.
        if (!running || switching || released)
            return;

        released = true;
        long target = 0;
        try {
            long duration = mediaPlayer.getDuration();
            // A duration of 0 or less means there is no length to seek within; the flag is cleared
            // and nothing is sought.
            if (duration <= 0) {
                released = false;
                return;
            }

            // A relative seek adds x percent of the duration to the current position. For example,
            // at 120000 ms of 600000 ms, x = 10 targets 180000 ms, and x = -30 gives -60000, which
            // is clamped to 0 below.
            if (!absolute)
                target = (long) ((long)mediaPlayer.getCurrentPosition() + x * duration / 100F);
            else
                target = (int) (x * duration / 100F);
            // Keeps the target inside the stream, one millisecond before the end.
            if (target >= duration)
                target = duration - 1;
        }
        catch (Exception e) {
            released = false; switchChannel(10, true, true); return;
        }

        try {
            if (target < 0)
                target = 0;
            mediaPlayer.seekTo((int)target);

            // Event 8 follows the seek request; onSeekComplete later sends event 3 or 4.
            notifyListener(8, null);
        }
        catch (Exception e) {
            switchChannel(10, true, true);
        }
    }

    @Override
    public void applyViewport(int aspectRatioIndex, int scaleIndex, int maxWidth, int maxHeight, int leftMargin, int topMargin) {
        // The two incoming indexes are stored in scaleIndex and rateIndex, the fields that
        // onPrepared, scheduleRetry and onVideoSizeChanged pass back into resize.
        this.scaleIndex = aspectRatioIndex;
        this.rateIndex = scaleIndex;

        // Without a surface or a positive area nothing is laid out, but the indexes above are
        // already stored.
        if (surfaceView == null || surfaceHolder == null || maxWidth <= 0 || maxHeight <= 0)
            return;

        // In the code below, aspect index 0 means no fixed ratio. Scale 2 stretches to the whole
        // area, scale 1 fills the width and may overflow the height, and the other modes fit
        // inside the area.
        int originalAspectRatio = loadIndexFromPrefs(aspectRatioIndex, PlaybackController.ASPECT_RATIOS, "pref_key_default_aspect_ratio");
        int originalScale = loadIndexFromPrefs(scaleIndex, PlaybackController.SCALE_MODES, "pref_key_default_zoom_mode");
        boolean cropSupported = isCropSupported();

        int[] ratio;
        int top = 0;

        // Set only when the frame ratio must wait; it makes the method schedule another attempt at
        // its end.
        boolean retry = false;
        // scale with cropping when neither the video size nor a fixed aspect ratio is known
        boolean fill = false;
        int width;
        int height;

        // Scale mode 2 stretches the surface to the whole area, regardless of the video.
        if (originalScale == 2) {
            width = maxWidth;
            height = maxHeight;
        }
        else if (!fetchVideoSize()) {
            // With no video size and no fixed ratio, the surface fills the area and the player
            // crops the picture to fit.
            if (originalAspectRatio == 0) {
                width = maxWidth;
                height = maxHeight;
                fill = true;
            }
            else {
                ratio = new int[2];
                // ASPECT_RATIOS is read one entry past the index, and each entry is split as
                // width:height; for example, "16:9" gives 16 and 9.
                String[] parts = PlaybackController.ASPECT_RATIOS[originalAspectRatio + 1].split(":");
                ratio[0] = Integer.parseInt(parts[0]);
                ratio[1] = Integer.parseInt(parts[1]);

                // Mode 0 fits by height when the area is wider than the ratio: 16:9 in 2560x1080
                // gives 1920x1080. Otherwise the width is filled: 16:9 in 1920x1200 gives
                // 1920x1080, and in other modes a wider area lets the height exceed it.
                if (originalScale == 0 && (double)maxWidth / maxHeight > (double)ratio[0] / ratio[1]) {
                    width = (ratio[0] * maxHeight) / ratio[1];
                    height = maxHeight;
                }
                else {
                    height = (ratio[1] * maxWidth) / ratio[0];
                    width = maxWidth;
                }
            }
        }
        else {
            ratio = new int[2];
            // A 0:0 ratio marks no fixed ratio, so the width comes from the video or from its
            // frame aspect ratio.
            if (originalAspectRatio == 0) {
                ratio[0] = 0;
                ratio[1] = 0;
            }
            else {
                String[] parts = PlaybackController.ASPECT_RATIOS[originalAspectRatio + 1].split(":");
                ratio[0] = Integer.parseInt(parts[0]);
                ratio[1] = Integer.parseInt(parts[1]);
            }

            double fixed;
            if (ratio[0] == 0) {
                float frameRatio = 0;
                // The frame ratio is considered only when the crop file exists, after a
                // preparation, and when sizeCheckTime is not older than that preparation.
                if (cropSupported && !switching && preparedTime > 0 && (sizeCheckTime == 0 || sizeCheckTime >= preparedTime)) {
                    long now = System.currentTimeMillis();
                    // The read waits while seeking or buffering. Otherwise it waits until
                    // rendering has run 2 seconds or 5 seconds have passed since preparation.
                    // Waiting schedules a retry only when the call comes from onPrepared or a
                    // retry.
                    if (released || buffering || !(renderStartTime > preparedTime && now >= renderStartTime + 2000) && now < preparedTime + 5000)
                        retry = sizeCheckTime > 0;
                    else
                        frameRatio = readFrameAspectRatio();
                }
                // Without a frame ratio the video's own width is used; with one, the width is the
                // height divided by it, so 1080 / 0.75 gives 1440.
                if (frameRatio <= 0)
                    fixed = getVideoWidth(); else
                    fixed = getVideoHeight() / frameRatio;
            }
            else
                fixed = (int)((double)getVideoHeight() * ratio[0] / ratio[1]);

            // Scales the video so its width matches the area. For example, a 1440x1080 video in
            // 1920x1080 gives factor 1.333 and height 1440. Outside mode 1 it is refit by height
            // to 1440x1080, while mode 1 keeps 1920x1440.
            double correction = maxWidth / fixed;
            if ((height = (int)(getVideoHeight() * correction)) > maxHeight && originalScale != 1) {
                correction = (double) maxHeight / getVideoHeight();
                width = (int)(fixed * correction);
                height = maxHeight;
            }
            else
                width = maxWidth;
        }

        // Only the fill case crops through the player; every other size is applied by laying out
        // the surface.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            try {
                if (fill)
                    mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT_WITH_CROPPING);
                else
                    mediaPlayer.setVideoScalingMode(MediaPlayer.VIDEO_SCALING_MODE_SCALE_TO_FIT);
            }
            catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }
        // When the height overflows the area and the crop file exists, the overflow becomes video
        // rows: 1080 * (1440 - 1080) / 2 / 1440 gives 135. The surface then takes the whole area,
        // and the crop file hides those rows.
        if (cropSupported && maxHeight > 0 && height > maxHeight && getVideoHeight() > 0)
            top = getVideoHeight() * (height - maxHeight) / 2 / height;
        if (top > 0) {
            width = maxWidth;
            height = maxHeight;
        }

        // Kept for getAspectRatio; Rational is only available from Lollipop.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            aspectRatio = new Rational(width, height);

        ViewGroup.LayoutParams layoutParams = surfaceView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        // CenterLayout params also receive the margins and the bounding area, and they fill the
        // parent in multi-window mode.
        if (layoutParams instanceof CenterLayout.LayoutParams) {
            ((CenterLayout.LayoutParams) layoutParams).leftMargin = leftMargin;
            ((CenterLayout.LayoutParams) layoutParams).topMargin = topMargin;
            ((CenterLayout.LayoutParams) layoutParams).maxWidth = maxWidth;
            ((CenterLayout.LayoutParams) layoutParams).maxHeight = maxHeight;
            ((CenterLayout.LayoutParams) layoutParams).fillParent = source != null && source.isMultiWindow();
        }

        surfaceView.setLayoutParams(layoutParams);

        // The buffer keeps the video's own size when it is known, leaving the scaling to the
        // surface; otherwise it takes the laid-out size.
        if (getVideoWidth() > 0 && getVideoHeight() > 0)
            surfaceHolder.setFixedSize(getVideoWidth(), getVideoHeight()); else
            surfaceHolder.setFixedSize(width, height);

        // The crop file is rewritten on each call, so a previous crop is cleared when none is
        // needed.
        if (cropSupported) {
            if (top == 0)
                saveChannelStats(0); else
                saveChannelStats(top);

            if (retry)
                scheduleRetry();
        }
    }

    @Override
    public void setSurfaceView(SurfaceView surface) {
        // A null surface clears the holder too, which detaches the player from the display.
        this.surfaceView = surface;
        this.surfaceHolder = surface == null ? null : surface.getHolder();

        try {
            if (mediaPlayer != null) {
                mediaPlayer.setDisplay(surfaceHolder);
                mediaPlayer.setScreenOnWhilePlaying(true);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }

        reapplySize();
    }

    @Override
    public void play(String url, String fallbackUrl, int sourceType, int seek) {
        // Any channel remembered from a previous preparation is dropped when a plain URL is
        // played.
        pendingChannel = null;

        if (!initPlayer())
            return;

        this.primaryUrl = url;
        this.secondaryUrl = fallbackUrl;
        this.channel = null;
        // errorCount holds the start position in milliseconds; onPrepared seeks there when it is
        // above 0.
        this.errorCount = seek;
        this.sourceType = sourceType;
        // switching stays true until onPrepared. Until then it blocks seeking, pausing, the
        // duration and position queries, and a second initPlayer.
        this.switching = true;
        this.running = true;
        this.switchStartTime = System.currentTimeMillis();

        Map<String, String> headers = buildHeaders();
        notifyListener(1, null);

        try {
            // Headers need the Context-and-Uri overload; without them the URL string is passed
            // directly.
            if (headers != null)
                mediaPlayer.setDataSource(MainActivity.appContext, Uri.parse(url), headers); else
                mediaPlayer.setDataSource(url);
        }
        catch (IOException e) {
            // An I/O failure calls switchChannel with false as its last argument; other failures
            // pass true.
            switchChannel(10, true, false); return;
        }
        catch (Exception e) {
            switchChannel(10, true, true); return;
        }

        startPreparing();
    }

    @Override
    @SuppressWarnings("ResourceType")
    protected void setSilent(boolean silent) {
        // This method writes a stored state of 1 only around reset(). Finding 1 here makes it
        // release and rebuild the player instead of resetting it again.
        int currentDecoderResetState = PlaybackController.loadDecoderResetState();
        if (mediaPlayer != null && !silent && currentDecoderResetState != 1) {
            Log.d(TAG, "Player resetting");

            // State 1 is saved before reset(), and the prior state is restored after it, including
            // on failure.
            PlaybackController.saveDecoderResetState(1, true);
            try {
                mediaPlayer.reset();
            }
            catch (Exception e) {
                PlaybackController.saveDecoderResetState(currentDecoderResetState, false); Log.e(TAG, "Exception", e); switchChannel(10, true, true); return;
            }
            PlaybackController.saveDecoderResetState(currentDecoderResetState, false);

            Log.d(TAG, "Player reset finished");
        }
        else {
            if (mediaPlayer != null) {
                Log.d(TAG, "Player releasing");

                // State 2 brackets release() in the same way.
                PlaybackController.saveDecoderResetState(2, true);
                try {
                    mediaPlayer.release();
                }
                catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                }
                PlaybackController.saveDecoderResetState(currentDecoderResetState, false);

                Log.d(TAG, "Player release finished");
            }

            // A fresh player gets every listener, the music stream and the current surface before
            // any data source is set.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setOnBufferingUpdateListener(this);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                mediaPlayer.setOnTimedTextListener(new MediaPlayer.OnTimedTextListener() {
                    @Override
                    public void onTimedText(MediaPlayer mediaPlayer, TimedText rawText) {
                        // Subtitles are dropped in picture-in-picture and multi-window modes.
                        // An empty cue sends event 9 with null to clear the current text.
                        if (source != null && (source.isPictureInPicture() || source.isMultiWindow()))
                            return;

                        // Non-empty text goes through the shared SubtitleSpanParser, and the
                        // result is sent as event 9.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            String subtitle = rawText == null ? null : rawText.getText();
                            if (TextUtils.isEmpty(subtitle)) {
                                notifyListener(9, null);
                                return;
                            }

                            if (subtitleParser == null)
                                subtitleParser = new SubtitleSpanParser();
                            notifyListener(9, subtitleParser.parse(subtitle));
                        }
                    }
                });
            }
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setScreenOnWhilePlaying(true);
        }

        // Any crop left by applyViewport is cleared for the next stream.
        if (isCropSupported())
            saveChannelStats(0);

        if (source != null)
            source.applyVolume(false);

        // Every flag, track list, URL, size and index is reset, so the next play or playChannel
        // starts from nothing. selectedAudio and subtitleIndex use -1 for none.
        switching = false;
        running = false;
        prepared = false;
        released = false;
        buffering = false;

        audioNames.clear(); audioIds.clear(); selectedAudio = -1;
        // The base setter is called directly to zero the delay.
        super.setAudioDelay(0);

        videoNames.clear(); videoIds.clear(); subtitleIndex = -1;

        channel = null;
        primaryUrl = null;
        secondaryUrl = null;
        errorCount = 0;

        videoWidth = 0;
        videoHeight = 0;

        aspectRatioIndex = 0;
        scaleIndex = 0;
        rateIndex = 0;
    }

    /**
     * rate is mapped to the player volume on a logarithmic curve, and mute forces 0. For example,
     * rate 0 gives 0, 0.5 gives about 0.15 and 0.9 gives 0.5.
     */
    @Override
    protected void setPlaybackRate(float rate, boolean mute) {
        if (mediaPlayer != null) {
            float value = 0;
            if (!mute)
                value = 1.0F - (float) (Math.log(100 - rate * 100) / Math.log(100));

            // Clamping keeps the volume within 0 to 1; for example, rate 1 makes the logarithm
            // infinite, and the value is capped at 1.
            if (value < 0)
                value = 0; else if (value > 1.0F)
                value = 1.0F;

            try {
                mediaPlayer.setVolume(value, value);
            }
            catch (Exception e) {
                switchChannel(10, true, true);
            }
        }
    }

    @Override
    public void selectAudioTrack(int index) {
        // Track selection needs Jelly Bean, so earlier versions ignore the call.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            return;

        // index is a position in audioIds, which maps it to the player's track index; reselecting
        // the current track does nothing.
        if (index != selectedAudio && audioIds.size() > index) {
            try {
                mediaPlayer.selectTrack(audioIds.get(index));

                if (source != null)
                    source.applyVolume(false);
            }
            catch (Exception e) {
                switchChannel(10, true, true); return;
            }

            // Recorded only after the selection succeeded.
            selectedAudio = index;
        }
    }

    @Override
    public void playChannel(Track ch) {
        // A remembered channel is kept only when the same channel is requested again.
        if (pendingChannel != null && !pendingChannel.isSameAs(ch))
            pendingChannel = null;

        if (ch == null)
            return;

        if (!initPlayer())
            return;

        this.channel = ch;
        this.primaryUrl = null;
        this.secondaryUrl = null;
        this.errorCount = 0;
        // sourceType 1 makes onPrepared look up cached settings by the channel's resolved URL.
        this.sourceType = 1;
        this.switching = true;
        this.running = true;
        this.switchStartTime = System.currentTimeMillis();

        Map<String, String> headers = buildHeaders();
        // channelPending adds RECONNECTING_CHANNEL to the start event; onPrepared sends the same
        // text with event 2.
        notifyListener(1, channelPending ? "RECONNECTING_CHANNEL" : null);
        // Channels with a token are also passed to StreamLauncher before the data source is set.
        if (ch.token != null)
            StreamLauncher.launch(ch);

        try {
            // A channel's tag is used as its URL; without one, getUdpxyUrl builds the URL.
            String originalUrl = ch.tag == null ? getUdpxyUrl(ch) : ch.tag;

            if (headers != null)
                mediaPlayer.setDataSource(MainActivity.appContext, Uri.parse(originalUrl), headers); else
                mediaPlayer.setDataSource(originalUrl);
        }
        catch (IOException e) {
            switchChannel(10, true, false); return;
        }
        catch (Exception e) {
            switchChannel(10, true, true); return;
        }

        startPreparing();
    }
    
    @Override
    public void stop() {
        // restart(false) runs first. Then the player is released and dropped, so a later
        // initPlayer creates a new one.
        restart(false);

        Log.d(TAG, "Player releasing");
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
            }
            catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }

            mediaPlayer = null;
        }
        if (isCropSupported())
            saveChannelStats(0);
        Log.d(TAG, "Player released");
    }

    @Override
    public void setZoom(int zoom) {
        // zoom is used as a subtitle index. A negative value turns subtitles off and clears the
        // text with event 9; other values index videoIds, which holds the subtitle and timed-text
        // track indexes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (zoom < 0) {
                if (this.subtitleIndex >= 0) {
                    try {
                        mediaPlayer.deselectTrack(videoIds.get(subtitleIndex));
                    }
                    catch (Exception e) {
                        switchChannel(10, true, true); return;
                    }
                }

                this.subtitleIndex = -1;
                notifyListener(9, null);
                return;
            }
            // Out-of-range indexes are ignored and leave subtitleIndex unchanged.
            if (videoIds.size() > zoom) {
                try {
                    mediaPlayer.selectTrack(videoIds.get(zoom));
                }
                catch (Exception e) {
                    switchChannel(10, true, true); return;
                }

                this.subtitleIndex = zoom;
            }
        }
    }

    @Override
    public void setPaused(boolean resume) {
        // prepared serves as the paused flag here. Only a paused player with resume true starts
        // again, with event 3 and PLAY_AFTER_PAUSE. Every other call pauses, sets the flag and
        // sends event 4.
        if (!running || switching)
            return;

        int evt = 4;
        String cmd = null;

        if (prepared && resume) {
            try {
                mediaPlayer.start();
            }
            catch (Exception e) {
                switchChannel(10, true, true); return;
            }

            prepared = false;
            evt = 3;
            cmd = "PLAY_AFTER_PAUSE";
        }
        else {
            try {
                mediaPlayer.pause();
            }
            catch (Exception e) {
                switchChannel(10, true, true); return;
            }

            prepared = true;
        }

        notifyListener(evt, cmd);
    }

    @Override
    public void setBufferType(int index) {
        // Only records the index; onPrepared fills it from cached settings, and setSilent resets
        // it to 0.
        this.aspectRatioIndex = index;
    }

    @Override
    public long getDuration() {
        // Returns -1 while no source is active or preparation is still running, so hasDuration is
        // false then.
        if (!running || switching)
            return -1;

        try {
            return mediaPlayer.getDuration();
        }
        catch (Exception e) {
            switchChannel(10, true, true); return -1;
        }
    }

    @Override
    public long getPosition() {
        if (!running || switching)
            return 0;

        try {
            return mediaPlayer.getCurrentPosition();
        }
        catch (Exception e) {
            switchChannel(10, true, true); return 0;
        }
    }

    @Override
    public boolean hasDuration() {
        return getDuration() > 0;
    }

    @Override
    public float getSpeed() {
        return -2;
    }

    @Override
    protected String getTitle() {
        // Gives a string such as "1920x1080" in the US locale, or null until the size is known.
        return getVideoWidth() > 0 && getVideoHeight() > 0 ? String.format(Locale.US, "%dx%d", getVideoWidth(), getVideoHeight()) : null;
    }

    //endregion

    //region Listeners

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        // percent is passed through as the payload of event 7.
        notifyListener(7, percent);
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // End of stream is handed to switchChannel with code 5.
        switchChannel(5, false, false);
    }

    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
        // A server-died error passes true as the last switchChannel argument, and other errors
        // pass false. Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED)
            switchChannel(10, true, true);
        else
            switchChannel(10, true, false);

        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer player, int evt, int extra) {
        switch (evt) {
            // Buffering start only sets the flag and sends event 6. Buffering end and rendering
            // start fall through to report the current state.
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                buffering = true;
                notifyListener(6, null);
                return true;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                renderStartTime = System.currentTimeMillis();
                break;
            default:
                // Other info codes are ignored.
                return true;
        }

        String cmd = null;
        // A pending seek reports event 8, a paused player reports event 4 with
        // PAUSE_AFTER_BUFFERING, and anything else reports event 3.
        if (released)
            evt = 8;
        else if (prepared) {
            evt = 4;
            cmd = "PAUSE_AFTER_BUFFERING";
        }
        else
            evt = 3;

        notifyListener(evt, cmd);

        buffering = false;
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer player) {
        // The end of preparation clears switching, which unblocks seeking, pausing and the
        // duration and position getters.
        switching = false;
        preparedTime = System.currentTimeMillis();

        int preferredAudioTrack = -1;
        int preferredSubtitleTrack = -1;
        int overriddenAudioDelay = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            MediaPlayer.TrackInfo[] tracks = null;
            try {
                tracks = player.getTrackInfo();
            }
            catch (Exception e) {
                switchChannel(10, true, true); return;
            }

            if (tracks != null) {
                int index = -1;

                // index counts every track, so audioIds and videoIds hold positions in the full
                // track list, the value selectTrack expects. audioNames and videoNames hold the
                // languages in the same order.
                for (MediaPlayer.TrackInfo track : tracks) {
                    index += 1;

                    switch (track.getTrackType()) {
                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO: {
                            audioNames.add(track.getLanguage());
                            audioIds.add(index);

                            break;
                        }
                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT:
                        case MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE: {
                            videoNames.add(track.getLanguage());
                            videoIds.add(index);

                            break;
                        }
                    }
                }
            }
        }

        String playbackUrl = null;
        // Cached settings are keyed by the channel's resolved URL, or by the fallback URL for a
        // plain play.
        if (sourceType == 1)
            playbackUrl = PlaybackController.resolveUrl(channel); else
            playbackUrl = secondaryUrl;

        PlayedUrlCache.PlaybackEntry settings = PlayedUrlCache.findEntry(playbackUrl);
        if (settings != null) {
            if (settings.deintMode != null) {
                String intMode = settings.deintMode;

                // Stored strings are matched case-insensitively from entry 1, so entry 0 is never
                // restored, and a missing match keeps the current index.
                for (int i = 1; i < PlaybackController.ONOFF_MODES.length; i++) {
                    if (intMode.equalsIgnoreCase(PlaybackController.ONOFF_MODES[i])) {
                        this.aspectRatioIndex = i;

                        break;
                    }
                }
            }
            if (settings.aspectRatio != null) {
                String aspectRatio = settings.aspectRatio;

                for (int i = 1; i < PlaybackController.ASPECT_RATIOS.length; i++) {
                    if (aspectRatio.equalsIgnoreCase(PlaybackController.ASPECT_RATIOS[i])) {
                        this.scaleIndex = i;

                        break;
                    }
                }
            }
            if (settings.zoom != null) {
                String zoom = settings.zoom;

                for (int i = 1; i < PlaybackController.SCALE_MODES.length; i++) {
                    if (zoom.equalsIgnoreCase(PlaybackController.SCALE_MODES[i])) {
                        this.rateIndex = i;

                        break;
                    }
                }
            }

            boolean audioTrackRestored = false;
            // Saved audio and subtitle tracks apply only when lastUrl is null or differs from the
            // channel title or the URL; the audio shift applies either way.
            if (lastUrl == null)
                audioTrackRestored = true; else if (channel != null && !lastUrl.equals(channel.title))
                audioTrackRestored = true; else if (primaryUrl != null && !lastUrl.equals(primaryUrl))
                audioTrackRestored = true;

            if (audioTrackRestored) {
                preferredAudioTrack = settings.audioTrack;
                preferredSubtitleTrack = settings.subtitles;
            }

            overriddenAudioDelay = settings.audioShift;
        }

        setBufferType(aspectRatioIndex);

        // Setting sizeCheckTime to preparedTime lets this first resize schedule frame-ratio
        // retries.
        sizeCheckTime = preparedTime;
        resize(scaleIndex, rateIndex);
        sizeCheckTime = 0;

        try {
            player.start();
        }
        catch (Exception e) {
            switchChannel(10, true, true); return;
        }

        // selectAudioTrack(preferredAudioTrack) runs after start, because it selects an audio track on a
        // prepared player.
        if (preferredAudioTrack >= 0)
            selectAudioTrack(preferredAudioTrack);
        // The saved audio delay and subtitle choice are also applied only after start succeeded.
        if (overriddenAudioDelay != 0)
            setAudioDelay(overriddenAudioDelay);
        if (preferredSubtitleTrack >= 0)
            setZoom(preferredSubtitleTrack);
        if (source != null)
            source.applyVolume(false);

        notifyListener(2, channelPending ? "RECONNECTING_CHANNEL" : null);

        try {
            // A start position above 0 is sought after start and flagged as a pending seek, so
            // onSeekComplete reports it.
            if (errorCount > 0) {
                player.seekTo(errorCount);

                released = true;
                notifyListener(8, null);
            }
        }
        catch (Exception e) {
            switchChannel(10, true, true); return;
        }

        // lastUrl is cleared and the channel is remembered, so a later playChannel for the same
        // channel keeps pendingChannel.
        lastUrl = null;
        pendingChannel = channel;
        switchTime = System.currentTimeMillis();

        // A stream with no audio track moves on through switchChannel while DecoderSelector is
        // active and still has options left.
        if (audioNames.size() == 0 && DecoderSelector.isActive() && DecoderSelector.hasRemaining(true))
            switchChannel(10, false, false);
    }

    @Override
    public void onSeekComplete(MediaPlayer player) {
        // Clears the seek flag set by seekToPercent or onPrepared, even when playback has stopped.
        released = false;

        if (!running)
            return;

        // Reports the paused or playing state with the matching text.
        int evt = prepared ? 4 : 3;
        String cmd = prepared ? "PAUSE_AFTER_SEEKING" : "PLAY_AFTER_SEEKING";

        notifyListener(evt, cmd);
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        Log.i(TAG, "Detected video size " + width + " x " + height);

        // Stores the reported size and lays out again; a 0 size leaves fetchVideoSize to query the
        // player later.
        this.videoWidth = width;
        this.videoHeight = height;

        resize(scaleIndex, rateIndex);
    }

    //endregion

    @Override
    @SuppressLint("ApplySharedPref")
    public int getSelectedAudioTrack() {
        // Without a player there is nothing to query. A remembered selection is returned next, and
        // the Motorola flag and a pending marker stop the query.
        if (mediaPlayer == null)
            return -1;

        if (this.selectedAudio >= 0)
            return this.selectedAudio;
        if (MainActivity.isMotorola)
            return -1;

        // A nonzero marker means an earlier query wrote it but never cleared it, so
        // getSelectedTrack is not called again.
        if (MainActivity.preferences.getLong("pref_key_native_last_getting_selected_audio_track", 0) != 0)
            return -1;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            SharedPreferences.Editor editor = MainActivity.preferences.edit();

            editor.putLong("pref_key_native_last_getting_selected_audio_track", System.currentTimeMillis());
            // commit() stores the marker synchronously before getSelectedTrack runs; clearing it
            // afterwards uses apply().
            editor.commit();

            int selected = -1;
            try {
                selected = mediaPlayer.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO);
            }
            catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }

            editor.putLong("pref_key_native_last_getting_selected_audio_track", 0);
            editor.apply();

            if (selected == -1)
                return -1;
            if (audioIds == null)
                return -1;

            // Maps the player's track index back to its position in audioIds, and returns -1 if it
            // is not listed there.
            for (int i = 0; i < audioIds.size(); i++) {
                if (audioIds.get(i) == selected)
                    return i;
            }
        }

        return -1;
    }

    @Override
    public Rational getAspectRatio() {
        // Null while no source is active or a new one is still loading.
        if (!running || switching)
            return null;

        return aspectRatio;
    }

}
