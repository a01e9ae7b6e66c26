// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.misc.IMediaFormat (a track's format).
package tv.danmaku.ijk.media.player.misc;

public interface IMediaFormat {
}
