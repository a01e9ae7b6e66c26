/*
 * Wraps one replaceable playback backend (IjkPlayer, ExoPlayerWrapper or NativePlayer) and picks
 * its type per item from a decoder name. That name comes from the item's PlayedUrlCache entry,
 * then the decoder preference, then DecoderSelector when the choice is auto. Volume and mute are
 * kept here and pushed either to the system music stream or to the backend, with software boost
 * above 1 for IjkPlayer. Surface size and the layout set by setAspectLayout produce a 16:9 crop
 * rectangle and an even-odd clip path. Audio focus is requested at construction, and release stops
 * the backend, abandons focus and saves volume and mute.
 */
package com.belrivio.pp.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.media.AudioManager;
import android.text.TextUtils;
import android.util.Rational;
import android.view.SurfaceView;

import com.alexplay.appax.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.carousel.FloatExpr;

public class PlaybackController {

    /**
     * Phases of a decoder reset, stored as strings by saveDecoderResetState and read back by
     * loadDecoderResetState; RESET_NONE is stored as null.
     */
    private static final int RESET_NONE = 0;
    private static final int NATIVE_RESETTING = 1;
    private static final int NATIVE_RELEASING = 2;
    private static final int IJK_RESETTING = 3;
    private static final int IJK_RELEASING = 4;

    /**
     * Applied in list order by resolveUrl, each filter receiving the previous one's result; when
     * null, no filtering happens.
     */
    private static java.util.ArrayList<com.belrivio.pp.source.LinkResolver> urlFilters;

    /**
     * At most one backend at a time; selectDecoder keeps it when the type matches and otherwise
     * stops and replaces it. It is null before the first open and after release.
     */
    private PlayerBase backend = null;

    private SurfaceView surface = null;

    /**
     * Handed to every backend that selectDecoder creates, and to the current one by
     * setRenderTarget.
     */
    protected PlayerEventListener renderTarget = null;

    public static final String[] ONOFF_MODES = new String[] { "default", "off", "on" };

    /**
     * Option names for settings, each list starting with "default".
     */
    public static final String[] ASPECT_RATIOS = new String[] { "default", "original", "4:3", "16:9", "16:10", "14:9", "221:100", "5:4" };

    public static final String[] SCALE_MODES = new String[] { "default", "normal", "fitWidth", "stretch" };

    /**
     * readSurfaceSize stores these in landscape order (width not less than height), while
     * setSurfaceSize stores them as given; the crop fields are derived from them by
     * updateCropRect.
     */
    public int surfaceWidth = 0;
    public int surfaceHeight = 0;
    public int cropWidth = 0;
    public int cropHeight = 0;
    public int cropX = 0;
    public int cropY = 0;

    /**
     * Layout inputs from setAspectLayout; updateCropRect does nothing until the scalers are
     * non-null and the ratios are non-zero.
     */
    private FloatExpr sourceScaler = null;
    private float sourceRatio = 0;
    private FloatExpr targetScaler = null;

    private float targetRatio = 0;
    private float panOffset = 0;
    /**
     * Created on the first crop update and rewound on each later one, so callers get the same
     * instance; null until then.
     */
    private Path clipPath = null;

    private boolean pipMode = false;
    private boolean multiWindow = false;
    private final boolean useSystemVolume;

    /**
     * Reads the view only while the stored size is empty, swapping to landscape: a 1080x1920 view
     * is stored as 1920x1080.
     */
    private void readSurfaceSize() {
        if (surface != null && isSurfaceEmpty()) {
            surfaceWidth = surface.getWidth();
            surfaceHeight = surface.getHeight();
            if (surfaceWidth < surfaceHeight) {
                int temp = surfaceWidth;
                surfaceWidth = surfaceHeight;
                surfaceHeight = temp;
            }
            updateCropRect();
        }
    }

