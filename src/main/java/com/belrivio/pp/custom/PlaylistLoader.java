/*
 * Hands the loading of a PlaylistSource to one of three parsers chosen by its format, creating
 * each parser on first use and reusing it afterwards. The EPG URL list from the first successful
 * playlist or Xtream load is kept until clearFormats is called, and getFormats returns it.
 */
package com.belrivio.pp.custom;

import com.belrivio.pp.PlaylistUpdater;

import java.util.ArrayList;

public class PlaylistLoader
{
	private PlaylistParser m3uLoader = null;

	private XtreamLiveLoader xtLiveLoader = null;

	private VlcPlaylistParser plsLoader = null;

	private ArrayList<String> formats = null;

	public PlaylistLoader()
	{
		PlaylistHelper.init();
	}

	/**
	 * Returns the parser's code, -2 when the source is neither enabled nor visible, or -3 for a
	 * format other than 1, 2 or 3.
	 */
	public int load(PlaylistSource source, ArrayList<Track> tracks, boolean fileType, PlaylistUpdater listener)
	{
		if (source.enabled || source.visible) {
			// type 1 and unauthorized type 2 sources are parsed as playlist files
			if (source.format == 1
					|| fileType || (source.format == 2
							&& source.getSourceType() != 2)) {
				if (m3uLoader == null) {
					m3uLoader = new PlaylistParser();
				}
				final int rc = m3uLoader.loadPlaylist(source, tracks, fileType, listener);
				// Only the first successful load fills formats, so later sources do not replace
				// its EPG URLs.
				if (rc == 0 && formats == null) {
					formats = m3uLoader.getEpgUrls();
				}
				return rc;
			} else if (source.format == 2) {
				if (xtLiveLoader == null) {
					xtLiveLoader = new XtreamLiveLoader();
				}
				final int rc = xtLiveLoader.loadLiveStreams(source, tracks, listener);
				if (rc == 0 && formats == null) {
					formats = xtLiveLoader.buildEpgUrls(source);
				}
				return rc;
			} else if (source.format == 3) {
				if (plsLoader == null) {
					plsLoader = new VlcPlaylistParser();
				}
				return plsLoader.load(source, tracks);
			}
		} else {
			return -2;
		}

		return -3;
	}

	public void clearFormats()
	{
		formats = null;
	}

	public ArrayList<String> getFormats()
	{
		return formats;
	}

}
