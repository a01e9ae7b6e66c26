// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.misc.IjkMediaFormat: the stream details
// behind a track, of which the app reads the frame rate. The stand-in player lists no tracks, so
// it makes none.
package tv.danmaku.ijk.media.player.misc;

public abstract class IjkMediaFormat implements IMediaFormat {

	public StreamMeta mMediaFormat;

	public abstract static class StreamMeta {

		/** frames per second, 0 or less when unknown */
		public abstract float getFps();
	}
}