    private void updateCropRect() {
        // If any input is zero or missing, the crop fields and path keep their previous values.
        if (surfaceWidth != 0 && surfaceHeight != 0 && sourceScaler != null && sourceRatio != 0 && targetScaler != null && targetRatio != 0) {
            float dw = 0;
            float dh = 0;

            // Keep the cut-out at 16:9, shrinking whichever side is too long
            if (surfaceWidth * sourceScaler.evaluate(surfaceWidth, surfaceHeight) / (surfaceHeight * sourceRatio) > 16f / 9f) {
                // Too wide: the pan offset trims the height by 2*panOffset of the surface height,
                // and dw is chosen so the remaining width is 16/9 of the remaining height.
                dh = surfaceHeight * 2 * panOffset;
                // Example: 2000x1000 surface, scaler 1, sourceRatio 1, pan 0 gives 2.0 > 1.78, so
                // dh = 0 and dw = 2000 - 1777.8 = 222.2, giving cropWidth 1778 and cropHeight
                // 1000.
                dw = surfaceWidth * sourceScaler.evaluate(surfaceWidth, surfaceHeight) - (surfaceHeight * sourceRatio - dh) * 16f / 9f;
            } else {
                // Too tall, or exactly 16:9: the pan trims the width, and dh is chosen so the
                // height is 9/16 of the remaining width.
                dw = surfaceWidth * 2 * panOffset;
                dh = surfaceHeight * sourceRatio - (surfaceWidth * sourceScaler.evaluate(surfaceWidth, surfaceHeight) - dw) * 9f / 16f;
            }
            cropWidth = Math.round(surfaceWidth * sourceScaler.evaluate(surfaceWidth, surfaceHeight) - dw);
            cropHeight = Math.round(surfaceHeight * sourceRatio - dh);
            // Half of each trimmed amount is added so the crop stays centred in the scaled area;
            // in the example, with targetScaler 0 and targetRatio 1, this gives cropX = 111 and
            // cropY = 0.
            cropX = Math.round(surfaceWidth * targetScaler.evaluate(surfaceWidth, surfaceHeight) + dw / 2f);
            cropY = Math.round(surfaceHeight * targetRatio - surfaceHeight * sourceRatio + dh / 2f);
            if (clipPath == null) clipPath = new Path();
            clipPath.rewind();
            // With EVEN_ODD filling, the second rectangle punches a hole, so the path covers the
            // surface except the crop area.
            clipPath.addRect(0, 0, surfaceWidth, surfaceHeight, Path.Direction.CW);
            clipPath.addRect(cropX, cropY, cropX + cropWidth, cropY + cropHeight, Path.Direction.CW);
            clipPath.setFillType(Path.FillType.EVEN_ODD);

        }

    }

    /**
     * Volume can go above 1 only with the IjkPlayer backend or when no backend is active. Above 1
     * it is applied as software gain by setVolumeBoost, and any other active backend is capped at
     * 1. Negative values are raised to 0.
     */
    private void clampVolume() {
        // The limit is 2 in those cases, and isBackendActive requires a running backend, so a
        // stopped non-Ijk backend still allows up to 2.
        float cap = (isBackendActive() && !(backend instanceof IjkPlayer)) ? 1f : 2f;
        if (volume > cap) volume = cap;
        if (volume < 0) volume = 0;
    }

    /**
     * The key is the resolved URL; a null item gives a null key, which saveDecoderForUrl ignores.
     */
    public static void saveDecoderForItem(Track item, String decoder) {
        String key = resolveUrl(item);
        saveDecoderForUrl(key, decoder);
    }

    /**
     * Reuses an existing entry so its other fields survive, stamps the time and writes the whole
     * cache on every call.
     */
    public static void saveDecoderForUrl(String url, String decoder) {
        if (TextUtils.isEmpty(url)) return;
        PlayedUrlCache.PlaybackEntry entry = PlayedUrlCache.findEntry(url);
        if (entry == null) entry = new PlayedUrlCache.PlaybackEntry();
        entry.decoder = decoder;
        entry.lastModified = System.currentTimeMillis();
        PlayedUrlCache.putEntry(url, entry);
        PlayedUrlCache.save();
    }

