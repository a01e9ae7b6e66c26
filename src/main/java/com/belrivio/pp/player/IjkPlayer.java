/*
 * Wraps an IjkMediaPlayer as a PlayerBase backend that plays either a URL or a Track and reports
 * progress through notifyListener. play and playChannel call startPlayback, which creates or
 * resets the native player through setSilent, then set the data source and call prepareAsync. The
 * player's callbacks drive the rest: onPrepared builds the track lists, restores saved settings
 * from PlayedUrlCache and starts playback, and the info, seek, size and error callbacks turn
 * player events into listener codes. Shared flags such as running, switching, prepared and
 * released gate which calls reach the player, and most player failures are passed to
 * switchChannel.
 */
package com.belrivio.pp.player;

import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.Rational;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.h.video.SubtitleSpanParser;
import com.belrivio.pp.util.CenterLayout;

import java.io.File;
import java.io.IOException;

import tv.danmaku.ijk.media.player.IMediaPlayer;
import tv.danmaku.ijk.media.player.IjkMediaPlayer;
import tv.danmaku.ijk.media.player.IjkTimedText;
import tv.danmaku.ijk.media.player.misc.IMediaFormat;
import tv.danmaku.ijk.media.player.misc.ITrackInfo;
import tv.danmaku.ijk.media.player.misc.IjkMediaFormat;
import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

class IjkPlayer extends PlayerBase implements IMediaPlayer.OnBufferingUpdateListener, IMediaPlayer.OnCompletionListener, IMediaPlayer.OnErrorListener, IMediaPlayer.OnInfoListener, IMediaPlayer.OnPreparedListener, IMediaPlayer.OnSeekCompleteListener, IMediaPlayer.OnVideoSizeChangedListener {
    /**
     * Candidate max-buffer-size values, chosen in setSilent by readBufferType, with each entry
     * twice the previous one; getSpeed also uses the chosen entry as the capacity when it turns
     * cached bytes into a percentage.
     */
    private static final int[] BUFFER_SIZES = {15728640, 31457280, 62914560, 125829120};
    private static final String TAG = "g";
    /**
     * Buffer size applied to the current player; getSpeed reports nothing while this is still 0.
     */
    private int bufferSize = 0;
    private IjkMediaPlayer mediaPlayer = null;
    /**
     * True while setSilent tears down or rebuilds the player, so setSurfaceView does not attach a
     * display to it mid-reset.
     */
    private boolean releasing = false;
    /**
     * Set around the track restores in onPrepared so that selectAudioTrack and setZoom skip their
     * position-preserving seek.
     */
    private boolean trackSwitching = false;
    /**
     * Ratio of the last layout computed by applyViewport; only set on API 21 or later, where
     * android.util.Rational is available.
     */
    private Rational aspectRatio = null;
    /**
     * Created lazily on the first non-empty timed text and reused for later cues.
     */
    private SubtitleSpanParser subtitleParser = null;
    /**
     * Set by the codec select listener whenever the default selector returns a codec name;
     * isSeekable reports it, and setSilent clears it.
     */
    private boolean mediaCodecSelected = false;
    /**
     * Read only in setSilent, so a change takes effect the next time the player is created or
     * reset.
     */
    private boolean useMediaCodec = false;

    public IjkPlayer(PlaybackController playbackController) {
        super(playbackController);
    }

    /**
     * Refuses to start while a switch is in progress. The first call creates the native player
     * through setSilent(true) before the caller sets a data source.
     */
    private boolean startPlayback() {
        if (isSwitching()) {
            return false;
        }
        if (this.mediaPlayer == null) {
            setSilent(true);
        }
        switchChannel(0, false, false);
        return true;
    }

    /**
     * Both exception branches hand the failure to switchChannel with code 10 and report false.
     */
    private boolean prepareAsync() {
        try {
            this.mediaPlayer.prepareAsync();
            return true;
        } catch (IllegalStateException e) {
            switchChannel(10, true, true);
            return false;
        } catch (Exception e) {
            switchChannel(10, true, true);
            return false;
        }
    }

