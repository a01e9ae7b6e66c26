/*
 * Turns the three JSON files saved for an Xtream-style source into Track objects. loadLiveStreams
 * reads the allowed output formats from file 1 and the category id-to-name map from file 2.
 * parseStreams then parses the stream array in file 3 and builds each track's playback URL from
 * the server, the credentials, the stream id and a chosen extension. When the first two files
 * fail, the failure is logged and defaults are kept, while a failure on file 3 sets the return
 * code. buildEpgUrls gives the single xmltv.php URL for the same account.
 */
package com.belrivio.pp.custom;

import android.text.TextUtils;
import android.util.Log;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.catchup.CatchupMode;
import com.belrivio.pp.util.IoUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class XtreamLiveLoader
{
	private static final String TAG = "i";

	/**
	 * Both catchup patterns are compiled on the first parse and kept for later calls.
	 */
	private Pattern quotedCatchupPattern = null;

	private Pattern catchupPattern = null;

	/**
	 * Returns 0 on success, -1 for malformed stream JSON and -2 when the file can't be read.
	 * Tracks are collected locally, sorted and only then added, so a failure partway through adds
	 * nothing to playlist.
	 */
	private int parseStreams(PlaylistSource source, ArrayList<String> allowedFormats, HashMap<String, String> categories,
			ArrayList<Track> playlist,
			PlaylistUpdater listener)
	{
		int rc = -2;
		JSONArray streams = null;
		String fmt = chooseExtension(source, allowedFormats);
		if (quotedCatchupPattern == null) {
			quotedCatchupPattern = Pattern.compile("catchup-source\\s*=\\s*\".*?\"", Pattern.CASE_INSENSITIVE);
		}
		if (catchupPattern == null) {
			catchupPattern = Pattern.compile("catchup-source\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
		}
		// The catchup-source option is taken from the source URL text, quoted form first, and is
		// shared by every archived track.
		String catchupTagValue = IoUtils.extractValue(source.url, quotedCatchupPattern);
		if (catchupTagValue == null) {
			catchupTagValue = IoUtils.extractValue(source.url, catchupPattern);
		}

		IoUtils.reportProgress(0, true, listener);
		try {
			String streamJson = readFile(source.getFileName(false, 3), source.label);
			streams = new JSONArray(streamJson);
			ArrayList<Track> tracks = new ArrayList<>(streams.length());
			for (int i = 0; i < streams.length(); i++) {
				JSONObject item = streams.getJSONObject(i);
				Track tk = new Track();
				if (item.has("num") && !item.isNull("num")) {
					try {
						// A non-numeric num is logged and rank keeps its default.
						tk.rank = Integer.parseInt(item.getString("num"));
					} catch (Exception ex) {
						Log.w(TAG, ex.getMessage(), ex);
					}
				}
				tk.key = item.has("name") && !item.isNull("name") ? item.getString("name") : "";
				String streamId = item.has("stream_id") && !item.isNull("stream_id") ? item.getString("stream_id") : "0";
				tk.title = String.format(Locale.US, "%s/live/%s/%s/%s.%s",
						source.serverUrl, source.username, source.password, streamId, fmt);
				tk.checksum = item.has("stream_icon") && !item.isNull("stream_icon")
						? item.getString("stream_icon") : null;
				if (tk.checksum != null && tk.checksum.contains("/") && !tk.checksum.endsWith("/")) {
					tk.label = tk.checksum.substring(tk.checksum.lastIndexOf('/') + 1);
				}
				tk.thumbnail = item.has("epg_channel_id") && !item.isNull("epg_channel_id")
						? item.getString("epg_channel_id") : null;
				// The name with spaces turned to underscores is upper-cased, so 'News 24' becomes
				// 'NEWS_24'.
				tk.mimeType = tk.key.replace(' ', '_').toUpperCase();
				if (categories.size() > 0) {
					String catId = item.has("category_id") && !item.isNull("category_id")
							? item.getString("category_id") : null;
					if (!TextUtils.isEmpty(catId)) {
						// An id that is not in the map sets path to null.
						tk.path = categories.get(catId);
					}
				}
				if (item.has("tv_archive") && !item.isNull("tv_archive")
						&& "1".equals(item.getString("tv_archive"))) {
					CatchupMode schedule = new CatchupMode("xc");
					schedule.urlTemplate = catchupTagValue;
					if (item.has("tv_archive_duration") && !item.isNull("tv_archive_duration")) {
						try {
							// archive duration is given in days
							schedule.bufferMs = Integer.parseInt(item.getString("tv_archive_duration"))
									* 24 * 60 * 60 * 1000L;
						} catch (Exception ex) {
							Log.w(TAG, ex.getMessage(), ex);
						}
					}
					tk.schedule = schedule;
				}
				tk.sourceInfo = source;
				tracks.add(tk);
				// Per-item progress stays below 100, and the finally block reports the closing 100
				// even on failure.
				IoUtils.reportProgress(i * 100.0F / streams.length(), false, listener);
			}
			// Sorting uses Track's natural ordering before the tracks are appended.
			Collections.sort(tracks);
			playlist.addAll(tracks);
			rc = 0;
		} catch (JSONException ex) {
			Log.e(TAG, ex.getMessage(), ex);
			rc = -1;
		} catch (IOException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} finally {
			IoUtils.reportProgress(100, true, listener);
		}
		return rc;
	}

	/**
	 * Lines are concatenated without their line breaks, and a null charset falls back to the
	 * platform default; the callers here only parse the result as JSON.
	 */
	private String readFile(String fileName, String charsetName) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		BufferedReader reader = null;
		String line = null;
		try {
			if (charsetName == null) {
				reader = new BufferedReader(new InputStreamReader(MainActivity.appContext
						.openFileInput(fileName)));
			} else {
				reader = new BufferedReader(new InputStreamReader(MainActivity.appContext
						.openFileInput(fileName),
						Charset.forName(charsetName)));
			}
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
		} finally {
			if (reader != null) {
				reader.close();
			}
		}
		return sb.toString();
	}

	/**
	 * user_info.allowed_output_formats may be an array or a single string; if nothing is found or
	 * reading fails, 'ts' becomes the only entry.
	 */
	private void readAllowedFormats(PlaylistSource source, ArrayList<String> allowedFormats)
	{
		try {
			JSONObject account = new JSONObject(readFile(source.getFileName(false,
					1), source.label));
			JSONObject details = null;
			if (account.has("user_info")) {
				details = (JSONObject) account.get("user_info");
				if (details.has("allowed_output_formats")) {
					Object allowed = details.get("allowed_output_formats");
					if (allowed instanceof JSONArray) {
						for (int af = 0; af < ((JSONArray) allowed).length(); af++) {
							allowedFormats.add(((JSONArray) allowed).getString(af));
						}
					} else if (allowed instanceof String) {
						allowedFormats.add((String) allowed);
					}
				}
			}
		} catch (JSONException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} catch (IOException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}

		if (allowedFormats.isEmpty()) {
			allowedFormats.add("ts");
		}
	}

	/**
	 * Entries missing either the id or the name are skipped; after a failure the map stays partial
	 * or empty, and parseStreams then leaves the unmatched paths unset.
	 */
	private void readCategories(PlaylistSource source, HashMap<String, String> categories)
	{
		try {
			String catJson = readFile(source.getFileName(false, 2), source.label);
			JSONArray cats = new JSONArray(catJson);
			for (int i = 0; i < cats.length(); i++) {
				JSONObject catObj = cats.getJSONObject(i);
				if (catObj.has("category_id") && !catObj.isNull("category_id")
						&& catObj.has("category_name") && !catObj.isNull("category_name")) {
					categories.put(catObj.getString("category_id"), catObj.getString("category_name"));
				}
			}
		} catch (JSONException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		} catch (IOException ex) {
			Log.e(TAG, ex.getMessage(), ex);
		}
	}

	/**
	 * outputFormat is wanted unless it is empty or 'hls', both of which become 'm3u8'; if the
	 * account doesn't allow it, the first allowed format is used, with 'hls' again mapped to
	 * 'm3u8'. E.g. wanted 'm3u8' with allowed ['ts', 'hls'] gives 'ts'.
	 */
	private String chooseExtension(PlaylistSource source, ArrayList<String> allowedFormats)
	{
		String wantedFmt = !TextUtils.isEmpty(source.outputFormat) && !"hls".equals(source.outputFormat)
				? source.outputFormat : "m3u8";
		boolean found = false;
		for (String fmt : allowedFormats) {
			if (wantedFmt.equalsIgnoreCase(fmt)) {
				found = true;
				break;
			}
		}
		if (!found) {
			if (allowedFormats.size() > 0) {
				wantedFmt = allowedFormats.get(0);
				if ("hls".equalsIgnoreCase(wantedFmt)) {
					wantedFmt = "m3u8";
				}
			} else {
				wantedFmt = "ts";
			}
		}
		return wantedFmt;
	}

	public int loadLiveStreams(PlaylistSource source, ArrayList<Track> playlist, PlaylistUpdater listener)
	{
		ArrayList<String> formats = new ArrayList<>();
		HashMap<String, String> categories = new HashMap<>();
		// Both lookups fill the collections that parseStreams reads, so they must run first.
		readAllowedFormats(source, formats);
		readCategories(source, categories);
		return parseStreams(source, formats, categories, playlist, listener);
	}

	/**
	 * Built from the source fields alone, without reading any file.
	 */
	public ArrayList<String> buildEpgUrls(PlaylistSource source)
	{
		ArrayList<String> urls = new ArrayList<>(1);
		urls.add(String.format(Locale.US, "%s/xmltv.php?username=%s&password=%s",
				source.serverUrl, source.username, source.password));
		return urls;
	}

}
