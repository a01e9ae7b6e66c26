// Stand-in for ExoPlayer's com.google.android.exoplayer2.i.b_2 (Cue): one subtitle text. The app
// sends lists of these with player event 9; the field a holds the text to show.
package com.google.android.exoplayer2.i;

public class b_2 {

	/** the cue text (may carry style spans) */
	public final CharSequence a;

	public b_2(CharSequence text) {
		this.a = text;
	}
}
