// Stand-in for ExoPlayer's com.google.android.exoplayer2.ad (Timeline) and ad.a (Timeline.Period).
package com.google.android.exoplayer2;

public abstract class ad {

	/** isEmpty */
	public abstract boolean a();

	/** getPeriod(index, period to fill) */
	public abstract ad.a a(int periodIndex, ad.a period);

	public static class a {
		long positionInWindowMs = 0;

		/** Start of the period within its window, in ms. */
		public long c() {
			return positionInWindowMs;
		}
	}
}
