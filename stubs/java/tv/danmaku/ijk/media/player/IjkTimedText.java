// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkTimedText: one subtitle text. The
// stand-in player decodes nothing, so it never sends one.
package tv.danmaku.ijk.media.player;

public abstract class IjkTimedText {

	public abstract String getText();
}
