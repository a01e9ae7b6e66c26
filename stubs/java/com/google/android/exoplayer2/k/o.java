// Stand-in for ExoPlayer's com.google.android.exoplayer2.k.o (DefaultHttpDataSourceFactory). Its
// data sources open nothing.
package com.google.android.exoplayer2.k;

public class o implements g.a {

	public o(String userAgent, l listener) {
	}

	public o(String userAgent, l listener, int connectTimeoutMs, int readTimeoutMs, boolean allowCrossProtocolRedirects) {
	}

	@Override
	public g a() {
		return new g() {
		};
	}
}
