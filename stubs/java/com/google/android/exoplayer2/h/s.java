// Stand-in for ExoPlayer's com.google.android.exoplayer2.h.s (TrackGroupArray).
package com.google.android.exoplayer2.h;

public final class s {

	/** number of groups */
	public final int b;
	private final r[] groups;

	public s(r... groups) {
		this.groups = groups;
		this.b = groups.length;
	}

	/** get(i) */
	public r a(int index) {
		return groups[index];
	}
}
