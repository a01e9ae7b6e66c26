// Stand-in for ExoPlayer's com.google.android.exoplayer2.i.k (TextOutput).
package com.google.android.exoplayer2.i;

import java.util.List;

public interface k {
	/** onCues */
	void a(List<b_2> cues);
}
