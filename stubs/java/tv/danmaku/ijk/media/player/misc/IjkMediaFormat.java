// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.misc.IjkMediaFormat: the stream details
// behind a track, of which the app reads the frame rate.
package tv.danmaku.ijk.media.player.misc;

public class IjkMediaFormat implements IMediaFormat {

	public final StreamMeta mMediaFormat;

	public IjkMediaFormat(StreamMeta streamMeta) {
		this.mMediaFormat = streamMeta;
	}

	public static class StreamMeta {
		private final float fps;

		public StreamMeta(float fps) {
			this.fps = fps;
		}

		/** frames per second, 0 or less when unknown */
		public float getFps() {
			return fps;
		}
	}
}
