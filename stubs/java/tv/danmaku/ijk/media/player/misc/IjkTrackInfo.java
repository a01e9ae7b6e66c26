// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.misc.IjkTrackInfo. The stand-in player lists
// no tracks, so it makes none.
package tv.danmaku.ijk.media.player.misc;

public abstract class IjkTrackInfo implements ITrackInfo {
}
