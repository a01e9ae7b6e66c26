// Stand-in for ExoPlayer's com.google.android.exoplayer2.k.g (DataSource) and g.a (its Factory).
// The stand-in player reads no data, so a data source offers nothing.
package com.google.android.exoplayer2.k;

public interface g {

	interface a {
		/** createDataSource */
		g a();
	}
}
