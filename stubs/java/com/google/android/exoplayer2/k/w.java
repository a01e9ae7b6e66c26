// Stand-in for ExoPlayer's com.google.android.exoplayer2.k.w (UdpDataSource). Opens nothing.
package com.google.android.exoplayer2.k;

public class w implements g {

	public w(l listener) {
	}
}
