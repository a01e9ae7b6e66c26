// Stand-in for ExoPlayer's com.google.android.exoplayer2.j.e (MappingTrackSelector) and e.a
// (MappedTrackInfo): the track groups of each renderer.
package com.google.android.exoplayer2.j;

import com.google.android.exoplayer2.h.s;

public abstract class e {

	public static final class a {

		// The stand-in player lists no tracks, so there is no renderer.
		private final s[] rendererGroups = new s[0];

		/** getRendererCount */
		public int a() {
			return rendererGroups.length;
		}

		/** getTrackGroups(renderer) */
		public s b(int rendererIndex) {
			return rendererGroups[rendererIndex];
		}

		/** getTrackFormatSupport: 4 = handled; the stand-in handles what it lists. */
		public int a(int rendererIndex, int groupIndex, int trackIndex) {
			return 4;
		}
	}
}
