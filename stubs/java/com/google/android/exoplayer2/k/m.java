// Stand-in for ExoPlayer's com.google.android.exoplayer2.k.m (DefaultDataSource). Opens nothing.
package com.google.android.exoplayer2.k;

import android.content.Context;

public class m implements g {

	public m(Context context, l listener, String userAgent, boolean allowCrossProtocolRedirects) {
	}
}
