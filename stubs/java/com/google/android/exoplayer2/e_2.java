// Stand-in for ExoPlayer's com.google.android.exoplayer2.e_2 (DefaultRenderersFactory). h_2 asks it
// for the video renderers when it builds a player; subclasses (FrameRateRenderer) override that step.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.d.g;
import com.google.android.exoplayer2.d.k;
import com.google.android.exoplayer2.m.e;
import com.google.android.exoplayer2.m.h;

import java.util.ArrayList;

public class e_2 {

	final Context context;

	public e_2(Context context) {
		this.context = context;
	}

	/** buildVideoRenderers: adds the video renderers to out. */
	protected void a(Context context, g<k> drmSessionManager, long allowedJoiningTimeMs, Handler eventHandler,
			h eventListener, int maxDroppedFramesToNotify, ArrayList<x> out) {
		out.add(new e(context, com.google.android.exoplayer2.f.c.a, allowedJoiningTimeMs, drmSessionManager, false,
				eventHandler, eventListener, maxDroppedFramesToNotify));
	}
}
