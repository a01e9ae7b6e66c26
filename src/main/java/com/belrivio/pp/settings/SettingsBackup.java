/*
 * Backs up and restores the app's user data as one archive in a chosen directory.
 * backupToDirectory first has exportSettings write the preferences and the playlist and EPG source
 * rows into settingsBackup.xml in the app's files directory, then zips that file with whichever
 * customization and order files exist. restoreFromBackup extracts the same file names into the
 * files directory, then importSettings parses settingsBackup.xml back into preferences and
 * database rows. Both directions share the static preferences, application context and database
 * handles held by MainActivity and PlaylistUpdater. The element names and value strings written on
 * export must match the ones compared on import.
 */
package com.belrivio.pp.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.alexplay.appax.R;
import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.cache.EpgSource;
import com.belrivio.pp.custom.PlaylistSource;
import com.belrivio.pp.database.EpgDatabase;
import com.belrivio.pp.database.PlaylistDatabase;
import com.belrivio.pp.util.IoUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class SettingsBackup {
	
	private static final String logTag = SettingsBackup.class.getSimpleName();
	
	/**
	 * Text written after each element so the file has one element per line; it stays null until
	 * exportSettings reads the line.separator property, and the write helpers rely on that having
	 * happened first.
	 */
	private String lineSeparator = null;
	
	/**
	 * Adds the absolute path of fileName in the app's private files directory only when the file
	 * exists, so absent files are left out of the archive.
	 */
	private void addExistingFile(ArrayList<String> paths, String fileName) {
		File file = new File(MainActivity.appContext.getFilesDir() + File.separator + fileName);
		if (file.exists()) {
			paths.add(file.getAbsolutePath());
		}
	}

	/**
	 * Returns false without writing anything when directory is null or empty; otherwise the result
	 * is whatever IoUtils.zipFiles reports.
	 */
	public boolean backupToDirectory(String directory) {
		
		if (TextUtils.isEmpty(directory)) {
			return false;
		}
		// A trailing separator is added so the timestamp name becomes a file inside directory
		// rather than being glued onto its last component, e.g. "backups" becomes "backups/".
		if (!directory.endsWith(File.separator)) {
			directory += File.separator;
		}
		
		ArrayList<String> paths = new ArrayList<>();
		
		addExistingFile(paths, "epgCustoms.xml");
		addExistingFile(paths, "logosCustoms.xml");
		
		addExistingFile(paths, "channelsCustoms.xml");
		
		addExistingFile(paths, "pluginsCustoms.xml");
		
		addExistingFile(paths, "playedURLs.xml");
		
		addExistingFile(paths, "channelsOrder.txt");
		addExistingFile(paths, "groupsOrder.txt");
		
		// The settings file is written fresh on every backup; if writing it fails, the archive is
		// still built without it and the method can still return true.
		if (exportSettings()) {
			addExistingFile(paths, "settingsBackup.xml");
		}
				
		
		Calendar cal = GregorianCalendar.getInstance();
		
		
		// Builds a 14-digit local timestamp: a four-digit year, then two digits each for month,
		// day, 24-hour hour, minute and second. Calendar.MONTH counts from 0, hence the + 1, so
		// January is written as 01; Locale.US keeps the digits ASCII whatever the device locale
		// is.
		String fileName = String.format(Locale.US, "%04d%02d%02d%02d%02d%02d", cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH), cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));

		
		fileName = directory + fileName + ".ppbck";
		
		
		return IoUtils.zipFiles(paths, fileName);

	}
	
	/**
	 * Extracts the backup at fileName into the app's files directory and replays its settings;
	 * returns false if extraction reports failure, otherwise the outcome of importSettings.
	 */
	public boolean restoreFromBackup(String fileName) {
		
		// The same eight names that backupToDirectory can pack; they are passed to extractZip
		// together with the target directory.
		HashSet<String> set = new HashSet<String>();
		set.add("epgCustoms.xml");
		set.add("logosCustoms.xml");		
		set.add("channelsCustoms.xml");		
		set.add("pluginsCustoms.xml");		
		set.add("playedURLs.xml");		
		set.add("channelsOrder.txt");
		set.add("groupsOrder.txt");
		set.add("settingsBackup.xml");
		
		if (IoUtils.extractZip(fileName, MainActivity.appContext.getFilesDir().getAbsolutePath(), set)) {
			
			// importSettings opens database handles itself when it needs them to insert playlist
			// or EPG rows, so it must run before the handles are closed below.
			boolean ok = importSettings();
			
			// Both shared handles are closed and set to null after import, even when import
			// failed, so a later user such as exportSettings opens new ones instead of reusing
			// these.
			if (PlaylistUpdater.playlistDb!=null)  { PlaylistUpdater.playlistDb.close(); PlaylistUpdater.playlistDb = null; }
			if (PlaylistUpdater.epgDb!=null)	   { PlaylistUpdater.epgDb.close();	PlaylistUpdater.epgDb = null; }
			
			return ok;
		}

		return false;

	}
	
	/**
	 * Writes settingsBackup.xml as a SettingsBackup root holding one child per stored preference
	 * plus one Playlist or EPG element per database row. Returns false if the file cannot be
	 * created or a write throws.
	 */
	private boolean exportSettings() {
		
		
		OutputStream fos = null;
		
		try {
			fos = MainActivity.appContext.openFileOutput("settingsBackup.xml", Context.MODE_PRIVATE);
		} catch (FileNotFoundException e1) {
			Log.e(logTag, "Error creating 'settingsBackup.xml'");
			return false;
		}
		
		
		try {

			XmlSerializer serializer = Xml.newSerializer();
			
			// A UTF-8 writer matches the encoding declared in startDocument below.
			serializer.setOutput(new OutputStreamWriter(fos, "UTF-8"));
			
			lineSeparator = System.getProperty("line.separator");
			
			serializer.startDocument("UTF-8", null);
			
			serializer.text(lineSeparator);
			
			serializer.startTag("", "SettingsBackup");
			
			serializer.text(lineSeparator);
			
			// Element order here only decides the layout of the file; importSettings matches
			// elements by name, so order does not matter on restore.
			writeStringTag(serializer, "IPTVDataServer", "pref_key_iptv_data_server");
			
			// The database handles may have been closed by an earlier restore, so they are
			// reopened here when needed.
			if (PlaylistUpdater.playlistDb==null) {
				PlaylistUpdater.playlistDb = new PlaylistDatabase(MainActivity.appContext);
				PlaylistUpdater.playlistDb.open();
			}
			if (PlaylistUpdater.epgDb==null) {
				PlaylistUpdater.epgDb = new EpgDatabase(MainActivity.appContext);
				PlaylistUpdater.epgDb.openDatabase();
			}
			ArrayList<PlaylistSource> playlists = PlaylistUpdater.playlistDb.getPlaylists(1);
			for (int i=0; i<playlists.size(); i++) {
				PlaylistSource ps = playlists.get(i);
				serializer.startTag("", "Playlist");
				// Each playlist becomes an empty element with attributes: num from index, url,
				// format as a resource string, name only when non-empty, and the three flags as
				// literal true or false.
				serializer.attribute("", "num", Integer.toString(ps.index));
				serializer.attribute("", "url", ps.url);
				String f;
				// format codes: 2 = XC, 3 = XSPF, anything else = M3U
				if (ps.format==2) {
					f = MainActivity.appContext.getString(R.string.playlist_format_value_xc);
				} else if (ps.format==3) {
					f = MainActivity.appContext.getString(R.string.playlist_format_value_xspf);
				} else {
					f = MainActivity.appContext.getString(R.string.playlist_format_value_m3u);
				}
				// The file stores the resource string, not the numeric code; importSettings maps
				// it back by comparing against the same resources, e.g. format 3 is written as the
				// xspf value and read back as 3.
				serializer.attribute("", "format", f);
				if (!TextUtils.isEmpty(ps.name)) {
					serializer.attribute("", "name", ps.name);
				}
				serializer.attribute("", "vod", ps.isLocal ? "true" : "false");
				serializer.attribute("", "checked", ps.visible ? "true" : "false");
				serializer.attribute("", "active", ps.enabled ? "true" : "false");
				serializer.endTag("", "Playlist");
				serializer.text(lineSeparator);
			}
			
			ArrayList<EpgSource> epgSources = PlaylistUpdater.epgDb.listSources(2);
			for (int i=0; i<epgSources.size(); i++) {
				EpgSource es = epgSources.get(i);
				serializer.startTag("", "EPG");
				// idUser and url are written only when non-empty, while numPref and shift are
				// always written, which importSettings needs because it parses both as integers.
				if (!TextUtils.isEmpty(es.name)) { serializer.attribute("", "idUser", es.name); }
				serializer.attribute("", "numPref", Integer.toString(es.count));
				if (!TextUtils.isEmpty(es.url)) { serializer.attribute("", "url", es.url); }
				String f;
				// format codes: 2 = JTV, anything else = XMLTV
				if (es.format==2) {
					f = MainActivity.appContext.getString(R.string.epg_format_value_jtv);
				} else {
					f = MainActivity.appContext.getString(R.string.epg_format_value_xmltv);
				}
				serializer.attribute("", "format", f);
				// download codes: 2 = each update, 3 = daily, 4 = weekly, anything else = only if no data
				if (es.version==2) {
					f = MainActivity.appContext.getString(R.string.epg_download_at_each_update_value);
				} else if (es.version==3) {
					f = MainActivity.appContext.getString(R.string.epg_download_once_a_day_value);
				} else if (es.version==4) {
					f = MainActivity.appContext.getString(R.string.epg_download_once_a_week_value);
				} else {
					f = MainActivity.appContext.getString(R.string.epg_download_if_no_data_value);
				}
				serializer.attribute("", "downloadCase", f);				
				// shift carries the state field as a decimal number.
				serializer.attribute("", "shift", Integer.toString(es.state));
				serializer.endTag("", "EPG");
				serializer.text(lineSeparator);
			}
			
			writeStringTag(serializer, "LogosDir", "pref_key_logos_dir");
			
			writeStringTag(serializer, "PluginsDir", "pref_key_plugins_dir");
			
			writeStringTag(serializer, "udpxy", "pref_key_udpxy_server");
			
			writeStringTag(serializer, "Language", "pref_key_language");
			
			writeStringTag(serializer, "Theme", "pref_key_theme");
			
			writeStringTag(serializer, "FontSize", "pref_key_font_size");
			writeStringTag(serializer, "Transparency", "pref_key_transparency");
			writeStringTag(serializer, "InfoBarPosition", "pref_key_info_bar_position");
			writeStringTag(serializer, "InfoBarTimeout", "pref_key_info_bar_timeout");
			
			writeStringTag(serializer, "PIN", "pref_key_pin");
			
			writeBooleanTag(serializer, "EnablePerfectRemote", "pref_key_enable_perfect_remote");
			writeBooleanTag(serializer, "AutostartAtBootup", "pref_key_autostart_at_bootup");
			writeBooleanTag(serializer, "ShowChannelsGroupsAsFolders", "pref_key_show_channels_groups_as_folders");
			
			writeBooleanTag(serializer, "ShowClock", "pref_key_show_clock");
			writeStringTag(serializer, "ClockFontSize", "pref_key_clock_font_size");
			writeStringTag(serializer, "ClockPosition", "pref_key_clock_position");
			
			writeStringTag(serializer, "Decoder", "pref_key_decoder");
			writeStringTag(serializer, "BufferType", "pref_key_buffer_type");
			writeStringTag(serializer, "UserAgent", "pref_key_user_agent");
			
			writeBooleanTag(serializer, "AFR", "pref_key_afr");
			writeBooleanTag(serializer, "PlaybackInBackground", "pref_key_playback_in_background");
			writeBooleanTag(serializer, "ChangeSystemVolume", "pref_key_change_system_volume");
			writeBooleanTag(serializer, "ChangeVolumeByLeftRightKeys", "pref_key_change_volume_by_left_right_keys");
			writeBooleanTag(serializer, "PlayLastChannelAtStartup", "pref_key_play_last_channel_at_startup");
			writeBooleanTag(serializer, "DownloadSupposedLogos", "pref_key_download_supposed_logos");
			writeStringTag(serializer, "DefaultDeintMode", "pref_key_default_deint_mode");
			writeStringTag(serializer, "DefaultAspectRatio", "pref_key_default_aspect_ratio");
			writeStringTag(serializer, "DefaultZoomMode", "pref_key_default_zoom_mode");
			
			writeStringTag(serializer, "ChannelsListViewMode", "pref_key_channels_list_view_mode");
			writeBooleanTag(serializer, "ChannelsWindowAdditionalSelected", "pref_key_channels_window_additional_selected");
			writeBooleanTag(serializer, "ChannelsListAdaptiveSorting", "pref_key_channels_list_adaptive_sorting");
			writeBooleanTag(serializer, "ChannelsListSortByName", "pref_key_channels_list_sort_by_name");
			writeBooleanTag(serializer, "Preview", "pref_key_preview");
			
			writeStringTag(serializer, "PluginListViewMode", "pref_key_plugin_list_view_mode");
			writeBooleanTag(serializer, "PluginWindowInfoSelected", "pref_key_plugin_window_info_selected");
			
			// Flushing the serializer pushes buffered text through the OutputStreamWriter into
			// fos, and fos.flush then pushes it to the file before the close in finally.
			serializer.endTag("", "SettingsBackup");
			serializer.endDocument();
			serializer.flush();
			
			fos.flush();
			

		} catch (UnsupportedEncodingException e) {
			Log.e(logTag, "Error creating 'settingsBackup.xml' - unsupported encoding");
			return false;
		} catch (IOException e) {
			Log.e(logTag, "Error creating 'settingsBackup.xml' - IO exception");
			return false;
		} finally {
			// Runs on success and on both failure paths so the file handle is released; a failure
			// to close is only logged and does not change the result.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					Log.e(logTag, "Exception", e);
				}
			}
		}

		return true;
		
	}
	
	/**
	 * Writes <tag>value</tag> and a line separator for a string preference; a missing or empty
	 * preference produces no element, so restoring such a backup leaves that preference on the
	 * device untouched.
	 */
	private void writeStringTag(XmlSerializer serializer, String tag, String preference) throws IOException {
		
		String value = MainActivity.preferences.getString(preference, null);

		if (!TextUtils.isEmpty(value)) {
			serializer.startTag(null, tag);
			serializer.text(value);
			serializer.endTag(null, tag);
			serializer.text(lineSeparator);
		}

	}
	
	/**
	 * Writes a boolean preference only when the key exists, so an unset key is skipped rather than
	 * saved as false.
	 */
	private void writeBooleanTag(XmlSerializer serializer, String tag, String preference) throws IOException {
		
		if (MainActivity.preferences.contains(preference)) {
			serializer.startTag(null, tag);
			serializer.text(MainActivity.preferences.getBoolean(preference, false) ? "true" : "false");
			serializer.endTag(null, tag);
			serializer.text(lineSeparator);
		}

	}

	/**
	 * Reads settingsBackup.xml with a pull parser and applies each recognized element: string and
	 * boolean tags go to the shared preferences, Playlist and EPG elements become database rows,
	 * and unknown elements are ignored. Returns false if the file is missing or reading or parsing
	 * fails, but changes applied before the failure stay in place.
	 */
	private boolean importSettings() {
		
		
		InputStream fis = null;
		
		try {
			fis = MainActivity.appContext.openFileInput("settingsBackup.xml");
		} catch (FileNotFoundException e1) {
			Log.w(logTag, "File 'settingsBackup.xml' not found");
			return false;
		}
		
		
		XmlPullParser serializer = Xml.newPullParser();
		try {


			// A null encoding lets the parser take it from the XML declaration, which
			// exportSettings writes as UTF-8.
			serializer.setInput(fis, null);
			
			int eventType = serializer.getEventType();
			// Counts Playlist elements seen so far, starting at 1, to serve as a fallback index.
			int playlistNum = 0;
			
			while (eventType!=XmlPullParser.END_DOCUMENT) {
				String name;
				switch (eventType){
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					
					name = serializer.getName();
					
					// Each handler either consumes its element and returns true, ending this case,
					// or returns false so the next name is tried; the tag readers consume the text
					// with nextText, leaving the parser on the end tag before next() below.
					if (readStringTag(serializer, name, "IPTVDataServer", "pref_key_iptv_data_server")) {
						break;
					}
					if (name.equals("Playlist")) {
						playlistNum++;
						PlaylistSource ps = new PlaylistSource();
						try {
							// A missing or non-numeric num makes parseInt throw, so the index
							// falls back to the element's position: the third Playlist element
							// with no num gets index 3.
							ps.index = Integer.parseInt(serializer.getAttributeValue(null, "num"));
						} catch (Exception e) {
							ps.index = playlistNum;
						}
						ps.name = serializer.getAttributeValue(null, "name");
						// An empty name becomes null, matching export, which omits the attribute
						// when the name is empty.
						if (TextUtils.isEmpty(ps.name)) { ps.name = null; }
						ps.url = serializer.getAttributeValue(null, "url");
						String f = serializer.getAttributeValue(null, "format");
						if (MainActivity.appContext.getString(R.string.playlist_format_value_xc).equals(f)) {
							ps.format = 2;
						} else if (MainActivity.appContext.getString(R.string.playlist_format_value_xspf).equals(f)) {
							ps.format = 3;
						} else {
							// An unknown or absent format becomes 1, which export writes back as
							// the m3u value.
							ps.format = 1;
						}
						// The flags default to true: only the exact text false turns one off, so a
						// missing vod, checked or active attribute restores as true.
						ps.isLocal = !"false".equals(serializer.getAttributeValue(null, "vod"));
						ps.visible = !"false".equals(serializer.getAttributeValue(null, "checked"));
						ps.enabled = !"false".equals(serializer.getAttributeValue(null, "active"));
						
						if (PlaylistUpdater.playlistDb==null) {
							PlaylistUpdater.playlistDb = new PlaylistDatabase(MainActivity.appContext);
							PlaylistUpdater.playlistDb.open();
						}
						PlaylistUpdater.playlistDb.insertPlaylist(ps);
						break;
					}
					
					if (name.equals("EPG")) {
						// Any exception in here, such as a missing numPref or shift making
						// parseInt fail, is logged and the whole EPG element is skipped while
						// parsing goes on with the next event.
						try {
							EpgSource es = new EpgSource();
							es.name = serializer.getAttributeValue(null, "idUser");
							es.count = Integer.parseInt(serializer.getAttributeValue(null, "numPref"));
							es.url = serializer.getAttributeValue(null, "url");
							String f = serializer.getAttributeValue(null, "format");
							// Anything but the jtv resource value, including a missing format, is
							// stored as 1.
							es.format = MainActivity.appContext.getString(R.string.epg_format_value_jtv).equals(f) ? 2 : 1;
							f = serializer.getAttributeValue(null, "downloadCase");
							if (MainActivity.appContext.getString(R.string.epg_download_at_each_update_value).equals(f)) {
								es.version = 2;
							} else if (MainActivity.appContext.getString(R.string.epg_download_once_a_day_value).equals(f)) {
								es.version = 3;
							} else if (MainActivity.appContext.getString(R.string.epg_download_once_a_week_value).equals(f)) {
								es.version = 4;
							} else {
								// An absent or unrecognized downloadCase becomes 1, which export
								// writes back as the if-no-data value.
								es.version = 1;								
							}
							es.state = Integer.parseInt(serializer.getAttributeValue(null, "shift"));
							
							if (PlaylistUpdater.epgDb ==  null) {
								PlaylistUpdater.epgDb = new EpgDatabase(MainActivity.appContext);
								PlaylistUpdater.epgDb.openDatabase();
							}
							PlaylistUpdater.epgDb.addSource(es);
							break;
							
						} catch (Exception e) {
							Log.e(logTag, e.getMessage(), e);
							break;
						}
					} 
					
					
					
					
					// A tag matched by none of these falls through to the final break; its text
					// then arrives as TEXT events, which the switch ignores.
					if (readStringTag(serializer, name, "LogosDir", "pref_key_logos_dir")) { break; }
					if (readStringTag(serializer, name, "PluginsDir", "pref_key_plugins_dir")) { break; }
					if (readStringTag(serializer, name, "udpxy", "pref_key_udpxy_server")) { break; }
					
					if (readStringTag(serializer, name, "Language", "pref_key_language")) { break; }
					if (readStringTag(serializer, name, "Theme", "pref_key_theme")) { break; }
					if (readStringTag(serializer, name, "FontSize", "pref_key_font_size")) { break; }
					if (readStringTag(serializer, name, "Transparency", "pref_key_transparency")) { break; }
					if (readStringTag(serializer, name, "InfoBarPosition", "pref_key_info_bar_position")) { break; }
					if (readStringTag(serializer, name, "InfoBarTimeout", "pref_key_info_bar_timeout")) { break; }
					
					if (readStringTag(serializer, name, "PIN", "pref_key_pin")) { break; }
					
					if (readBooleanTag(serializer, name, "EnablePerfectRemote", "pref_key_enable_perfect_remote")) { break; }
					if (readBooleanTag(serializer, name, "AutostartAtBootup", "pref_key_autostart_at_bootup")) { break; }
					if (readBooleanTag(serializer, name, "ShowChannelsGroupsAsFolders", "pref_key_show_channels_groups_as_folders")) { break; }
					
					if (readBooleanTag(serializer, name, "ShowClock", "pref_key_show_clock")) { break; }
					if (readStringTag(serializer, name, "ClockFontSize", "pref_key_clock_font_size")) { break; }
					if (readStringTag(serializer, name, "ClockPosition", "pref_key_clock_position")) { break; }
					
					if (readStringTag(serializer, name, "Decoder", "pref_key_decoder")) { break; }
					if (readStringTag(serializer, name, "BufferType", "pref_key_buffer_type")) { break; }
					if (readStringTag(serializer, name, "UserAgent", "pref_key_user_agent")) { break; }
					
					if (readBooleanTag(serializer, name, "AFR", "pref_key_afr")) { break; }
					if (readBooleanTag(serializer, name, "PlaybackInBackground", "pref_key_playback_in_background")) { break; }
					if (readBooleanTag(serializer, name, "ChangeSystemVolume", "pref_key_change_system_volume")) { break; }
					if (readBooleanTag(serializer, name, "ChangeVolumeByLeftRightKeys", "pref_key_change_volume_by_left_right_keys")) { break; }
					if (readBooleanTag(serializer, name, "PlayLastChannelAtStartup", "pref_key_play_last_channel_at_startup")) { break; }
					if (readBooleanTag(serializer, name, "DownloadSupposedLogos", "pref_key_download_supposed_logos")) { break; }
					if (readStringTag(serializer, name, "DefaultDeintMode", "pref_key_default_deint_mode")) { break; }
					if (readStringTag(serializer, name, "DefaultAspectRatio", "pref_key_default_aspect_ratio")) { break; }
					if (readStringTag(serializer, name, "DefaultZoomMode", "pref_key_default_zoom_mode")) { break; }
					
					if (readStringTag(serializer, name, "ChannelsListViewMode", "pref_key_channels_list_view_mode")) { break; }
					if (readBooleanTag(serializer, name, "ChannelsWindowAdditionalSelected", "pref_key_channels_window_additional_selected")) { break; }
					if (readBooleanTag(serializer, name, "ChannelsListAdaptiveSorting", "pref_key_channels_list_adaptive_sorting")) { break; }
					if (readBooleanTag(serializer, name, "ChannelsListSortByName", "pref_key_channels_list_sort_by_name")) { break; }
					if (readBooleanTag(serializer, name, "Preview", "pref_key_preview")) { break; }
					
					if (readStringTag(serializer, name, "PluginListViewMode", "pref_key_plugin_list_view_mode")) { break; }
					if (readBooleanTag(serializer, name, "PluginWindowInfoSelected", "pref_key_plugin_window_info_selected")) { break; }
					
					
					break;
				}
				// After a handled string or boolean element the parser sits on its end tag, so
				// next() moves past it; for the empty Playlist and EPG elements it moves onto
				// their end tag.
				eventType = serializer.next();
			}
			

		} catch (XmlPullParserException e) {
			Log.e(logTag, "Error parsing 'settingsBackup.xml'");
			return false;
		} catch (IOException e) {
			Log.e(logTag, "Error reading 'settingsBackup.xml'");
			return false;
		} finally {
			// Closed on every path, including after a parse or read error.
			if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					Log.e(logTag, "Exception", e);
				}
			}
		}

		return true;
		
	}
	
	/**
	 * Returns true when the current element is tagToCompare, after consuming its text; non-empty
	 * text is stored as a string preference through apply, which commits asynchronously, while
	 * empty text leaves the existing value as it is.
	 */
	private boolean readStringTag(XmlPullParser serializer, String tag, String tagToCompare, String preference) throws IOException, XmlPullParserException {
		
		if (tag.equals(tagToCompare)) {
			String v = serializer.nextText();
			if (!TextUtils.isEmpty(v)) {
				SharedPreferences.Editor editor = MainActivity.preferences.edit();
				editor.putString(preference, v);
				editor.apply();
			}
			return true;
		}		
		
		return false;
		
	}
	
	/**
	 * Unlike readStringTag, this always writes the key once the tag matches: the value is true
	 * only for the exact text true, so empty text or "True" stores false.
	 */
	private boolean readBooleanTag(XmlPullParser serializer, String tag, String tagToCompare, String preference) throws IOException, XmlPullParserException {
		
		if (tag.equals(tagToCompare)) {
			String v = serializer.nextText();
			SharedPreferences.Editor editor = MainActivity.preferences.edit();
			editor.putBoolean(preference, "true".equals(v));
			editor.apply();			
			return true;
		}		
		
		return false;
		
	}
}
