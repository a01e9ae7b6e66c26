// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkMediaPlayer (the fork the app uses, with
// setAudioShift, setVolumeBoost and setDeint): a media engine that decodes nothing. setDataSource
// logs the path; prepareAsync posts "buffering start" (info 701) to the main Looper and opens the
// path's URL, then posts onPrepared and "buffering end" (info 702), or onError (what -10000,
// ijkplayer's own error) when it cannot be opened (refused, an HTTP error such as 404); the
// position runs with the clock while prepared and started; seekTo posts onSeekComplete; the
// duration is unknown (0, as for a live stream); no track, video size, subtitle, codec choice or
// completion is ever reported.
package tv.danmaku.ijk.media.player;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.net.URL;

import tv.danmaku.ijk.media.player.misc.IjkTrackInfo;

public class IjkMediaPlayer implements IMediaPlayer {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnPreparedListener onPreparedListener = null;
	private OnInfoListener onInfoListener = null;
	private OnSeekCompleteListener onSeekCompleteListener = null;
	private OnErrorListener onErrorListener = null;
	private String dataSource = null;
	private boolean prepared = false;
	private boolean started = false;
	private long basePositionMs = 0;
	// Clock reading since which the position advances, or -1 while it stands still.
	private long playingSinceMs = -1;
	// Bumped by prepareAsync, stop, reset and release, so steps posted earlier do nothing.
	private int generation = 0;

	public IjkMediaPlayer() {
	}

	// Folds the time played so far into the base position, then runs the clock only while prepared
	// and started.
	private void restartClock() {
		basePositionMs = getCurrentPosition();
		playingSinceMs = (prepared && started) ? SystemClock.elapsedRealtime() : -1;
	}

	private void post(final int gen, final Runnable step) {
		handler.post(() -> {
			if (gen == generation) step.run();
		});
	}

	private void info(int what) {
		if (onInfoListener != null) onInfoListener.onInfo(this, what, 0);
	}

	public void setOption(int category, String name, String value) {
	}

	public void setOption(int category, String name, long value) {
	}

	public void setDataSource(String path) throws IOException {
		if (path == null || path.isEmpty()) throw new IOException("no data source");
		Log.i("IjkMediaPlayer", "setDataSource " + path);
		dataSource = path;
	}

	public void prepareAsync() {
		if (dataSource == null) throw new IllegalStateException("no data source");
		final int gen = ++generation;
		final String path = dataSource;
		post(gen, () -> {
			info(701);
			new Thread(() -> {
				try {
					// A path without a scheme is a file.
					new URL(new URL("file:"), path).openStream().close();
				} catch (IOException e) {
					Log.w("IjkMediaPlayer", "cannot open " + path + ": " + e);
					post(gen, () -> {
						if (onErrorListener != null) onErrorListener.onError(this, -10000, 0);
					});
					return;
				}
				post(gen, () -> {
					prepared = true;
					restartClock();
					if (onPreparedListener != null) onPreparedListener.onPrepared(this);
					post(gen, () -> info(702));
				});
			}).start();
		});
	}

	@Override
	public void start() {
		started = true;
		restartClock();
	}

	public void pause() {
		started = false;
		restartClock();
	}

	public void stop() {
		started = false;
		restartClock();
		prepared = false;
		generation++;
	}

	public void reset() {
		stop();
		dataSource = null;
		basePositionMs = 0;
	}

	public void release() {
		reset();
		onPreparedListener = null;
		onInfoListener = null;
		onSeekCompleteListener = null;
		onErrorListener = null;
	}

	@Override
	public void seekTo(long msec) {
		basePositionMs = Math.max(0, msec);
		if (playingSinceMs >= 0) playingSinceMs = SystemClock.elapsedRealtime();
		if (prepared) post(generation, () -> {
			if (onSeekCompleteListener != null) onSeekCompleteListener.onSeekComplete(this);
		});
	}

	/** Duration in ms: unknown (0), as for a live stream. */
	public long getDuration() {
		return 0;
	}

	public long getCurrentPosition() {
		return basePositionMs + (playingSinceMs < 0 ? 0 : SystemClock.elapsedRealtime() - playingSinceMs);
	}

	/** No tracks are listed. */
	@Override
	public IjkTrackInfo[] getTrackInfo() {
		return new IjkTrackInfo[0];
	}

	/** Selected track of a type (1 video, 2 audio, 3 timed text): none. */
	public int getSelectedTrack(int trackType) {
		return -1;
	}

	public void selectTrack(int trackIndex) {
	}

	public void deselectTrack(int trackIndex) {
	}

	public int getVideoSarNum() {
		return 0;
	}

	public int getVideoSarDen() {
		return 0;
	}

	public long getVideoCachedBytes() {
		return 0;
	}

	public long getAudioCachedBytes() {
		return 0;
	}

	// Nothing is decoded or played out, so the output settings below are accepted and not used.

	public void setDisplay(SurfaceHolder holder) {
	}

	public void setScreenOnWhilePlaying(boolean screenOn) {
	}

	public void setAudioStreamType(int streamType) {
	}

	public void setVolume(float left, float right) {
	}

	public void setAudioShift(int shift) {
	}

	public void setVolumeBoost(float boost) {
	}

	public void setDeint(boolean enabled) {
	}

	public void setOnPreparedListener(OnPreparedListener listener) {
		onPreparedListener = listener;
	}

	public void setOnInfoListener(OnInfoListener listener) {
		onInfoListener = listener;
	}

	public void setOnSeekCompleteListener(OnSeekCompleteListener listener) {
		onSeekCompleteListener = listener;
	}

	public void setOnErrorListener(OnErrorListener listener) {
		onErrorListener = listener;
	}

	// The events of the listeners below never happen here: the stand-in does not end, and decodes no
	// video, subtitle or codec.

	public void setOnCompletionListener(OnCompletionListener listener) {
	}

	public void setOnBufferingUpdateListener(OnBufferingUpdateListener listener) {
	}

	public void setOnTimedTextListener(OnTimedTextListener listener) {
	}

	public void setOnVideoSizeChangedListener(OnVideoSizeChangedListener listener) {
	}

	public void setOnMediaCodecSelectListener(OnMediaCodecSelectListener listener) {
	}

	public interface OnMediaCodecSelectListener {
		String onMediaCodecSelect(IMediaPlayer player, String mimeType, int profile, int level);
	}

	public static class DefaultMediaCodecSelector implements OnMediaCodecSelectListener {
		/** Name of the codec chosen for the format: none, nothing is decoded. */
		@Override
		public String onMediaCodecSelect(IMediaPlayer player, String mimeType, int profile, int level) {
			return null;
		}
	}
}
