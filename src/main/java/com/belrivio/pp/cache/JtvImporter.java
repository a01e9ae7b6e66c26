/*
 * Imports a zipped JTV programme guide for one EPG source into PlaylistUpdater.epgDb. importJtv
 * reads each archive entry and gives its bytes to an EpgChannel keyed by the name before the .pdt
 * or .ndx suffix; EpgChannel.parseProgrammes stores programmes once both files of a pair are
 * present. Entry names are repaired through cyrillicMap when they hold a marker character from
 * cp1251Chars. All database work runs in one transaction, and the database statements are closed
 * after it ends. utf8CharCount is also used by EpgChannel to pick the charset of each title.
 */
package com.belrivio.pp.cache;

import android.util.Log;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.util.IoUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class JtvImporter {

	private final static String logTag = "k";
	/**
	 * Looked up by hasNoSpecialChars: a single member appearing anywhere in a name is enough to
	 * send the whole name through fixCharacters.
	 */
	private final static HashSet<Character> cp1251Chars = new HashSet<Character>();
	/**
	 * Replacement table for fixCharacters; its key set is larger than cp1251Chars, so keys outside
	 * the marker set are replaced only in a name that also holds a marker.
	 */
	private final static HashMap<Character, Character> cyrillicMap = new HashMap<Character, Character>();
	
	static {
		// characters that mark a file name as wrongly decoded.
		JtvImporter.cp1251Chars.add('\u0402');
		JtvImporter.cp1251Chars.add('\u0403');
		JtvImporter.cp1251Chars.add('\u201a');
		JtvImporter.cp1251Chars.add('\u0453');
		JtvImporter.cp1251Chars.add('\u201e');
		JtvImporter.cp1251Chars.add('\u2026');
		JtvImporter.cp1251Chars.add('\u2020');
		JtvImporter.cp1251Chars.add('\u2021');
		JtvImporter.cp1251Chars.add('\u20ac');
		JtvImporter.cp1251Chars.add('\u2030');
		JtvImporter.cp1251Chars.add('\u0409');
		JtvImporter.cp1251Chars.add('\u2039');
		JtvImporter.cp1251Chars.add('\u040a');
		JtvImporter.cp1251Chars.add('\u040c');
		JtvImporter.cp1251Chars.add('\u040b');
		JtvImporter.cp1251Chars.add('\u040f');
		JtvImporter.cp1251Chars.add('\u0452');
		JtvImporter.cp1251Chars.add('\u2018');
		JtvImporter.cp1251Chars.add('\u201c');
		JtvImporter.cp1251Chars.add('\u201d');
		JtvImporter.cp1251Chars.add('\u2022');
		JtvImporter.cp1251Chars.add('\u2013');
		JtvImporter.cp1251Chars.add('\u2014');
		JtvImporter.cp1251Chars.add('\u0098');
		JtvImporter.cp1251Chars.add('\u2122');
		JtvImporter.cp1251Chars.add('\u0459');
		JtvImporter.cp1251Chars.add('\u203a');
		JtvImporter.cp1251Chars.add('\u045a');
		JtvImporter.cp1251Chars.add('\u045c');
		JtvImporter.cp1251Chars.add('\u045b');
		JtvImporter.cp1251Chars.add('\u045f');
		JtvImporter.cp1251Chars.add('\u00a0');
		JtvImporter.cp1251Chars.add('\u040e');
		JtvImporter.cp1251Chars.add('\u045e');
		JtvImporter.cp1251Chars.add('\u0408');
		JtvImporter.cp1251Chars.add('\u00a4');
		JtvImporter.cp1251Chars.add('\u0490');
		JtvImporter.cp1251Chars.add('\u00a6');
		JtvImporter.cp1251Chars.add('\u00a7');
		JtvImporter.cp1251Chars.add('\u00a9');
		JtvImporter.cp1251Chars.add('\u00ab');
		JtvImporter.cp1251Chars.add('\u00ac');
		JtvImporter.cp1251Chars.add('\u00ad');
		JtvImporter.cp1251Chars.add('\u00ae');
		JtvImporter.cp1251Chars.add('\u00b0');
		JtvImporter.cp1251Chars.add('\u00b1');
		JtvImporter.cp1251Chars.add('\u0491');
		JtvImporter.cp1251Chars.add('\u00b5');
		JtvImporter.cp1251Chars.add('\u00b6');
		JtvImporter.cp1251Chars.add('\u00b7');
		JtvImporter.cp1251Chars.add('\u2116');
		JtvImporter.cp1251Chars.add('\u00bb');
		JtvImporter.cp1251Chars.add('\u0458');
		JtvImporter.cp1251Chars.add('\u0405');
		JtvImporter.cp1251Chars.add('\u0455');
		
		// fix map for cyrillic chars.
		JtvImporter.cyrillicMap.put('\u0402', '\u0410');
		JtvImporter.cyrillicMap.put('\u0403', '\u0411');
		JtvImporter.cyrillicMap.put('\u201a', '\u0412');
		JtvImporter.cyrillicMap.put('\u0453', '\u0413');
		JtvImporter.cyrillicMap.put('\u201e', '\u0414');
		JtvImporter.cyrillicMap.put('\u2026', '\u0415');
		JtvImporter.cyrillicMap.put('\u2020', '\u0416');
		JtvImporter.cyrillicMap.put('\u2021', '\u0417');
		JtvImporter.cyrillicMap.put('\u20ac', '\u0418');
		JtvImporter.cyrillicMap.put('\u2030', '\u0419');
		JtvImporter.cyrillicMap.put('\u0409', '\u041a');
		JtvImporter.cyrillicMap.put('\u2039', '\u041b');
		JtvImporter.cyrillicMap.put('\u040a', '\u041c');
		JtvImporter.cyrillicMap.put('\u040c', '\u041d');
		JtvImporter.cyrillicMap.put('\u040b', '\u041e');
		JtvImporter.cyrillicMap.put('\u040f', '\u041f');
		JtvImporter.cyrillicMap.put('\u0452', '\u0420');
		JtvImporter.cyrillicMap.put('\u2018', '\u0421');
		JtvImporter.cyrillicMap.put('\u2019', '\u0422');
		JtvImporter.cyrillicMap.put('\u201c', '\u0423');
		JtvImporter.cyrillicMap.put('\u201d', '\u0424');
		JtvImporter.cyrillicMap.put('\u2022', '\u0425');
		JtvImporter.cyrillicMap.put('\u2013', '\u0426');
		JtvImporter.cyrillicMap.put('\u2014', '\u0427');
		JtvImporter.cyrillicMap.put('\u0098', '\u0428');
		JtvImporter.cyrillicMap.put('\u2122', '\u0429');
		JtvImporter.cyrillicMap.put('\u0459', '\u042a');
		JtvImporter.cyrillicMap.put('\u203a', '\u042b');
		JtvImporter.cyrillicMap.put('\u045a', '\u042c');
		JtvImporter.cyrillicMap.put('\u045c', '\u042d');
		JtvImporter.cyrillicMap.put('\u045b', '\u042e');
		JtvImporter.cyrillicMap.put('\u045f', '\u042f');
		JtvImporter.cyrillicMap.put('\u00a0', '\u0430');
		JtvImporter.cyrillicMap.put('\u040e', '\u0431');
		JtvImporter.cyrillicMap.put('\u045e', '\u0432');
		JtvImporter.cyrillicMap.put('\u0408', '\u0433');
		JtvImporter.cyrillicMap.put('\u00a4', '\u0434');
		JtvImporter.cyrillicMap.put('\u0490', '\u0435');
		JtvImporter.cyrillicMap.put('\u00a6', '\u0436');
		JtvImporter.cyrillicMap.put('\u00a7', '\u0437');
		JtvImporter.cyrillicMap.put('\u0401', '\u0438');
		JtvImporter.cyrillicMap.put('\u00a9', '\u0439');
		JtvImporter.cyrillicMap.put('\u0404', '\u043a');
		JtvImporter.cyrillicMap.put('\u00ab', '\u043b');
		JtvImporter.cyrillicMap.put('\u00ac', '\u043c');
		JtvImporter.cyrillicMap.put('\u00ad', '\u043d');
		JtvImporter.cyrillicMap.put('\u00ae', '\u043e');
		JtvImporter.cyrillicMap.put('\u0407', '\u043f');
		JtvImporter.cyrillicMap.put('\u00b0', '\u043f');
		JtvImporter.cyrillicMap.put('\u0430', '\u0440');
		JtvImporter.cyrillicMap.put('\u0431', '\u0441');
		JtvImporter.cyrillicMap.put('\u0432', '\u0442');
		JtvImporter.cyrillicMap.put('\u0433', '\u0443');
		JtvImporter.cyrillicMap.put('\u0434', '\u0444');
		JtvImporter.cyrillicMap.put('\u0435', '\u0445');
		JtvImporter.cyrillicMap.put('\u0436', '\u0446');
		JtvImporter.cyrillicMap.put('\u0437', '\u0447');
		JtvImporter.cyrillicMap.put('\u0438', '\u0448');
		JtvImporter.cyrillicMap.put('\u0439', '\u0449');
		JtvImporter.cyrillicMap.put('\u043a', '\u044a');
		JtvImporter.cyrillicMap.put('\u043b', '\u044b');
		JtvImporter.cyrillicMap.put('\u043c', '\u044c');
		JtvImporter.cyrillicMap.put('\u043d', '\u044d');
		JtvImporter.cyrillicMap.put('\u043e', '\u044e');
		JtvImporter.cyrillicMap.put('\u043f', '\u044f');
		JtvImporter.cyrillicMap.put('\u0440', '\u0401');
		JtvImporter.cyrillicMap.put('\u0441', '\u0451');
		JtvImporter.cyrillicMap.put('\u0442', '\u0404');
		JtvImporter.cyrillicMap.put('\u0443', '\u0454');
		JtvImporter.cyrillicMap.put('\u0444', '\u0407');
		JtvImporter.cyrillicMap.put('\u0445', '\u0457');
	}
	
	/**
	 * Returns the number of channels whose pdt and ndx both parsed, or -1 when the archive cannot
	 * be opened. A channel seen in only one file is never counted, and a count of zero switches
	 * the cleanup below to restoreChannels and a zero range for deleteProgrammes.
	 */
	public static int importJtv(EpgSource source, final PlaylistUpdater updater) {
		HashMap<String, EpgChannel> epgChannels = new HashMap<String, EpgChannel>();
		int channelCount = 0;

		// open the zip archive.
		ZipFile zip = null;
		try {
			// Entry names are decoded as CP1251 unless an entry carries Unicode extra fields,
			// which commons-compress uses when the last argument is true.
			zip = new ZipFile(MainActivity.appContext.getFileStreamPath(source.archiveFileName()), "CP1251", true);
		}
		catch (Exception e) {
			Log.e(JtvImporter.logTag, "Exception", e);
			return -1;
		}

		// Entries are handled in case-insensitive name order; the epgChannels map holds a
		// half-read channel until its other file arrives, so the two files of a pair need not be
		// adjacent.
		ArrayList<ZipArchiveEntry> list = Collections.list(zip.getEntries());
		Collections.sort(list,new Comparator(){
			public int compareNames(ZipArchiveEntry entry1,ZipArchiveEntry entry2){
				if (entry1.getName() == null) {
					return 0;
				}
				return entry1.getName().compareToIgnoreCase(entry2.getName());
			}
			@Override
			public int compare(Object lhs,Object rhs){
				return compareNames((ZipArchiveEntry)lhs,(ZipArchiveEntry)rhs);
			}
		});

		// Everything up to setTransactionSuccessful runs in one transaction; an exception skips
		// that call, so endTransaction in the finally block rolls all of it back.
		PlaylistUpdater.epgDb.database.beginTransaction();
		try {
		PlaylistUpdater.epgDb.markSourceDeleted(source.id, false);

		long firstStart = -1;
		long lastStop = -1;
		
		// enumerate files inside the zip.
		int entryCount = 0;
		for (ZipArchiveEntry zipEntry : list) {
			// update progress.
			IoUtils.reportProgress((100f * entryCount / list.size()), true, updater);
			String fileName = zipEntry.getName();

			// events are stored in pdt+ndx file-pairs for each channel.
			if (fileName != null) {
				
				// repair names that were decoded with the wrong charset.
				if (!JtvImporter.hasNoSpecialChars(fileName)) {
					fileName = JtvImporter.fixCharacters(fileName);
				}

				// Suffixes are searched in the upper-cased name, so ".pdt", ".PDT" and ".Pdt" all
				// match; a name that holds both suffixes is treated as a pdt.
				int pdtId = fileName.toUpperCase().indexOf(".PDT");
				int ndxId = fileName.toUpperCase().indexOf(".NDX");
				if (pdtId != -1 || ndxId != -1) {
					String channelId = null;
					if (pdtId != -1) {
						// The channel key is the part before the suffix with spaces turned into
						// underscores and upper-cased, e.g. "Sport 1.pdt" gives "SPORT_1", the
						// same key as "sport 1.NDX".
						channelId = (fileName.substring(0, pdtId)).replace(' ', '_').toUpperCase();
					}
					else {
						channelId = (fileName.substring(0, ndxId)).replace(' ', '_').toUpperCase();
					}
	
					// A new EpgChannel is not put into the map here; it is stored only when
					// parseProgrammes reports that its other file is still missing.
					EpgChannel epgChannel = null;
					if (epgChannels.containsKey(channelId)) {
						epgChannel = epgChannels.get(channelId);
					}
					else {
						epgChannel = new EpgChannel();
						epgChannel.channelId = channelId;
					}
	
					ByteArrayOutputStream entryData = new ByteArrayOutputStream();
					InputStream in = null;
					try {
						in = zip.getInputStream(zipEntry);
						byte[] chunk = new byte[8192];
						int bytesRead = 0;
						// The entry is copied in 8 KB chunks; a read failure is logged and the
						// bytes that arrived before it are still used below.
						while ((bytesRead = in.read(chunk, 0, chunk.length)) > 0) {
							entryData.write(chunk, 0, bytesRead);
						}
					} 
					catch (Exception e) {
						Log.e(JtvImporter.logTag, "Exception", e);
					}
					finally {
						if (in != null) {
							try {
								in.close();
							} 
							catch (Exception e) {
								Log.e(JtvImporter.logTag, "Exception", e);
							}
						}
						in = null;
					}
					byte[] fileBuffer = entryData.toByteArray();
	
					if (pdtId != -1 && fileBuffer.length <= 65535) {
						// a pdt larger than 64K is kept in the ndx slot instead.
						epgChannel.pdtData = fileBuffer;
					}
					else {
						// Any ndx entry ends up here; EpgChannel reads pdt text offsets as
						// two-byte values, so 65535 is the largest offset it can address.
						epgChannel.ndxData = fileBuffer;
					}
	
					// Status 1 means one file is still missing, 2 means an exception while
					// parsing, and 0 means the ndx was read to its end; parseProgrammes clears the
					// buffers on 0 and 2.
					int parseStatus = epgChannel.parseProgrammes(source.id);
					if (parseStatus == 2) {
						Log.e(JtvImporter.logTag, "Error parsing file: "+fileName);
						// A failed channel is dropped, so a later file with the same key starts a
						// fresh EpgChannel.
						epgChannels.remove(channelId);
					}
					else if (parseStatus != 1) {
						// it's complete.
						epgChannels.remove(channelId);
						channelCount++;

						// The source-wide range is the earliest firstStart and latest lastStop
						// over completed channels; it bounds deleteProgrammes below.
						if (firstStart == -1 || firstStart > epgChannel.firstStart) {
							firstStart = epgChannel.firstStart;
						}
						
						if (lastStop == -1 || lastStop < epgChannel.lastStop) {
							lastStop = epgChannel.lastStop;
						}
					}
					else {
						// partial, but need to keep it.
						epgChannels.put(channelId, epgChannel);
					}
				}
				// entryCount feeds the progress report at the top of the next iteration.
				entryCount++;
			}
		}

		try {
			zip.close();
		} 
		catch (Exception e) {
			Log.e(JtvImporter.logTag, "Exception", e);
		}

		IoUtils.reportProgress(25, false, updater);

		// purgeChannels runs only when at least one channel was imported; with none,
		// restoreChannels is called instead.
		if (channelCount > 0) {
			PlaylistUpdater.epgDb.purgeChannels(source.id);
		}
		else {
			PlaylistUpdater.epgDb.restoreChannels(source.id);
		}
		
		IoUtils.reportProgress(50, false, updater);

		// cutoff one week in the past.
		long lastWeek = System.currentTimeMillis() - 1000l * 60 * 60 * 24 * 7;
		// The cutoff is 1000*60*60*24*7 = 604,800,000 ms before now; deleteProgrammes also gets
		// the imported range, or 0 and 0 when nothing was imported.
		if (channelCount > 0) {
			PlaylistUpdater.epgDb.deleteProgrammes(source.id, lastWeek, firstStart, lastStop);
		}
		else {
			PlaylistUpdater.epgDb.deleteProgrammes(source.id, lastWeek, 0, 0);
		}
		
		IoUtils.reportProgress(75, false, updater);

		PlaylistUpdater.epgDb.restoreProgrammes(source.id);

		IoUtils.reportProgress(100, true, updater);

		// The transaction is committed only after restoreProgrammes; the statements are closed
		// after it ends.
		PlaylistUpdater.epgDb.database.setTransactionSuccessful();
		}
		finally {
			PlaylistUpdater.epgDb.database.endTransaction();
			// closeQuietly runs whether or not the loop finished, so the archive is closed on an
			// exception too.
			ZipFile.closeQuietly(zip);
		}
		PlaylistUpdater.epgDb.closeStatements();
		PlaylistUpdater.epgDb.closeProgrammeStatement();

		Log.i(JtvImporter.logTag, "EPG JTV parsed with "+channelCount+" channels");
		
		return channelCount;			
	}
	
	// a method to determine how many UTF8 characters are present in a byte array, considering chars up to 6 bytes long.
	// returns -1 if the bytes are not valid UTF-8 or the range runs past the end of the array.
	public static int utf8CharCount(byte[] p_input, int p_offset, int p_length){
		if (p_input == null || p_offset < 0){
			return -1;
		}
		
		// The range must lie inside the array; a zero length returns 0, which EpgChannel's "> 0"
		// test treats like invalid data and decodes as CP1251.
		int end = p_offset + p_length;
		if (end > p_input.length){
			return -1;
		}
		
		int count = 0;
		for (int i = p_offset;i < end;i++){
			count++;

			// A byte with the top bit set must be a lead byte whose high bits give the sequence
			// length, e.g. 0xC3 & 0xE0 == 0xC0 means 2 bytes; a lone continuation byte such as
			// 0x80 matches no pattern and fails.
			if ((p_input[i] & 0x80) != 0) {
				int l = 0;

				if ((p_input[i] & 0xE0) == 0xC0) {
					l = 2;
				}
				else if ((p_input[i] & 0xF0) == 0xE0) {
					l = 3;
				}
				else if ((p_input[i] & 0xF8) == 0xF0) {
					l = 4;
				}
				else if ((p_input[i] & 0xFC) == 0xF8) {
					l = 5;
				}
				else if ((p_input[i] & 0xFE) == 0xFC) {
					l = 6;
				}
				else {
					return -1;
				}

				// Each following byte must look like 10xxxxxx and lie before end; e.g. C3 A9 41
				// passes and counts 2 characters, while C3 41 fails because 0x41 & 0xC0 is 0x40.
				while (--l > 0) {
					if (++i >= end || ((p_input[i] & 0xC0) != 0x80)) {
						return -1;
					}
				}
			}
		}
		return count;
	} 

	/**
	 * Returns false as soon as any character of s is in cp1251Chars; an empty name returns true.
	 */
	private static boolean hasNoSpecialChars(String s) {
		for (int i = 0; i < s.length(); i++) {
			if (JtvImporter.cp1251Chars.contains(s.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Replaces each character that is a cyrillicMap key with its mapped value and leaves the rest
	 * unchanged, so the name keeps its length.
	 */
	private static String fixCharacters(String s) {
		StringBuilder sb = new StringBuilder(s);
		for (int i = 0; i < sb.length(); i++) {
			char c = sb.charAt(i);
			if (JtvImporter.cyrillicMap.containsKey(c)) {
				sb.setCharAt(i, JtvImporter.cyrillicMap.get(c));
			}
		}
		return sb.toString();
	}
		
}
