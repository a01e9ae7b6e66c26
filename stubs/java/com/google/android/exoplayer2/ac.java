// Stand-in for ExoPlayer's com.google.android.exoplayer2.ac (SimpleExoPlayer, as the app's obfuscated
// build names it): a media engine that decodes nothing. prepare logs the media's URI, posts
// BUFFERING to the main Looper and opens the URI, then posts READY, or the player error (f_2, and
// the state idle) when it cannot be opened (refused, an HTTP error such as 404); the position runs
// with the clock while READY and playing; a seek posts BUFFERING, READY and "seek processed"; the
// duration is unknown (a live stream), and no track, video size or cue is ever reported. States:
// 1 idle, 2 buffering, 3 ready.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;

public class ac {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<v.a> listeners = new ArrayList<>();
	private final int rendererCount;
	private final ad timeline = new ad() {
		@Override
		public boolean a() {
			return state == 1;
		}

		@Override
		public ad.a a(int periodIndex, ad.a period) {
			// A single period that starts where the window starts.
			period.positionInWindowMs = 0;
			return period;
		}
	};
	private int state = 1;
	private boolean playWhenReady = false;
	private long basePositionMs = 0;
	// Clock reading since which the position advances, or -1 while it stands still.
	private long playingSinceMs = -1;
	// Bumped by prepare and release, so steps posted for an older source do nothing.
	private int generation = 0;
	private boolean released = false;

	ac(int rendererCount) {
		this.rendererCount = rendererCount;
	}

	// Folds the time played so far into the base position, then runs the clock only while READY
	// and playing.
	private void restartClock() {
		basePositionMs = e();
		playingSinceMs = (state == 3 && playWhenReady) ? SystemClock.elapsedRealtime() : -1;
	}

	private void setState(int newState) {
		state = newState;
		restartClock();
		for (v.a listener : new ArrayList<>(listeners)) listener.a(playWhenReady, state);
	}

	private void post(final int gen, final Runnable step) {
		handler.post(() -> {
			if (gen == generation && !released) step.run();
		});
	}

	// Buffering, then ready, each as its own main-Looper message.
	private void bufferThenReady(final int gen, final boolean seek) {
		post(gen, () -> {
			setState(2);
			post(gen, () -> {
				setState(3);
				if (seek) for (v.a listener : new ArrayList<>(listeners)) listener.a();
			});
		});
	}

	/** release */
	public void a() {
		released = true;
		generation++;
		playingSinceMs = -1;
		state = 1;
	}

	/** setPlayWhenReady */
	public void a(boolean playWhenReady) {
		// No listener is told of the change here; the library calls onPlayerStateChanged when the
		// flag changes.
		this.playWhenReady = playWhenReady;
		restartClock();
	}

	/** seekTo(ms) */
	public void a(long positionMs) {
		basePositionMs = Math.max(0, positionMs);
		if (playingSinceMs >= 0) playingSinceMs = SystemClock.elapsedRealtime();
		if (state != 1) bufferThenReady(generation, true);
	}

	/** setVolume(0..1): nothing is played out, so the volume is not kept. */
	public void a(float volume) {
	}

	/** Type of renderer i: every renderer built here is a video renderer (2); -2 for none. */
	public int a(int rendererIndex) {
		// An index out of range gives -2 here; the library throws for a bad renderer index.
		return (rendererIndex >= 0 && rendererIndex < rendererCount) ? 2 : -2;
	}

	/** setVideoSurface: nothing is decoded, so nothing is drawn on the surface. */
	public void a(Surface surface) {
	}

	/** prepare(MediaSource) */
	public void a(com.google.android.exoplayer2.h.k mediaSource) {
		if (released) throw new IllegalStateException("player released");
		Log.i("ExoPlayer", "prepare " + mediaSource);
		state = 1;
		basePositionMs = 0;
		playingSinceMs = -1;
		final int gen = ++generation;
		post(gen, () -> setState(2));
		new Thread(() -> {
			try {
				// A path without a scheme is a file.
				new URL(new URL("file:"), mediaSource.toString()).openStream().close();
			} catch (IOException e) {
				Log.w("ExoPlayer", "cannot open " + mediaSource + ": " + e);
				post(gen, () -> {
					state = 1;
					for (v.a listener : new ArrayList<>(listeners)) listener.a(new f_2());
				});
				return;
			}
			post(gen, () -> setState(3));
		}).start();
	}

	/** addListener */
	public void a(v.a listener) {
		listeners.add(listener);
	}

	/** addVideoListener: nothing is decoded, so no video size is ever reported. */
	public void a(com.google.android.exoplayer2.m.g listener) {
	}

	/** addTextOutput: nothing is decoded, so no cue is ever reported. */
	public void a(com.google.android.exoplayer2.i.k output) {
	}

	/** removeListener */
	public void b(v.a listener) {
		listeners.remove(listener);
	}

	/** removeVideoListener */
	public void b(com.google.android.exoplayer2.m.g listener) {
	}

	/** removeTextOutput */
	public void b(com.google.android.exoplayer2.i.k output) {
	}

	/** Current period index: there is one period. */
	public int b() {
		return 0;
	}

	/** Duration in ms: unknown, as for a live stream. */
	public long d() {
		// -1 here; the library gives C.TIME_UNSET (Long.MIN_VALUE + 1) for an unknown duration.
		return -1;
	}

	/** Position in ms. */
	public long e() {
		return basePositionMs + (playingSinceMs < 0 ? 0 : SystemClock.elapsedRealtime() - playingSinceMs);
	}

	/** Buffered percentage: all that is needed once READY. */
	public int g() {
		return state == 3 ? 100 : 0;
	}

	/** Video format: none, nothing is decoded. */
	public l_2 h() {
		return null;
	}

	/** Current timeline: empty until a source is prepared. */
	public ad l() {
		return timeline;
	}
}
