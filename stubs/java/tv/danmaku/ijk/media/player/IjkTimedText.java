// Stand-in for ijkplayer's tv.danmaku.ijk.media.player.IjkTimedText: one subtitle text. The
// stand-in player decodes nothing, so it never sends one.
package tv.danmaku.ijk.media.player;

public class IjkTimedText {

	private final String text;

	public IjkTimedText(String text) {
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
