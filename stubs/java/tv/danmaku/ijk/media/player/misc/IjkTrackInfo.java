// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.misc.IjkTrackInfo. The stand-in player lists
// no tracks, so it makes none.
package tv.danmaku.ijk.media.player.misc;

public class IjkTrackInfo implements ITrackInfo {

	private final int trackType;
	private final String language;
	private final String infoInline;
	private final IjkMediaFormat format;

	public IjkTrackInfo(int trackType, String language, String infoInline, IjkMediaFormat format) {
		this.trackType = trackType;
		this.language = language;
		this.infoInline = infoInline;
		this.format = format;
	}

	@Override
	public IMediaFormat getFormat() {
		return format;
	}

	@Override
	public String getInfoInline() {
		return infoInline;
	}

	@Override
	public int getTrackType() {
		return trackType;
	}

	@Override
	public String getLanguage() {
		return language;
	}
}
