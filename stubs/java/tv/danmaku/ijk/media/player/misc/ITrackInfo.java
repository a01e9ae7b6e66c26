// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.misc.ITrackInfo.
package tv.danmaku.ijk.media.player.misc;

public interface ITrackInfo {

	IMediaFormat getFormat();

	/** readable description (codec, bitrate, ...) */
	String getInfoInline();

	/** 1 video, 2 audio, 3 timed text, 4 subtitle */
	int getTrackType();

	String getLanguage();
}