    /**
     * One unit of delta is 0.025, so 40 volumeUp steps go from 0 to 1. A value within 0.005 of 1
     * snaps to 1, and a step that crosses 1 stops there: 0.99 + 0.025 becomes 1, and the next step
     * gives 1.025. Any step unmutes, and nothing changes when syncVolumeFromSystem refuses.
     */
    private void stepVolume(float delta) {
        if (!syncVolumeFromSystem(true)) return;
        if (volume > 0.995f && volume < 1.005f) volume = 1;
        float prev = volume;
        volume += delta * 0.025f;
        if ((prev < 1 && volume > 1) || (prev > 1 && volume < 1)) volume = 1;
        muted = false;
        applyVolume(true);
    }

    /**
     * hw and sw both use IjkPlayer and differ only in the MediaCodec flag; hw_plus uses
     * ExoPlayerWrapper; any other name, null included, uses NativePlayer.
     */
    private void selectDecoder(String name) {
        if (MainActivity.instance.getString(R.string.array_decoder_value_hw).equals(name) || MainActivity.instance.getString(R.string.array_decoder_value_sw).equals(name)) {
            if (backend != null && !(backend instanceof IjkPlayer)) {
                backend.stop();
                backend = null;
            }
            // A new backend must get the current surface and listener, because the old one held
            // them.
            if (backend == null) {
                backend = new IjkPlayer(this);
                backend.setSurfaceView(surface);
                backend.setListener(renderTarget);
            }
            ((IjkPlayer) backend).setUseMediaCodec(MainActivity.instance.getString(R.string.array_decoder_value_hw).equals(name));
        } else if (MainActivity.instance.getString(R.string.array_decoder_value_hw_plus).equals(name)) {
            if (backend != null && !(backend instanceof ExoPlayerWrapper)) {
                backend.stop();
                backend = null;
            }
            if (backend == null) {
                backend = new ExoPlayerWrapper(this);
                backend.setSurfaceView(surface);
                backend.setListener(renderTarget);
            }
        } else {
            if (backend != null && !(backend instanceof NativePlayer)) {
                backend.stop();
                backend = null;
            }
            if (backend == null) {
                backend = new NativePlayer(this);
                backend.setSurfaceView(surface);
                backend.setListener(renderTarget);
            }
        }
    }

    /**
     * Starts from item.title, drops everything before the first "UDP" matched in any case
     * ("relay/udp/5000" becomes "udp/5000"), then appends the token; null when the item, its title
     * or a filter result is null.
     */
    public static String resolveUrl(Track item) {
        if (item == null || item.title == null) return null;
        String url = item.title;
        if (urlFilters != null) {
            for (com.belrivio.pp.source.LinkResolver f : urlFilters) url = f.resolve(url);
        }
        if (url == null) return null;
        int udp = url.toUpperCase().indexOf("UDP");
        if (udp != -1) url = url.substring(udp);
        if (item.token != null) url = url + item.token;
        return url;
    }

    /**
     * Unknown phases store null, which loadDecoderResetState reads as RESET_NONE. With immediate
     * set, commit writes synchronously, so the phase is saved before the call returns; otherwise
     * apply saves it in the background.
     */
    @SuppressLint("ApplySharedPref")
    static void saveDecoderResetState(int phase, boolean immediate) {
        String value;
        SharedPreferences.Editor edit = MainActivity.preferences.edit();
        switch (phase) {
            case NATIVE_RESETTING:   value = "native_resetting";   break;
            case NATIVE_RELEASING:   value = "native_releasing";   break;
            case IJK_RESETTING:      value = "hw_sw_resetting";    break;
            case IJK_RELEASING:      value = "hw_sw_releasing";    break;
            default:                 value = null;                 break;
        }
        edit.putString("pref_key_decoder_reset_state", value);
        if (immediate) edit.commit();
        else edit.apply();
    }

