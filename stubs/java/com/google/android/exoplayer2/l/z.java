// Stand-in for ExoPlayer's com.google.android.exoplayer2.l.z (Util), the one helper the app uses.
package com.google.android.exoplayer2.l;

public final class z {

	private z() {
	}

	/** inferContentType from the last path segment: 0 DASH, 1 SmoothStreaming, 2 HLS, 3 other. */
	public static int j(String fileName) {
		String name = fileName.toLowerCase(java.util.Locale.US);
		if (name.endsWith(".mpd")) return 0;
		// The library also matches ".ism/manifest" endings; this stub does not.
		if (name.endsWith(".ism") || name.endsWith(".isml")) return 1;
		if (name.endsWith(".m3u8")) return 2;
		return 3;
	}
}
