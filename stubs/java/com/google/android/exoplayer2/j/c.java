// Stand-in for ExoPlayer's com.google.android.exoplayer2.j.c (DefaultTrackSelector), with c.d (its
// ParametersBuilder) and c.e (SelectionOverride). The stand-in player lists no tracks, so the mapped
// track info has no renderers and the parameters select nothing.
package com.google.android.exoplayer2.j;

import com.google.android.exoplayer2.h.s;

public class c {

	public c(f.a trackSelectionFactory) {
	}

	/** getCurrentMappedTrackInfo */
	public com.google.android.exoplayer2.j.e.a c() {
		return new com.google.android.exoplayer2.j.e.a();
	}

	/** buildUponParameters */
	public d b() {
		return new d();
	}

	/** setParameters: with no tracks there is nothing to select. */
	public void a(d builder) {
	}

	public static class d {

		/** setRendererDisabled */
		public d a(int rendererIndex, boolean disabled) {
			return this;
		}

		/** setSelectionOverride */
		public d a(int rendererIndex, s groups, e override) {
			return this;
		}

		/** clearSelectionOverrides */
		public d a(int rendererIndex) {
			return this;
		}
	}

	public static final class e {
		public e(int groupIndex, int... tracks) {
		}
	}
}