    /**
     * A missing or unrecognised value yields RESET_NONE.
     */
    static int loadDecoderResetState() {
        String value = MainActivity.preferences.getString("pref_key_decoder_reset_state", null);
        if (value == null) return RESET_NONE;
        switch (value) {
            case "native_resetting":   return NATIVE_RESETTING;
            case "native_releasing":   return NATIVE_RELEASING;
            case "hw_sw_resetting":    return IJK_RESETTING;
            case "hw_sw_releasing":    return IJK_RELEASING;
            default:                   return RESET_NONE;
        }
    }

    /**
     * Values from 0 to 1 map onto the stream level, and values above 1 act only as IjkPlayer
     * boost. The constructor loads it from preferences and release saves it.
     */
    protected float volume = 0.5f;

    protected boolean muted = false;

    /**
     * One-shot flag: when setting level 0 fails, the next applyVolume forces level 1.
     */
    private boolean volumeRetry = false;

    protected AudioManager audioManager = null;

    /**
     * Set by a granted request or a GAIN callback, and cleared by a transient or permanent loss.
     */
    private boolean hasAudioFocus = false;

    protected AudioManager.OnAudioFocusChangeListener audioFocusListener = null;

    public Track getCurrentItem() {
        return (backend != null) ? backend.getChannel() : null;
    }

    public String[] getTrackNames() {
        return (backend != null) ? backend.getUrls() : null;
    }

    public boolean isHardwareReady() {
        return (backend instanceof IjkPlayer && backend.isRunning() && !backend.isSeekable());
    }

    public int getVideoTrack() {
        return (backend != null) ? backend.getAspectRatioIndex() : 0;
    }

    public int getAudioTrack() {
        return (backend != null) ? backend.getScaleIndex() : 0;
    }

    /**
     * Keeps the ratio between 1 and 2.39: 9:16 becomes 1:1, 2.5 becomes 239:100, 4:3 is returned
     * as is, and no ratio gives 16:9.
     */
    public Rational getPictureInPictureRatio() {
        Rational ratio = (backend != null) ? backend.getAspectRatio() : null;
        if (ratio == null) return new Rational(16, 9);
        if (ratio.floatValue() < 1) return new Rational(1, 1);
        else if (ratio.floatValue() > 2.39f) return new Rational(239, 100);
        else return ratio;
    }

    public int getPlaylistIndex() {
        return (backend != null) ? backend.getRateIndex() : 0;
    }

    public boolean isPictureInPicture() {
        return pipMode;
    }

    public boolean isMultiWindow() {
        return multiWindow;
    }

    public Path getClipPath() {
        return clipPath;
    }

    public Bitmap getCurrentFrame() {
        return (backend != null) ? backend.captureFrame() : null;
    }

    public boolean isStalled() {
        return backend != null && backend.isSeekable();
    }

    /**
     * Without a backend, reads PlayedUrlCache directly.
     */
    public long getStoredPosition(String url) {
        return (backend != null) ? backend.getCacheTime(url) : PlayedUrlCache.getPosition(url);
    }

    /**
     * System volume is not used on BRAVIA models below Android M, when volume is locked, or when
     * volume control is disabled. MainActivity.instance and preferences must already exist, and
     * focus is requested before the saved volume is read.
     */
    public PlaybackController() {
        final String mnf = android.os.Build.MODEL;
        this.useSystemVolume = !(mnf != null && mnf.toUpperCase().contains("BRAVIA") && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) && !MainActivity.volumeLocked && MainActivity.volumeControlEnabled;
        requestAudioFocus();
        volume = MainActivity.preferences.getFloat("pref_key_volume", 0.5f);
        muted = MainActivity.preferences.getBoolean("pref_key_mute", false);
        PlayedUrlCache.load();
    }

