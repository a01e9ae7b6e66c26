// Stand-in for ExoPlayer's com.google.android.exoplayer2.j.g (TrackSelectionArray): the selection of
// each renderer, null where none.
package com.google.android.exoplayer2.j;

public class g {

	private final f[] selections;

	public g(f... selections) {
		this.selections = selections;
	}

	/** get(renderer) */
	public f a(int rendererIndex) {
		// An index out of range gives null here; the library throws.
		return (rendererIndex >= 0 && rendererIndex < selections.length) ? selections[rendererIndex] : null;
	}
}
