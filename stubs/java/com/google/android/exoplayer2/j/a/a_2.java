// Stand-in for ExoPlayer's com.google.android.exoplayer2.j.a.a_2 (AdaptiveTrackSelection.Factory).
package com.google.android.exoplayer2.j.a;

import com.google.android.exoplayer2.j.f;
import com.google.android.exoplayer2.k.l;

public class a_2 implements f.a {

	/**
	 * The bandwidth meter is ignored here, unlike ExoPlayer, whose factory keeps it for adaptive
	 * selections.
	 */
	public a_2(l bandwidthMeter) {
	}
}