    /**
     * Does nothing while focus is held; creates the manager and listener once, and sets the flag
     * only when the request is granted.
     */
    public void requestAudioFocus() {
        if (hasAudioFocus) return;
        if (audioManager == null) audioManager = (AudioManager) MainActivity.instance.getSystemService(Context.AUDIO_SERVICE);
        if (audioFocusListener == null) {
            audioFocusListener = new AudioManager.OnAudioFocusChangeListener() {
                @Override
                public void onAudioFocusChange(int focusChange) {
                    switch (focusChange) {
                        // Ducking leaves the focus flag as it is.
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                            break;
                        case AudioManager.AUDIOFOCUS_GAIN:
                            hasAudioFocus = true;
                            break;
                        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        case AudioManager.AUDIOFOCUS_LOSS:
                            hasAudioFocus = false;
                            break;
                    }
                }
            };
        }
        if (audioManager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            hasAudioFocus = true;
        }
    }

    /**
     * With the system-volume preference on (default true), returns false without focus, and
     * callers then drop the change. In strict mode, a system level more than 1/3 away from our
     * volume (capped at 1) replaces it: max 15 and level 10 give 0.667, so a volume of 0.2 becomes
     * 0.667. A zero max or an out-of-range reading keeps the volume.
     */
    private boolean syncVolumeFromSystem(boolean strict) {
        if (MainActivity.preferences.getBoolean("pref_key_change_system_volume", true)) {
            if (!hasAudioFocus) return false;

            if (strict && useSystemVolume) {
                int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                if (max <= 0) return true;
                float cur = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) max;
                if (cur < 0 || cur > 1) return true;
                float v = volume > 1 ? 1 : volume;
                if (Math.abs(cur - v) > 0.33333334f) volume = cur;
            }

        }
        return true;
    }

    void applyVolume(boolean changed) {
        // Unless changed is true, this runs only when the system volume is not used.
        if (!(changed || !useSystemVolume)) return;
        clampVolume();
        if (MainActivity.preferences.getBoolean("pref_key_change_system_volume", true)) {
            int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            boolean force = false;
            // The retry pass uses level 1 only when the stream has levels.
            if (volumeRetry) {
                force = max > 0;
                volumeRetry = false;
            }
            // With max 15: volume 0.6 gives 9, volume 1.4 gives 15 (the extra goes to boost), and
            // muted gives 0.
            int v = force ? 1 : Math.round(max * (muted ? 0 : (volume > 1 ? 1 : volume)));
            try {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, v, 0);
            } catch (Exception e) {
                // Setting zero was refused: retry once with the lowest non-zero level
                if (!MainActivity.settings.isZeroVolumeAllowed() && v == 0 && max > 0) {
                    // The nested call does the retry and the boost step, so this pass returns; if
                    // the retry also throws, its level is 1, so it does not recurse again. Other
                    // failures are ignored.
                    volumeRetry = true;
                    applyVolume(true);
                    return;
                }
            }
        } else {
            // With the preference off, the capped volume and mute flag go to the backend through
            // setPlaybackRate.
            if (backend != null) backend.setPlaybackRate((volume > 1) ? 1 : volume, muted);
        }
        // Below 1 the boost is 1.
        if (backend instanceof IjkPlayer) {
            ((IjkPlayer) backend).setVolumeBoost((volume > 1) ? (float) volume : 1);
        }
    }

    /**
     * amount is in step units, so 1 lowers the volume by 0.025.
     */
    public void reduceVolume(float amount) {
        stepVolume(-amount);
    }



    public void seekToPercent(float percent, boolean absolute) {
        if (backend != null) backend.seekToPercent(percent, absolute);
    }

    public void selectTrack(int trackIndex) {
        if (backend != null) backend.selectAudioTrack(trackIndex);
    }

    public void setSurfaceSize(int width, int height) {
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        updateCropRect();
        if (backend != null) backend.reapplySize();
    }

    public void setSurface(SurfaceView s) {
        this.surface = s;
        if (backend != null) backend.setSurfaceView(s);
    }

    public void setAspectLayout(FloatExpr scaler1, float ratio1, FloatExpr scaler2, float ratio2, float targetPos) {
        sourceScaler = scaler1;
        sourceRatio = ratio1;
        targetScaler = scaler2;
        targetRatio = ratio2;
        panOffset = targetPos;
        updateCropRect();
    }

    public void setRenderTarget(PlayerEventListener target) {
        this.renderTarget = target;
        if (backend != null) backend.setListener(target);
    }

    /**
     * Ignored while the backend is switching. The surface is measured first so the crop exists
     * before playback. The cached decoder for resolvedUrl wins over the preference, which defaults
     * to native; auto defers to DecoderSelector.applyConfig, and any other choice resets the
     * selector.
     */
    public void openUrl(String rawUrl, String resolvedUrl, int index, int total) {
        if (backend == null || !backend.isSwitching()) {
            readSurfaceSize();
            String decoder = null;
            if (resolvedUrl != null) {
                PlayedUrlCache.PlaybackEntry entry = PlayedUrlCache.findEntry(resolvedUrl);
                if (entry != null) decoder = entry.decoder;
            }
            if (decoder == null) decoder = MainActivity.preferences.getString("pref_key_decoder", MainActivity.instance.getString(R.string.array_decoder_value_native));
            if (MainActivity.instance.getString(R.string.array_decoder_value_auto).equals(decoder)) decoder = DecoderSelector.applyConfig(rawUrl, resolvedUrl, index, total);
            else DecoderSelector.reset();
            selectDecoder(decoder);
            if (backend != null) backend.play(rawUrl, resolvedUrl, index, total);
        }
    }

    public boolean requestState(boolean startFresh) {
        return (backend != null && backend.restart(startFresh));
    }

    /**
     * Without a backend, returns the cached archive for the item's resolved URL.
     */
    public long[] getItemChapters(Track item) {
        return (backend != null) ? backend.getPositions(item) : PlayedUrlCache.getArchive(resolveUrl(item));
    }

    public void seekPosition(int seekTo) {
        if (backend != null) backend.setBufferType(seekTo);
    }

    public void setPanelOffset(int offset, int target) {
        if (backend != null) backend.resize(offset, target);
    }

    /**
     * Follows the same order as openUrl, but the cache key comes from resolveUrl(item), auto calls
     * DecoderSelector.applyDecoder, and playback starts with playChannel.
     */
    public void openItem(Track item) {
        if (backend == null || !backend.isSwitching()) {
            readSurfaceSize();
            String decoder = null;
            String urlKey = resolveUrl(item);
            if (urlKey != null) {
                PlayedUrlCache.PlaybackEntry entry = PlayedUrlCache.findEntry(urlKey);
                if (entry != null) decoder = entry.decoder;
            }
            if (decoder == null) decoder = MainActivity.preferences.getString("pref_key_decoder", MainActivity.instance.getString(R.string.array_decoder_value_native));
            if (MainActivity.instance.getString(R.string.array_decoder_value_auto).equals(decoder)) decoder = DecoderSelector.applyDecoder(item);
            else DecoderSelector.reset();
            selectDecoder(decoder);
            if (backend != null) backend.playChannel(item);
        }
    }

    public void setLooping(boolean loop) {
        if (backend != null) backend.setPaused(loop);
    }

    public void setZoom(int zoom) {
        if (backend != null) backend.setZoom(zoom);
    }

    public void queueItem(Track item) {
        if (backend != null) backend.playPending(item);
    }

    /**
     * Non-strict sync only checks focus and does not adopt the system level.
     */
    public void setMuted(boolean mute) {
        if (!syncVolumeFromSystem(false)) return;
        muted = mute;
        applyVolume(true);
    }

    /**
     * Zero or negative sizes count as empty, which lets readSurfaceSize measure the view.
     */
    public boolean isSurfaceEmpty() {
        return surfaceWidth <= 0 || surfaceHeight <= 0;
    }

    public void setAudioDelay(int delay) {
        if (backend != null) backend.setAudioDelay(delay);
    }

    public boolean isRunning() {
        return backend != null && backend.isRunning();
    }

    /**
     * No-op when unchanged; on entering PiP, the crop is computed if it is still empty.
     */
    public void setPictureInPicture(boolean pictureInPicture) {
        if (pipMode == pictureInPicture) return;
        pipMode = pictureInPicture;
        if (pictureInPicture && (cropWidth == 0 || cropHeight == 0)) updateCropRect();
        if (backend != null) backend.reapplySize();

    }

    /**
     * Delegates to requestState(false), so it calls backend.restart(false) and returns that
     * result.
     */
    public boolean isActive() {
        return requestState(false);
    }

    /**
     * audioManager is set by the constructor's focus request. Volume and mute are saved in the
     * background, and the next open creates a fresh backend.
     */
    public void release() {
        if (backend != null) {
            backend.stop();
            backend = null;
        }
        audioManager.abandonAudioFocus(audioFocusListener);
        SharedPreferences.Editor edit = MainActivity.preferences.edit();
        edit.putFloat("pref_key_volume", volume);
        edit.putBoolean("pref_key_mute", muted);
        edit.apply();
    }

    /**
     * Stops playback but keeps the backend for the next item: it saves the item's stats, resets its
     * player and reports event 0. Forced, so it also stops an item that is still opening.
     */
    public void stop() {
        if (backend != null) backend.restart(true);
    }

    public void setMultiWindow(boolean multiWindow) {
        if (this.multiWindow == multiWindow) return;
        this.multiWindow = multiWindow;
        if (backend != null) backend.reapplySize();

    }

    /**
     * Running state decides the volume cap in clampVolume.
     */
    public boolean isBackendActive() {
        return backend != null && backend.isRunning();
    }

    public boolean isReady() {
        return backend != null && backend.isPrepared();
    }

    /**
     * Returns -1 when there is no backend.
     */
    public long getDuration() {
        return (backend != null) ? backend.getDuration() : -1;
    }

    public long getPosition() {
        return (backend != null) ? backend.getPosition() : 0;
    }

    public boolean hasDuration() {
        return backend != null && backend.hasDuration();
    }

    /**
     * Returns -1 when there is no backend.
     */
    public float getPlaybackSpeed() {
        return (backend != null) ? backend.getSpeed() : -1;
    }

    public int getVideoHeight() {
        return (backend != null) ? backend.getVideoHeight() : 0;
    }

    public String getDecoderName() {
        return (backend != null) ? backend.getTitle() : null;
    }

    public float getVolume() {
        return volume;
    }

    /**
     * Raises the volume one step of 0.025.
     */
    public void volumeUp() {
        stepVolume(1);
    }

    public void volumeDown() {
        stepVolume(-1);
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Returns the backend's getAudioDelay value, or 0 with no backend.
     */
    public int getRotation() {
        return (backend != null) ? backend.getAudioDelay() : 0;
    }

    public boolean isHardwarePlaying() {
        return (backend instanceof IjkPlayer && backend.isRunning());
    }

    public java.util.ArrayList<String> getAudioTracks() {
        return (backend != null) ? backend.getAudioNames() : null;
    }

    public java.util.ArrayList<String> getSubtitleTracks() {
        return (backend != null) ? backend.getSubtitleNames() : null;
    }

    /**
     * Returns -1 with no backend, unlike the 0 from the size and index getters above.
     */
    public int getCurrentTrackIndex() {
        return (backend != null) ? backend.getSelectedAudioTrack() : -1;
    }

    public java.util.ArrayList<String> getChapterNames() {
        return (backend != null) ? backend.getVideoNames() : null;
    }

    public int getChapterIndex() {
        return (backend != null) ? backend.getSubtitleIndex() : -1;
    }

    /**
     * Returns the backend's getSourceType value, or -1 with no backend.
     */
    public int getChapterCount() {
        return (backend != null) ? backend.getSourceType() : -1;
    }
}
