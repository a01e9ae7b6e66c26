/*
 * Imports one EPG source's stored XMLTV guide into the EPG database within a single database
 * transaction. importXmltv reads the file's leading bytes to choose a plain, gzip (optionally
 * tar), XZ or ZIP input stream and hands it to the inner XmltvParser. The parser writes channels
 * and programmes straight into PlaylistUpdater.epgDb and widens the shared firstStart/lastStop
 * fields as it goes. Afterwards, old channels and programmes are purged or restored depending on
 * whether any channel was read, with progress reported at 25, 50, 75 and 100.
 */
package com.belrivio.pp.cache;

import android.util.Log;
import android.util.Xml;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.util.IoUtils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmltvImporter {

	/**
	 * Read by the parser to report progress as the raw file's read position over its total size.
	 */
	private long fileSize = 0;
	/**
	 * -1 means no programme has been stored yet; the parser widens these bounds, and importXmltv
	 * passes them to deleteProgrammes.
	 */
	private long firstStart = 0;
	private long lastStop = 0;
	private static final String TAG = "l";
	private PlaylistUpdater app = null;
	private FileInputStream inputFile = null;

	static String getTag() {
		return TAG;
	}

	public XmltvImporter(PlaylistUpdater app) {
		this.app = app;
	}

	/**
	 * Returns the number of channels parsed, -2 on an XML error or -3 on a read error; the
	 * purge/restore steps after parsing run in every one of these cases.
	 */
	public int importXmltv(EpgSource epgSource) {
		int channelsCount = 0;
		int error = 0;

		// The transaction is committed only if setTransactionSuccessful is reached; any exception
		// escaping the inner catches ends it without that call.
		PlaylistUpdater.epgDb.database.beginTransaction();
		try {
		PlaylistUpdater.epgDb.markSourceDeleted(epgSource.id, false);

		XmltvParser parser = null;
		// Turns on replacing literal &quot; and &apos; text in titles, descriptions and
		// categories.
		boolean isTorrentTv = ((epgSource.url != null) && (epgSource.url.toLowerCase()
				.contains("torrent-tv")));
		this.firstStart = -1;
		this.lastStop = -1;

		try {
			String xmltvFileName = epgSource.fileName();
			this.inputFile = MainActivity.appContext.openFileInput(xmltvFileName);
			this.fileSize = this.inputFile.getChannel().size();
			int fileType = 0; // 0=XML, 1=gzip, 2=XZ (xz-utils), 3=ZIP
			// Six bytes are needed because the XZ check compares six; shorter files and short
			// reads get type -1.
			if (this.fileSize >= 6) {
				byte[] bufSize = new byte[6];
				if (this.inputFile.read(bufSize) == 6) {
					// Rewinds the channel so the chosen decoder sees the header bytes consumed by
					// the sniffing read.
					this.inputFile.getChannel().position(0);
					if ((bufSize[0] == 31) && (bufSize[1] == -117)) { // gzip
						fileType = 1;
					} else if ((bufSize[0] == 80) && (bufSize[1] == 75) && (bufSize[2] == 3)
							&& (bufSize[3] == 4)) { // ZIP
						fileType = 3;
					} else if ((bufSize[0] == -3) && (bufSize[1] == 55) && (bufSize[2] == 122)
							&& (bufSize[3] == 88) && (bufSize[4] == 90) && (bufSize[5] == 0)) { // XZ
						fileType = 2;
					}
				} else {
					fileType = -1;
				}
			} else {
				fileType = -1;
			}

			switch (fileType) {
				case 0: // Plain xml
					parser = new XmltvParser(this.inputFile, epgSource.id, isTorrentTv);
					break;
				// An unrecognised header stays 0 and is read as XML, but a file too short to sniff
				// is handed to gzip, whose header read then fails with an IOException (result -3).
				case -1: // Too short to detect, read as gzip
				case 1: // gzip (foo.tar.gz or foo.gz or foo.xml.gz)
					InputStream gzInput = new GZIPInputStream(this.inputFile);
					// Tar is detected only from the URL; the first non-directory entry becomes the
					// parsed stream.
					if ((epgSource.url != null) && (epgSource.url.toLowerCase().contains(".tar"))) {
						boolean readSuccess = false;
						try {
							org.apache.commons.compress.archivers.tar.TarArchiveInputStream tarInput = new org.apache.commons.compress.archivers.tar.TarArchiveInputStream(gzInput);
							org.apache.commons.compress.archivers.tar.TarArchiveEntry tarEntry;
							// Skip directory entries up to the first file
							while ((tarEntry = tarInput.getNextEntry()) != null) {
								if (!tarEntry.isDirectory()) {
									readSuccess = true;
									break;
								}
							}
							if (readSuccess) {
								gzInput = tarInput;
							}
						} catch (IOException ex) {
							Log.w(TAG, "Error reading TARed EPG XMLTV file: " + epgSource.fileName());
						}
						// The first GZIPInputStream has already consumed bytes, so a failed tar
						// attempt rewinds and starts a fresh gzip decoder.
						if (!readSuccess) {
							this.inputFile.getChannel().position(0);
							gzInput = new GZIPInputStream(this.inputFile);
						}
					}
					parser = new XmltvParser(gzInput, epgSource.id, isTorrentTv);
					break;
				case 2: // XZ
					parser = new XmltvParser(new org.apache.commons.compress.compressors.xz.XZCompressorInputStream(this.inputFile), epgSource.id, isTorrentTv);
					break;
				case 3: // ZIP
					// Only the first ZIP entry is parsed; a corrupt or empty archive becomes an
					// IOException, so the result is -3.
					ZipInputStream zipInput = new ZipInputStream(this.inputFile);
					ZipEntry zipEntry = null;
					try {
						zipEntry = zipInput.getNextEntry();
					} catch (Exception ex) {
						throw new IOException("Corrupted ZIP file");
					}
					if (zipEntry == null) {
						throw new IOException("Empty ZIP file");
					}
					parser = new XmltvParser(zipInput, epgSource.id, isTorrentTv);
					break;
			}

			// Every value fileType can take (-1 to 3) has a case above, so parser is set here.
			parser.parse();
			channelsCount = parser.channels.size();
		} catch (XmlPullParserException ex) {
			channelsCount = 0;
			error = -2;
			Log.w(TAG, "Error parsing EPG XMLTV file: " + epgSource.fileName(), ex);
		} catch (IOException ex) {
			channelsCount = 0;
			error = -3;
			Log.w(TAG, "Error reading EPG XMLTV file: " + epgSource.fileName());
		} finally {
			// The count has already been copied, so the map is cleared to release the parsed
			// channel objects.
			if (parser != null)
				parser.channels.clear();
			if (this.inputFile != null) {
				try {
					this.inputFile.close();
				} catch (IOException e) {
					Log.e(TAG, "Exception", e);
				}
			}
		}

		IoUtils.reportProgress(25, false, this.app);

		// A failed or empty import has a count of 0 and takes the restore path instead of purging.
		if (channelsCount > 0) {
			PlaylistUpdater.epgDb.purgeChannels(epgSource.id);
		} else {
			PlaylistUpdater.epgDb.restoreChannels(epgSource.id);
		}

		IoUtils.reportProgress(50, false, this.app);

		// Seven days in milliseconds: 7*24*60*60*1000 = 604,800,000, which fits in an int.
		long shift = 7 * 24 * 60 * 60 * 1000;
		// Only a successful import passes the imported time span; otherwise both bounds are 0.
		if (channelsCount > 0) {
			PlaylistUpdater.epgDb.deleteProgrammes(epgSource.id,
					(System.currentTimeMillis() - shift), this.firstStart, this.lastStop);
		} else {
			PlaylistUpdater.epgDb.deleteProgrammes(epgSource.id, (System.currentTimeMillis() - shift), 0, 0);
		}

		IoUtils.reportProgress(75, false, this.app);

		PlaylistUpdater.epgDb.restoreProgrammes(epgSource.id);

		IoUtils.reportProgress(100, true, this.app);

		PlaylistUpdater.epgDb.database.setTransactionSuccessful();
		} finally {
		PlaylistUpdater.epgDb.database.endTransaction();
		PlaylistUpdater.epgDb.closeStatements();
		PlaylistUpdater.epgDb.closeProgrammeStatement();
		}

		Log.i(TAG, "EPG XMLTV parsed with " + channelsCount + " channels");

		return ((error == 0) ? channelsCount : error);
	}

	/**
	 * Single-use streaming reader: channel elements are collected in the channels map by XMLTV id,
	 * and programmes are inserted only for channels already in it.
	 */
	private class XmltvParser {
		private InputStream input = null;
		private ChannelProgrammes currentChannel = null;
		private Programme currentProgramme = null;
		private HashMap<String, ChannelProgrammes> channels = new HashMap<String, ChannelProgrammes>();
		/**
		 * Fixed to UTC in the constructor; only the first 14 characters of a timestamp are parsed
		 * with it.
		 */
		private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
		private long fetchTime = 0;
		private boolean unescapeEntities = false;

		public XmltvParser(InputStream input, long fetchTime, boolean unescapeEntities) {
			this.input = input;
			this.fetchTime = fetchTime;
			this.unescapeEntities = unescapeEntities;
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			channels.clear();
		}

		/**
		 * Converts an XMLTV timestamp to UTC milliseconds. For "...120000 +0130": '+' is skipped,
		 * "01" gives 60 minutes, "30" adds 30, giving 90, and 90*60*1000 ms is subtracted, giving
		 * 10:30 UTC. With "-0130", "-01" gives -60 and the minutes take its sign, giving -90. Null
		 * input or any parse error returns 0.
		 */
		private long parseTime(String timeString) {
			if (timeString == null)
				return 0;

			int offset = 0;
			long time = 0;
			try {
				// The offset is counted in minutes and assumes a separator at index 14 with the
				// sign or first digit at 15.
				if (timeString.length() >= 18) {
					int offsetIndex = 15;
					if (timeString.charAt(offsetIndex) == '+')
						++offsetIndex;
					offset = Integer.parseInt(timeString.substring(offsetIndex, 18)) * 60;
				}
				if (timeString.length() >= 19) {
					// Minutes carry the sign of the hours
					int offsetMinutes = Integer.parseInt(timeString.substring(18));
					offset += (timeString.charAt(15) == '-') ? -offsetMinutes : offsetMinutes;
				}
				time = dateFormat.parse(timeString.substring(0, 14)).getTime();
				time -= (offset * 60 * 1000);
			} catch (Exception e) {
				Log.e(XmltvImporter.getTag(), "Exception", e);
				time = 0;
			}

			return time;
		}

		public void parse() throws IOException, XmlPullParserException {
			XmlPullParser parser = Xml.newPullParser();
			// Relaxed mode lets the parser accept loosely formed markup found in real-world guide
			// files.
			parser.setFeature(Xml.FEATURE_RELAXED, true);
			String tag = null;
			// A null encoding lets the pull parser detect it from the document.
			parser.setInput(this.input, null);

			int eventType = parser.getEventType();

			while (eventType != XmlPullParser.END_DOCUMENT) {
				tag = parser.getName();
				switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						// A new channel object is made only for an unseen id; it enters the map at
						// its end tag.
						if ("channel".equalsIgnoreCase(tag)) {
							String channelId = parser.getAttributeValue(null, "id");
							if (channelId != null) {
								if (!channels.containsKey(channelId)) {
									currentChannel = new ChannelProgrammes();
									currentChannel.channelId = channelId;
								}
							}
						} else if ("programme".equalsIgnoreCase(tag)) {
							// Programmes for channels not yet declared are skipped, so channel
							// elements must come first; a start or stop of 0 clears currentChannel
							// so nothing is inserted.
							String channelId = parser.getAttributeValue(null, "channel");
							if (channels.containsKey(channelId)) {
								currentProgramme = new Programme();
								currentChannel = channels.get(channelId);
								currentProgramme.start = parseTime(parser.getAttributeValue(null, "start"));
								currentProgramme.stop = parseTime(parser.getAttributeValue(null, "stop"));
								if ((currentProgramme.start == 0) || (currentProgramme.stop == 0)) {
									currentChannel = null;
								}
							} else {
								currentChannel = null;
							}
						} else if (currentChannel != null) {

							if ("display-name".equalsIgnoreCase(tag)) {
								// Normalises the display name, e.g. "News One" becomes "NEWS_ONE".
								currentChannel.channelName = parser.nextText().replace(' ', '_').toUpperCase();
							} else if (currentProgramme != null) {
								if ("title".equalsIgnoreCase(tag)) {
									currentProgramme.title = parser.nextText();
									if (unescapeEntities && (currentProgramme.title != null)) {
										currentProgramme.title = currentProgramme.title.replace("&quot;", "\"").replace("&apos;", "'");
									}
								}
								if ("desc".equalsIgnoreCase(tag)) {
									currentProgramme.description = parser.nextText();
									if (unescapeEntities && (currentProgramme.description != null)) {
										currentProgramme.description = currentProgramme.description.replace("&quot;", "\"").replace("&apos;", "'");
									}
								}
								if ("category".equalsIgnoreCase(tag)) {
									currentProgramme.category = parser.nextText();
									if (unescapeEntities && (currentProgramme.category != null)) {
										currentProgramme.category = currentProgramme.category.replace("&quot;", "\"").replace("&apos;", "'");
									}
								}
							}
						}
						break;
					case XmlPullParser.END_TAG:
						if (currentChannel != null) {
							if (tag.equalsIgnoreCase("channel")) {
								// The returned database id is kept so this channel's programmes
								// can be inserted against it.
								currentChannel.id = PlaylistUpdater.epgDb.upsertChannel(fetchTime, currentChannel);
								channels.put(currentChannel.channelId, currentChannel);
								currentChannel = null;
							} else if ("programme".equalsIgnoreCase(tag)) {
								if (currentProgramme != null) {
									// Each programme is written at its end tag, and the import's
									// overall time bounds are widened.
									PlaylistUpdater.epgDb.insertProgramme(currentChannel.id, fetchTime, currentProgramme);
									if ((firstStart == -1) || (firstStart > currentProgramme.start)) {
										firstStart = currentProgramme.start;
									}
									if ((lastStop == -1) || (lastStop < currentProgramme.stop)) {
										lastStop = currentProgramme.stop;
									}

									currentProgramme = null;
								}
								currentChannel = null;
							}
						}
						// Progress is sampled at every end tag from the underlying file, not from
						// the decompressed stream.
						IoUtils.reportStreamProgress(inputFile, fileSize, 100, app);
						break;
				}
				try {
					eventType = parser.next();
				} catch (XmlPullParserException ex) {
					Log.e(XmltvImporter.getTag(), ex.getLocalizedMessage(), ex);
					throw ex;
				}
			}
		}
	}

}
