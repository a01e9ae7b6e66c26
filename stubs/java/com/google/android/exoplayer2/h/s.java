// Stand-in for ExoPlayer's com.google.android.exoplayer2.h.s (TrackGroupArray). The stand-in player
// lists no tracks, so it holds no group.
package com.google.android.exoplayer2.h;

public final class s {

	private final r[] groups = new r[0];
	/** number of groups */
	public final int b = groups.length;

	/** get(i) */
	public r a(int index) {
		return groups[index];
	}
}
