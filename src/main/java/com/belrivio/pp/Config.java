package com.belrivio.pp;

/** Device configuration flags. */
public class Config {
	/** Turn the audio renderer off and on again around an audio track change. */
	public static boolean resetAudioRenderer;
}
