// Stand-in for ExoPlayer's com.google.android.exoplayer2.h_2 (ExoPlayerFactory): builds the
// stand-in player ac, letting the renderers factory add its video renderers first.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

public final class h_2 {

	private h_2() {
	}

	/** newSimpleInstance(renderers, track selector, load control) */
	public static ac a(e_2 renderersFactory, com.google.android.exoplayer2.j.c trackSelector, c_2 loadControl) {
		ArrayList<x> renderers = new ArrayList<>();
		// Only video renderers are built, unlike the library.
		renderersFactory.a(renderersFactory.context, null, 5000, new Handler(Looper.getMainLooper()), null, 50, renderers);
		return new ac(renderers.size());
	}
}