    /**
     * Must run before setDataSource, so play and playChannel call it first. The Track's subtitle
     * field takes precedence over the pref_key_user_agent preference, and an empty result leaves
     * the option unset.
     */
    private void applyUserAgent() {
        try {
            String userAgent = this.channel != null ? this.channel.subtitle : null;
            if (userAgent == null) {
                userAgent = MainActivity.preferences.getString("pref_key_user_agent", null);
            }
            if (!TextUtils.isEmpty(userAgent)) {
                this.mediaPlayer.setOption(1, "user-agent", userAgent);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Returns null while stopped or switching, or when the player reports no selected video track
     * (type 1) or an index past the track array.
     */
    private ITrackInfo getSelectedVideoTrackInfo() {
        if (!this.running || this.switching || this.mediaPlayer == null) {
            return null;
        }
        try {
            int selectedTrack = this.mediaPlayer.getSelectedTrack(1);
            if (selectedTrack >= 0) {
                IjkTrackInfo[] trackInfo = this.mediaPlayer.getTrackInfo();
                if (trackInfo != null && selectedTrack < trackInfo.length) {
                    return trackInfo[selectedTrack];
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        return null;
    }

    /**
     * Frame rate of the selected video track, or -1 when there is no track or no IjkMediaFormat
     * with metadata; onPrepared passes this to setRefreshRate.
     */
    private float getVideoFps() {
        ITrackInfo selectedVideoTrackInfo = getSelectedVideoTrackInfo();
        if (selectedVideoTrackInfo != null) {
            IMediaFormat mediaFormat = selectedVideoTrackInfo.getFormat();
            if (mediaFormat instanceof IjkMediaFormat) {
                IjkMediaFormat ijkMediaFormat = (IjkMediaFormat) mediaFormat;
                if (ijkMediaFormat.mMediaFormat != null) {
                    return ijkMediaFormat.mMediaFormat.getFps();
                }
            }
        }
        return -1.0f;
    }

    @Override
    public Bitmap captureFrame() {
        return null;
    }

    public void setUseMediaCodec(boolean enabled) {
        this.useMediaCodec = enabled;
    }

    @Override
    public boolean isSeekable() {
        return this.mediaCodecSelected;
    }

    @Override
    protected int setAudioDelay(int delay) {
        // The base class returns the stored delay, which is scaled by 50 for the player; for
        // example, a delay of 4 becomes an audio shift of 200.
        int audioDelay = super.setAudioDelay(delay);
        if (this.mediaPlayer != null) {
            try {
                this.mediaPlayer.setAudioShift(audioDelay * 50);
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
        }
        return audioDelay;
    }

    public void setVolumeBoost(float boost) {
        if (this.mediaPlayer == null) {
            return;
        }
        try {
            // Amplifies the part above 1 twice: a boost of 1.5 becomes 2.0, while 0.8 is passed
            // through unchanged.
            this.mediaPlayer.setVolumeBoost(boost > 1.0f ? ((boost - 1.0f) * 2.0f) + 1.0f : boost);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Percent is relative to the current position unless absolute is true. With a duration of
     * 600000 and a position of 120000, a relative 10 seeks to 180000, and an absolute 50 seeks to
     * 300000. The target is clamped between 0 and duration - 1.
     */
    @Override
    public void seekToPercent(float percent, boolean absolute) {
        long position;
        if (this.running && !this.switching) {
            // Here released marks a seek in flight; onSeekComplete clears it, so repeated calls
            // are dropped until the player finishes the current seek.
            if (this.released) {
                return;
            }
            this.released = true;
            try {
                long duration = this.mediaPlayer.getDuration();
                // Streams without a positive duration cannot be seeked, so the flag is cleared and
                // nothing is requested.
                if (duration <= 0) {
                    this.released = false;
                    return;
                }
                if (!absolute) {
                    position = (long) (this.mediaPlayer.getCurrentPosition() + percent * duration / 100.0f);
                } else {
                    position = (int) (percent * duration / 100.0f);
                }
                if (position >= duration) {
                    position = duration - 1;
                }
            } catch (Exception e) {
                this.released = false;
                switchChannel(10, true, true);
                return;
            }
            try {
                if (position < 0) {
                    position = 0;
                }
                this.mediaPlayer.seekTo((int) position);
                notifyListener(8, null);
            } catch (Exception e) {
                switchChannel(10, true, true);
            }
        }
    }

    /**
     * Sizes the SurfaceView inside the available area for the chosen aspect and zoom indices,
     * which are stored even when no surface exists yet. With a 720x576 video, SAR 16:15 and a
     * 1920x1080 area, the display width is 576 * 1.333 = 768 and the scale is 1920 / 768 = 2.5,
     * giving a height of 1440. That exceeds 1080, so the height becomes 1080 and the width 768 *
     * 1.875 = 1440.
     */
    @Override
    public void applyViewport(int aspectMode, int zoomMode, int availableWidth, int availableHeight, int offsetX, int offsetY) {
        int height;
        int width;
        this.scaleIndex = aspectMode;
        this.rateIndex = zoomMode;
        if (this.surfaceView == null || this.surfaceHolder == null || availableWidth <= 0 || availableHeight <= 0) {
            return;
        }
        int aspect = loadIndexFromPrefs(aspectMode, PlaybackController.ASPECT_RATIOS, "pref_key_default_aspect_ratio");
        int zoom = loadIndexFromPrefs(zoomMode, PlaybackController.SCALE_MODES, "pref_key_default_zoom_mode");
        // Zoom mode 2, or an unknown video size, fills the whole available area.
        if ((zoom != 2) && (getVideoWidth() > 0) && (getVideoHeight() > 0)) {
            int[] ratio = new int[2];
            if (aspect == 0) {
                ratio[0] = 0;
                ratio[1] = 0;
            } else {
                // A forced ratio comes from the ASPECT_RATIOS entry at aspect + 1, split on ":"
                // into numerator and denominator.
                String[] split = PlaybackController.ASPECT_RATIOS[aspect + 1].split(":");
                ratio[0] = Integer.parseInt(split[0]);
                ratio[1] = Integer.parseInt(split[1]);
            }
            double scaledWidth;
            if (ratio[0] == 0) {
                // Use the stream's sample aspect ratio when no ratio is forced
                float displayRatio = 0.0f;
                try {
                    if (this.mediaPlayer != null) {
                        int videoSarNum = this.mediaPlayer.getVideoSarNum();
                        int videoSarDen = this.mediaPlayer.getVideoSarDen();
                        if ((videoSarDen > 0) && (videoSarNum > 0)) {
                            displayRatio = ((((float) getVideoWidth()) / ((float) getVideoHeight())) * ((float) videoSarNum)) / ((float) videoSarDen);
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                }
                scaledWidth = displayRatio > 0.0f ? getVideoHeight() * displayRatio : getVideoWidth();
            } else {
                scaledWidth = (int) ((double) getVideoHeight() * ratio[0] / ratio[1]);
            }
            double scale = availableWidth / scaledWidth;
            height = (int) (getVideoHeight() * scale);
            // Zoom mode 1 keeps the width-fitted height even when it overflows the area; the other
            // modes shrink to fit the height instead.
            if ((height > availableHeight) && (zoom != 1)) {
                width = (int) (scaledWidth * ((double) availableHeight / getVideoHeight()));
                height = availableHeight;
            } else {
                width = availableWidth;
            }
        } else {
            height = availableHeight;
            width = availableWidth;
        }
        if ((Build.VERSION.SDK_INT >= 21)) {
            this.aspectRatio = new Rational(width, height);
        }
        ViewGroup.LayoutParams layoutParams = this.surfaceView.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        if (layoutParams instanceof CenterLayout.LayoutParams) {
            CenterLayout.LayoutParams centerParams = (CenterLayout.LayoutParams) layoutParams;
            centerParams.leftMargin = offsetX;
            centerParams.topMargin = offsetY;
            centerParams.maxWidth = availableWidth;
            centerParams.maxHeight = availableHeight;
            centerParams.fillParent = this.source != null && this.source.isMultiWindow();
        }
        this.surfaceView.setLayoutParams(layoutParams);
        // The surface buffer keeps the video's own resolution whenever it is known, while the
        // layout params above decide the on-screen size.
        if (getVideoWidth() <= 0 || getVideoHeight() <= 0) {
            this.surfaceHolder.setFixedSize(width, height);
        } else {
            this.surfaceHolder.setFixedSize(getVideoWidth(), getVideoHeight());
        }
    }


    @Override
	public void setSurfaceView(SurfaceView surfaceView) {
        this.surfaceView = surfaceView;
        // Attaches the new holder at once unless a reset is running, then reapplies the current
        // aspect and zoom to the new view.
        this.surfaceHolder = surfaceView != null ? surfaceView.getHolder() : null;
        try {
            if (this.mediaPlayer != null && !this.releasing) {
                this.mediaPlayer.setDisplay(this.surfaceHolder);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
        reapplySize();
    }

    /**
     * startPosition is stored in errorCount, and onPrepared seeks to it once playback starts.
     * IOException from setDataSource is reported with a false third argument, and other failures
     * with true.
     */
    @Override
	public void play(String url, String secondaryUrl, int sourceType, int startPosition) {
        this.pendingChannel = null;
        if (!startPlayback()) {
            return;
        }
        this.primaryUrl = url;
        this.secondaryUrl = secondaryUrl;
        this.channel = null;
        this.errorCount = startPosition;
        this.sourceType = sourceType;
        this.switching = true;
        this.running = true;
        this.switchStartTime = System.currentTimeMillis();
        applyUserAgent();
        notifyListener(1, null);
        try {
            this.mediaPlayer.setDataSource(url);
            prepareAsync();
        } catch (IOException e) {
            switchChannel(10, true, false);
        } catch (Exception e) {
            switchChannel(10, true, true);
        }
    }

    /**
     * Either resets the existing player in place, when release is false and the stored decoder
     * reset state is not 3, or releases it and builds a new IjkMediaPlayer with this class as its
     * listener. Both paths then apply the decoding options and clear all per-stream state.
     */
    @Override
	protected void setSilent(boolean release) {
        this.releasing = true;
        this.surfaceHolder = null;
        int resetState = PlaybackController.loadDecoderResetState();
        if (this.mediaPlayer != null && !release && resetState != 3) {
            Log.d(TAG, "Player resetting");
            // Records state 3 while the reset runs; the previous value is written back after
            // success or failure.
            PlaybackController.saveDecoderResetState(3, true);
            try {
                if (this.running) {
                    this.mediaPlayer.stop();
                }
                setSurfaceView((SurfaceView) null);
                this.mediaPlayer.setDisplay(null);
                this.mediaPlayer.reset();
                MainActivity.instance.refreshSurface();
                this.mediaPlayer.setDisplay(this.surfaceHolder);
            } catch (Exception e) {
                PlaybackController.saveDecoderResetState(resetState, false);
                Log.e(TAG, "Exception", e);
                this.releasing = false;
                switchChannel(10, true, true);
                return;
            }
            PlaybackController.saveDecoderResetState(resetState, false);
            Log.d(TAG, "Player reset finished");
        } else {
            if (this.mediaPlayer != null) {
                Log.d(TAG, "Player releasing");
                // Records state 4 during the release and restores the earlier state afterwards,
                // even if the release threw.
                PlaybackController.saveDecoderResetState(4, true);
                try {
                    if (this.running) {
                        this.mediaPlayer.stop();
                    }
                    setSurfaceView((SurfaceView) null);
                    this.mediaPlayer.setDisplay(null);
                    this.mediaPlayer.reset();
                    this.mediaPlayer.release();
                } catch (Exception e) {
                    Log.e(TAG, "Exception", e);
                }
                PlaybackController.saveDecoderResetState(resetState, false);
                Log.d(TAG, "Player release finished");
            }
            MainActivity.instance.refreshSurface();
            this.mediaPlayer = new IjkMediaPlayer();
            this.mediaPlayer.setOnPreparedListener(this);
            this.mediaPlayer.setOnInfoListener(this);
            this.mediaPlayer.setOnErrorListener(this);
            this.mediaPlayer.setOnCompletionListener(this);
            this.mediaPlayer.setOnSeekCompleteListener(this);
            this.mediaPlayer.setOnBufferingUpdateListener(this);
            this.mediaPlayer.setOnTimedTextListener(new IMediaPlayer.OnTimedTextListener() {
                @Override
                public void onTimedText(IMediaPlayer player, IjkTimedText timedText) {
                    if (IjkPlayer.this.source != null && (IjkPlayer.this.source.isPictureInPicture() || IjkPlayer.this.source.isMultiWindow())) {
                        return;
                    }
                    String rawText;
                    String text;
                    if (timedText != null && !TextUtils.isEmpty(rawText = timedText.getText())) {
                        // Turn italic/bold/underline override tags into <i> and drop the other tags
                        text = rawText.replaceAll("\\{\\\\[ibu]1\\}", "<i>").replaceAll("\\{\\\\[ibu]0\\}", "</i>").replaceAll("\\{.*?\\}", "");
                    } else {
                        text = null;
                    }
                    if (TextUtils.isEmpty(text)) {
                        // An empty cue clears the current subtitle by sending event 9 with null.
                        IjkPlayer.this.notifyListener(9, null);
                        return;
                    }
                    if (IjkPlayer.this.subtitleParser == null) {
                        IjkPlayer.this.subtitleParser = new SubtitleSpanParser();
                    }
                    IjkPlayer.this.notifyListener(9, IjkPlayer.this.subtitleParser.parse(text));
                }
            });
            this.mediaPlayer.setOnVideoSizeChangedListener(this);
            this.mediaPlayer.setOnMediaCodecSelectListener(new IjkMediaPlayer.DefaultMediaCodecSelector() {
                @Override
                public String onMediaCodecSelect(IMediaPlayer player, String mimeType, int profile, int level) {
                    // Keeps the default codec choice and only records whether a hardware codec was
                    // found.
                    String codecName = super.onMediaCodecSelect(player, mimeType, profile, level);
                    IjkPlayer.this.mediaCodecSelected = codecName != null;
                    return codecName;
                }
            });
            this.mediaPlayer.setAudioStreamType(3);
            this.mediaPlayer.setDisplay(this.surfaceHolder);
            this.mediaPlayer.setScreenOnWhilePlaying(true);
        }
        // These options are applied on every create or reset, so a changed setUseMediaCodec or
        // buffer preference is picked up here.
        this.mediaPlayer.setOption(4, "mediacodec-avc", this.useMediaCodec ? 1L : 0L);
        this.mediaPlayer.setOption(4, "mediacodec-hevc", this.useMediaCodec ? 1L : 0L);
        this.mediaPlayer.setOption(4, "opensles", 0L);
        this.mediaPlayer.setOption(4, "subtitle", 1L);
        this.mediaPlayer.setOption(4, "framedrop", 12L);
        this.mediaPlayer.setOption(4, "start-on-prepared", 0L);
        this.mediaPlayer.setOption(2, "skip_loop_filter", 48L);
        // readBufferType is given the array length, and its result is used directly as the index
        // into BUFFER_SIZES.
        int bufferType = readBufferType(BUFFER_SIZES.length);
        this.bufferSize = BUFFER_SIZES[bufferType];
        this.mediaPlayer.setOption(4, "max-buffer-size", this.bufferSize);
        if (this.source != null) {
            this.source.applyVolume(false);
        }
        this.switching = false;
        this.running = false;
        this.prepared = false;
        this.released = false;
        this.audioNames.clear();
        this.audioIds.clear();
        this.subtitleNames.clear();
        this.selectedAudio = -1;
        super.setAudioDelay(0);
        this.videoNames.clear();
        this.videoIds.clear();
        this.subtitleIndex = -1;
        this.channel = null;
        this.primaryUrl = null;
        this.secondaryUrl = null;
        this.errorCount = 0;
        this.videoWidth = 0;
        this.videoHeight = 0;
        this.aspectRatioIndex = 0;
        this.scaleIndex = 0;
        this.rateIndex = 0;
        this.releasing = false;
        this.mediaCodecSelected = false;
    }

    /**
     * Sets player volume rather than rate. level is mapped on a logarithmic curve: 0.9 gives 1 -
     * log(10) / log(100) = 0.5, 0.5 gives about 0.15, and 0 gives 0. At 1.0 the log is negative
     * infinity, so the result is clamped to 1.
     */
    @Override
	protected void setPlaybackRate(float level, boolean muted) {
        if (this.mediaPlayer == null) {
            return;
        }
        float volume;
        if (muted) {
            volume = 0.0f;
        } else {
            // Logarithmic volume curve
            volume = 1.0f - (float) (Math.log(100.0f - level * 100.0f) / Math.log(100.0d));
        }
        if (volume < 0.0f) {
            volume = 0.0f;
        } else if (volume > 1.0f) {
            volume = 1.0f;
        }
        try {
            this.mediaPlayer.setVolume(volume, volume);
        } catch (Exception e) {
            switchChannel(10, true, true);
        }
    }

    @Override
	public void selectAudioTrack(int index) {
        if (index != this.selectedAudio && this.audioIds.size() > index) {
            try {
                int position = getSelectedAudioTrack();
                if (position >= 0 && index != position) {
                    // For local files with a known duration, the player seeks to its own position
                    // so the new audio track is picked up right away; released marks the seek so
                    // onSeekComplete reports it.
                    if (!this.trackSwitching && this.primaryUrl != null && new File(this.primaryUrl).isFile() && this.mediaPlayer.getDuration() > 0) {
                        this.released = true;
                        this.mediaPlayer.seekTo(this.mediaPlayer.getCurrentPosition());
                    }
                    this.mediaPlayer.selectTrack(this.audioIds.get(index).intValue());
                    if (this.source != null) {
                        this.source.applyVolume(false);
                    }
                    this.selectedAudio = index;
                }
            } catch (Exception e) {
                switchChannel(10, true, true);
            }
        }
    }

    /**
     * A pending channel that differs from the new Track is dropped. For the new Track, the data
     * source is its tag if set, otherwise getUdpxyUrl(track). Playback starts from the beginning,
     * with errorCount reset to 0.
     */
    @Override
	public void playChannel(Track track) {
        String dataSource;
        if (this.pendingChannel != null && !this.pendingChannel.isSameAs(track)) {
            this.pendingChannel = null;
        }
        if (track == null) {
            return;
        }
        if (!startPlayback()) {
            return;
        }
        this.channel = track;
        this.primaryUrl = null;
        this.secondaryUrl = null;
        this.errorCount = 0;
        this.sourceType = 1;
        this.switching = true;
        this.running = true;
        this.switchStartTime = System.currentTimeMillis();
        applyUserAgent();
        int protocol = 0;
        notifyListener(1, this.channelPending ? "RECONNECTING_CHANNEL" : null);
        if (track.token != null) {
            StreamLauncher.launch(track);
        }
        try {
            if (track.title != null) {
                if (track.title.toLowerCase().trim().indexOf("udp://@") == 0) {
                    protocol = 1;
                } else if (track.title.toLowerCase().trim().indexOf("rtsp://") == 0) {
                    protocol = 2;
                }
            }
            if (protocol == 1) {
                this.mediaPlayer.setOption(1, "probesize", 2097152L);
                this.mediaPlayer.setOption(1, "analyzeduration", 2000000L);
            } else if (protocol == 2) {
                this.mediaPlayer.setOption(1, "max_delay", 500000L);
            }
            IjkMediaPlayer ijkMediaPlayer = this.mediaPlayer;
            if (track.tag == null) {
                dataSource = getUdpxyUrl(track);
            } else {
                dataSource = track.tag;
            }
            ijkMediaPlayer.setDataSource(dataSource);
            prepareAsync();
        } catch (IOException e) {
            switchChannel(10, true, false);
        } catch (Exception e) {
            switchChannel(10, true, true);
        }
    }

    @Override
    public void stop() {
        restart(false);
        Log.d(TAG, "Player releasing");
        if (this.mediaPlayer != null) {
            try {
                this.mediaPlayer.setDisplay(null);
                this.mediaPlayer.reset();
                this.mediaPlayer.release();
            } catch (Exception e) {
                Log.e(TAG, "Exception", e);
            }
            this.mediaPlayer = null;
        }
        Log.d(TAG, "Player released");
    }

    /**
     * Selects or clears a subtitle track. A negative index deselects the current one: if none was
     * recorded, it asks the player for its selected timed-text track (type 3), and it then sends
     * event 9 with null to clear the display. A non-negative index selects videoIds[index], which
     * onPrepared fills with subtitle track indices.
     */
    @Override
    public void setZoom(int index) {
        int selectedTrack;
        if (index < 0) {
            if (this.subtitleIndex < 0) {
                try {
                    selectedTrack = this.mediaPlayer.getSelectedTrack(3);
                } catch (Exception e) {
                    selectedTrack = -1;
                }
            } else if (this.subtitleIndex < this.videoIds.size()) {
                selectedTrack = this.videoIds.get(this.subtitleIndex).intValue();
            } else {
                selectedTrack = -1;
            }
            if (selectedTrack >= 0) {
                try {
                    this.mediaPlayer.deselectTrack(selectedTrack);
                } catch (Exception e) {
                    switchChannel(10, true, true);
                    return;
                }
            }
            this.subtitleIndex = -1;
            notifyListener(9, null);
        } else if (this.videoIds.size() > index) {
            int intValue = this.videoIds.get(index).intValue();
            try {
                this.mediaPlayer.selectTrack(intValue);
                if (!this.trackSwitching && this.primaryUrl != null && new File(this.primaryUrl).isFile() && this.mediaPlayer.getDuration() > 0) {
                    this.released = true;
                    this.mediaPlayer.seekTo(this.mediaPlayer.getCurrentPosition());
                }
                this.subtitleIndex = index;
            } catch (Exception e) {
                switchChannel(10, true, true);
            }
        }
    }

    @Override
    public void setPaused(boolean resume) {
        int state;
        String reason;
        if (this.running && !this.switching) {
            if (this.prepared && resume) {
                try {
                    this.mediaPlayer.start();
                } catch (Exception e) {
                    switchChannel(10, true, true);
                    return;
                }
                this.prepared = false;
                state = 3;
                reason = "PLAY_AFTER_PAUSE";
            } else {
                try {
                    this.mediaPlayer.pause();
                } catch (Exception e) {
                    switchChannel(10, true, true);
                    return;
                }
                this.prepared = true;
                state = 4;
                reason = null;
            }
            notifyListener(state, reason);
        }
    }

    @Override
    public void setBufferType(int mode) {
        this.aspectRatioIndex = mode;
        int deintMode = loadIndexFromPrefs(mode, PlaybackController.ONOFF_MODES, "pref_key_default_deint_mode");
        try {
            if (this.mediaPlayer != null) {
                this.mediaPlayer.setDeint(deintMode == 1);
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
        }
    }

    /**
     * Returns -1 while stopped or switching; a failing player is handed to switchChannel before -1
     * is returned.
     */
    @Override
    public long getDuration() {
        if (this.running && !this.switching) {
            try {
                return this.mediaPlayer.getDuration();
            } catch (Exception e) {
                switchChannel(10, true, true);
            }
        }
        return -1;
    }

    @Override
    public long getPosition() {
        if (this.running && !this.switching) {
            try {
                return this.mediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                switchChannel(10, true, true);
            }
        }
        return 0;
    }

    /**
     * Live streams report a duration of 0 or less, and callers use this to tell them apart from
     * seekable media.
     */
    @Override
    public boolean hasDuration() {
        if (getDuration() > 0) {
            return true;
        }
        return false;
    }

    @Override
    public float getSpeed() {
        if (!hasDuration() && this.bufferSize > 0) {
            double cachedBytes;
            int capacity;
            try {
                cachedBytes = this.mediaPlayer.getVideoCachedBytes() + this.mediaPlayer.getAudioCachedBytes();
                capacity = this.bufferSize;
            } catch (Exception e) {
                return -1.0f;
            }
            float percent = (float) ((cachedBytes / capacity) * 100.0d);
            if (percent < 0.0f) {
                return 0.0f;
            }
            if (percent > 100.0f) {
                return 100.0f;
            }
            return percent;
        }
        return -1.0f;
    }

    @Override
    protected String getTitle() {
        ITrackInfo selectedVideoTrackInfo = getSelectedVideoTrackInfo();
        if (selectedVideoTrackInfo != null) {
            return selectedVideoTrackInfo.getInfoInline();
        }
        return null;
    }

    @Override
    public void onBufferingUpdate(IMediaPlayer player, int percent) {
        notifyListener(7, Integer.valueOf(percent));
    }

    @Override
    public void onCompletion(IMediaPlayer player) {
        switchChannel(5, false, false);
    }

    @Override
    public boolean onError(IMediaPlayer player, int what, int extra) {
        // What 100 is the player's server-died error, which is reported with a true third
        // argument, unlike all other errors. Returning true marks the error as handled.
        if (what != 100) {
            switchChannel(10, true, false);
            return true;
        }
        switchChannel(10, true, true);
        return true;
    }

    @Override
    public boolean onInfo(IMediaPlayer player, int what, int extra) {
        int state = 3;
        switch (what) {
            // Rendering start (3) and buffering end (702) report 8 if a seek is pending, keep a
            // paused player paused with event 4, and report 3 otherwise. Buffering start (701)
            // reports 6.
            case 3:
            case 702:
                if (this.released) {
                    state = 8;
                } else if (this.prepared) {
                    notifyListener(4, "PAUSE_AFTER_BUFFERING");
                    return true;
                }
                notifyListener(state, null);
                return true;
            case 701:
                state = 6;
                notifyListener(state, null);
                return true;
            default:
                return true;
        }
    }

    @Override
    public void onPrepared(IMediaPlayer player) {
        int audioTrack;
        int audioShift;
        int subtitles;
        this.switching = false;
        ITrackInfo[] trackInfo = player.getTrackInfo();
        // Splits tracks by type using their array index as the player track id. For example,
        // [video, audio, audio, timed text] gives audioIds [1, 2] and videoIds [3].
        if (trackInfo != null) {
            int trackIndex = -1;
            for (ITrackInfo info : trackInfo) {
                trackIndex++;
                switch (info.getTrackType()) {
                    case 2:
                        this.audioNames.add(info.getLanguage());
                        this.audioIds.add(Integer.valueOf(trackIndex));
                        this.subtitleNames.add(info.getInfoInline());
                        break;
                    case 3:
                    case 4:
                        this.videoNames.add(info.getLanguage());
                        this.videoIds.add(Integer.valueOf(trackIndex));
                        break;
                    default:
                        break;
                }
            }
        }
        // Settings saved for this stream are looked up by the resolved channel URL when sourceType
        // is 1, otherwise by secondaryUrl. Matching starts at index 1, so index 0 stays the
        // default when no saved name matches.
        PlayedUrlCache.PlaybackEntry findEntry = PlayedUrlCache.findEntry(this.sourceType == 1 ? PlaybackController.resolveUrl(this.channel) : this.secondaryUrl);
        if (findEntry != null) {
            if (findEntry.deintMode != null) {
                for (int index = 1; index < PlaybackController.ONOFF_MODES.length; index++) {
                    if (findEntry.deintMode.equalsIgnoreCase(PlaybackController.ONOFF_MODES[index])) {
                        this.aspectRatioIndex = index;
                        break;
                    }
                }
            }
            if (findEntry.aspectRatio != null) {
                for (int index = 1; index < PlaybackController.ASPECT_RATIOS.length; index++) {
                    if (findEntry.aspectRatio.equalsIgnoreCase(PlaybackController.ASPECT_RATIOS[index])) {
                        this.scaleIndex = index;
                        break;
                    }
                }
            }
            if (findEntry.zoom != null) {
                for (int index = 1; index < PlaybackController.SCALE_MODES.length; index++) {
                    if (findEntry.zoom.equalsIgnoreCase(PlaybackController.SCALE_MODES[index])) {
                        this.rateIndex = index;
                        break;
                    }
                }
            }
            audioTrack = findEntry.audioTrack;
            audioShift = findEntry.audioShift;
            subtitles = findEntry.subtitles;
        } else {
            subtitles = -1;
            audioTrack = -1;
            audioShift = 0;
        }
        if (loadIndexFromPrefs(this.aspectRatioIndex, PlaybackController.ONOFF_MODES, "pref_key_default_deint_mode") == 1) {
            setBufferType(this.aspectRatioIndex);
        }
        if (audioTrack >= 0) {
            this.trackSwitching = true;
            selectAudioTrack(audioTrack);
            this.trackSwitching = false;
        }
        if (audioShift != 0) {
            setAudioDelay(audioShift);
        }
        // Clears any subtitle the player selected on its own before a saved one is restored.
        setZoom(-1);
        if (subtitles >= 0) {
            this.trackSwitching = true;
            setZoom(subtitles);
            this.trackSwitching = false;
        }
        // The stored indices are applied before start so the first frame is laid out correctly.
        resize(this.scaleIndex, this.rateIndex);
        try {
            player.start();
        } catch (Exception e) {
            switchChannel(10, true, true);
            return;
        }
        if (this.source != null) {
            this.source.applyVolume(false);
        }
        notifyListener(2, this.channelPending ? "RECONNECTING_CHANNEL" : null);
        if (MainActivity.preferences.getBoolean("pref_key_afr", false)) {
            setRefreshRate(getVideoFps(), true);
        }
        try {
            // errorCount holds the start position given to play; a positive value seeks there and
            // marks the seek through released.
            if (this.errorCount > 0) {
                player.seekTo(this.errorCount);
                this.released = true;
                notifyListener(8, null);
            }
        } catch (Exception e) {
            switchChannel(10, true, true);
            return;
        }
        this.lastUrl = null;
        // Recording the channel as pending lets a later playChannel with the same Track keep it.
        this.pendingChannel = this.channel;
        this.switchTime = System.currentTimeMillis();
    }

    @Override
    public void onSeekComplete(IMediaPlayer player) {
        this.released = false;
        if (this.running) {
            if (this.prepared) {
                notifyListener(4, "PAUSE_AFTER_SEEKING");
            } else {
                notifyListener(3, "PLAY_AFTER_SEEKING");
            }
        }
    }

    @Override
    public void onVideoSizeChanged(IMediaPlayer player, int width, int height, int sarNum, int sarDen) {
        Log.i(TAG, "Detected video size " + width + " x " + height);
        this.videoWidth = width;
        this.videoHeight = height;
        resize(this.scaleIndex, this.rateIndex);
    }

    /**
     * Maps the player's selected audio track (type 2) back to its position in audioIds. With
     * audioIds [1, 2] and track 2 selected, it returns 1; otherwise it returns -1.
     */
    @Override
	public int getSelectedAudioTrack() {
        if (this.mediaPlayer == null) {
            return -1;
        }
        try {
            int selectedTrack = this.mediaPlayer.getSelectedTrack(2);
            if (this.audioIds != null) {
                for (int index = 0; index < this.audioIds.size(); index++) {
                    if (this.audioIds.get(index).intValue() == selectedTrack) {
                        return index;
                    }
                }
            }
            return -1;
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
            return -1;
        }
    }

    /**
     * The ratio from applyViewport is only returned while playing and not switching.
     */
    @Override
    public Rational getAspectRatio() {
        if (this.running && !this.switching) {
            return this.aspectRatio;
        }
        return null;
    }
}
