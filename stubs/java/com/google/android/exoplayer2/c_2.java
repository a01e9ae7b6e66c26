// Stand-in for ExoPlayer's com.google.android.exoplayer2.c_2 (DefaultLoadControl) and its builder
// c_2.a. The stand-in player loads nothing, so the settings are accepted and not used.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.k.k;

public class c_2 {

	public static class a {

		/** setAllocator */
		public a a(k allocator) {
			return this;
		}

		/** setBufferDurationsMs */
		public a a(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferAfterRebufferMs) {
			return this;
		}

		/** setTargetBufferBytes */
		public a a(int targetBufferBytes) {
			return this;
		}

		/** setPrioritizeTimeOverSizeThresholds */
		public a a(boolean prioritizeTimeOverSize) {
			return this;
		}

		/** build */
		public c_2 a() {
			return new c_2();
		}
	}
}
