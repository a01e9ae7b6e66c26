// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IMediaPlayer: the calls the app makes on the
// player its listeners receive, and the listener interfaces.
package tv.danmaku.ijk.media.player;

import tv.danmaku.ijk.media.player.misc.ITrackInfo;

public interface IMediaPlayer {

	ITrackInfo[] getTrackInfo();

	void start();

	void seekTo(long msec);

	interface OnBufferingUpdateListener {
		void onBufferingUpdate(IMediaPlayer player, int percent);
	}

	interface OnCompletionListener {
		void onCompletion(IMediaPlayer player);
	}

	interface OnErrorListener {
		boolean onError(IMediaPlayer player, int what, int extra);
	}

	/** what: 3 video rendering start, 701 buffering start, 702 buffering end */
	interface OnInfoListener {
		boolean onInfo(IMediaPlayer player, int what, int extra);
	}

	interface OnPreparedListener {
		void onPrepared(IMediaPlayer player);
	}

	interface OnSeekCompleteListener {
		void onSeekComplete(IMediaPlayer player);
	}

	interface OnVideoSizeChangedListener {
		void onVideoSizeChanged(IMediaPlayer player, int width, int height, int sarNum, int sarDen);
	}

	interface OnTimedTextListener {
		void onTimedText(IMediaPlayer player, IjkTimedText text);
	}
}
