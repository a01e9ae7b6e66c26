// Stand-in for ExoPlayer's com.google.android.exoplayer2.l_2 (Format): the fields the app reads.
package com.google.android.exoplayer2;

public class l_2 {
	/** bitrate in bit/s, 0 or less when unknown */
	public int b;
	/** sample MIME type */
	public String f;
	/** width */
	public int j;
	/** height */
	public int k;
	/** channel count */
	public int r;
	/** sample rate in Hz */
	public int s;
	/** language */
	public String y;
}
