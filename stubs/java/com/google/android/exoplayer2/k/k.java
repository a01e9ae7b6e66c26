// Stand-in for ExoPlayer's com.google.android.exoplayer2.k.k (DefaultAllocator). The stand-in
// player loads nothing, so nothing is ever allocated.
package com.google.android.exoplayer2.k;

public final class k {

	public k(boolean trimOnReset, int individualAllocationSize) {
	}

	/** getTotalBytesAllocated */
	public int e() {
		// Always 0 here; the library counts allocated bytes.
		return 0;
	}
}
