/*
 * Runs EPG data through the same chain the app uses. A source row is added to epg.db,
 * EpgDownloader copies the file its URL names, XmltvImporter or JtvImporter loads it, and
 * EpgLoader.loadProgrammes attaches programmes to a Track, whose refresh() picks the current and
 * next segment. The XMLTV test repeats this for five packagings of one document, and the JTV test
 * builds the binary pdt and ndx files byte by byte. Before each test the static MainActivity
 * context, MainActivity preferences and PlaylistUpdater.epgDb are set up because the classes under
 * test read them; afterwards the database is closed and the field cleared.
 */
package com.belrivio.pp.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.database.EpgDatabase;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.xz.XZCompressorOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** EPG files as the downloader stores them, imported into epg.db and attached to channels by EpgLoader. */
@RunWith(RobolectricTestRunner.class)
public class EpgImportTest {

	private static final long HOUR = 3600000L;
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Truncated to whole seconds because XMLTV times (yyyyMMddHHmmss) and the expected starts
	 * carry no milliseconds; with 12:00:00.345 kept, assertEquals(now, start) would miss by 345
	 * ms.
	 */
	private final long now = System.currentTimeMillis() / 1000 * 1000;

	/**
	 * The context and preferences are set before the EpgDatabase is built from that context.
	 */
	@Before
	public void openDatabase() {
		MainActivity.appContext = context;
		MainActivity.preferences = PreferenceManager.getDefaultSharedPreferences(context);
		PlaylistUpdater.epgDb = new EpgDatabase(context);
		PlaylistUpdater.epgDb.openDatabase();
	}

	@After
	public void closeDatabase() {
		PlaylistUpdater.epgDb.close();
		PlaylistUpdater.epgDb = null;
	}

	@Test
	public void xmltvArchivesImportAndGiveTheCurrentAndNextProgramme() throws Exception {
		SimpleDateFormat xmltvTime = new SimpleDateFormat("yyyyMMddHHmmss Z", Locale.US);
		// With a +0200 offset, 12:00:00 UTC is written as 140000 +0200, so the asserted start
		// equal to now shows that the importer applied the offset.
		xmltvTime.setTimeZone(TimeZone.getTimeZone("GMT+02:00"));
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><tv>"
				+ "<channel id=\"news.br\"><display-name>Canal Um</display-name></channel>");
		String[] titles = {"Manhã", "Tarde", "Noite"};
		for (int i = 0; i < titles.length; i++) {
			// Programme i runs from now+(i-1)h to now+ih: Manhã from −1h to now, Tarde from now to
			// +1h, Noite from +1h to +2h. At now, Tarde is therefore current and Noite is next.
			xml.append("<programme start=\"").append(xmltvTime.format(now + (i - 1) * HOUR)).append("\" stop=\"")
					.append(xmltvTime.format(now + i * HOUR)).append("\" channel=\"news.br\"><title>").append(titles[i])
					.append("</title><desc>Parte ").append(i).append("</desc></programme>");
		}
		// a programme of a channel the file never declares is dropped
		xml.append("<programme start=\"").append(xmltvTime.format(now)).append("\" stop=\"").append(xmltvTime.format(now + HOUR))
				.append("\" channel=\"other\"><title>X</title></programme></tv>");
		byte[] plain = xml.toString().getBytes(StandardCharsets.UTF_8);

		XmltvImporter importer = new XmltvImporter(null);
		for (String type : new String[]{"gz", "xml", "tar.gz", "xz", "zip"}) {
			// a local file as the EPG URL: the downloader copies it to the source's file
			File file = new File(context.getCacheDir(), "guide." + type);
			Files.write(file.toPath(), pack(type, plain));
			EpgSource source = source(file.getAbsolutePath(), 1, type);
			assertTrue(type, new EpgDownloader(null).download(source, false));
			assertEquals(type, 1, importer.importXmltv(source));

			Track track = new Track();
			track.key = "Canal 1";
			// The channel id news.br goes in thumbnail, and the key does not equal the display
			// name Canal Um.
			track.thumbnail = "news.br";
			ArrayList<Track> tracks = new ArrayList<>();
			tracks.add(track);
			assertEquals(type, 1, new EpgLoader(null).loadProgrammes(tracks, false, false, false));
			track.refresh();
			assertEquals(type, "Tarde", track.currentSegment.title);
			assertEquals(type, "Parte 1", track.currentSegment.description);
			assertEquals(type, now, track.currentSegment.start);
			assertEquals(type, "Noite", track.nextSegment.title);
			// Removing the source gives each packaging a database without the previous one's
			// programmes, so every pass expects the same counts.
			PlaylistUpdater.epgDb.deleteSource(source.id);
		}
	}

	@Test
	public void jtvImportRepairsDosNamesAndDecodesUtf8AndCp1251Titles() throws Exception {
		// JTV: a pdt of titles (2-byte length + text) and an ndx of 12-byte records (2 reserved bytes,
		// FILETIME of the local start, 2-byte pdt offset); the last record only ends the one before.
		// The UTF-8 title is the last one of the pdt and the current programme.
		ByteArrayOutputStream pdt = new ByteArrayOutputStream();
		// The header comes before the titles, so the first title's offset is the header length: 23
		// characters plus 3 newlines, 26.
		pdt.write("JTV 3.x TV Program Data\n\n\n".getBytes(StandardCharsets.US_ASCII));
		byte[][] titles = {"Новости".getBytes(Charset.forName("CP1251")), "Кино".getBytes(Charset.forName("CP1251")),
				"Notícias".getBytes(StandardCharsets.UTF_8)};
		// ndx record i points at title order[i]: record 0 is Новости, record 1 is Notícias, record
		// 2 is Кино. Record 2 only ends Notícias, so two programmes remain.
		int[] order = {0, 2, 1};
		int[] offsets = new int[titles.length];
		for (int i = 0; i < titles.length; i++) {
			offsets[i] = pdt.size();
			// The title length is a two-byte little-endian value, low byte first and then 0, which
			// holds for lengths under 256. The offsets come out as 26, 35 (26+2+7) and 41
			// (35+2+4).
			pdt.write(titles[i].length);
			pdt.write(0);
			pdt.write(titles[i]);
		}
		ByteArrayOutputStream ndx = new ByteArrayOutputStream();
		ndx.write(titles.length);
		ndx.write(0);
		for (int i = 0; i < titles.length; i++) {
			// The start is stored as local time, UTC plus the default zone's offset, so the
			// importer must subtract that offset to obtain the starts asserted below.
			long local = now + (i - 1) * HOUR + TimeZone.getDefault().getOffset(now);
			// A FILETIME counts 100 ns units from 1601; multiplying milliseconds by 10000 gives
			// those units, and the constant is the 1601 to 1970 gap in the same units.
			long fileTime = local * 10000L + 116444736000000000L;
			ndx.write(0);
			ndx.write(0);
			for (int b = 0; b < 8; b++) {
				ndx.write((int) (fileTime >>> (8 * b)) & 0xff);
			}
			ndx.write(offsets[order[i]] & 0xff);
			ndx.write(offsets[order[i]] >> 8);
		}
		// Entry names in DOS Cyrillic (CP866), as JTV archives carry them: "МЫ ТВ"
		File file = new File(context.getCacheDir(), "jtv.zip");
		// With a charset other than UTF-8, ZipOutputStream writes entry names in that charset
		// without the UTF-8 flag, so the importer has to decode CP866 names itself.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file), Charset.forName("CP866"))) {
			zip.putNextEntry(new ZipEntry("МЫ ТВ.pdt"));
			zip.write(pdt.toByteArray());
			zip.putNextEntry(new ZipEntry("МЫ ТВ.ndx"));
			zip.write(ndx.toByteArray());
		}

		EpgSource source = source(file.getAbsolutePath(), 2, "jtv");
		assertTrue(new EpgDownloader(null).download(source, false));
		assertEquals(1, JtvImporter.importJtv(source, null));

		Track track = new Track();
		track.key = "Мы ТВ";
		// mimeType holds the archive's base name with the space written as an underscore.
		track.mimeType = "МЫ_ТВ";
		ArrayList<Track> tracks = new ArrayList<>();
		tracks.add(track);
		assertEquals(1, new EpgLoader(null).loadProgrammes(tracks, false, false, true));
		assertEquals(2, track.timeline.programmes.size());
		assertEquals("Новости", track.timeline.programmes.get(0).title);
		// A start of now−1h, rather than shifted by the zone offset, shows that the local FILETIME
		// was converted back to UTC.
		assertEquals(now - HOUR, track.timeline.programmes.get(0).start);
		track.refresh();
		assertEquals("Notícias", track.currentSegment.title);
		assertEquals(now + HOUR, track.currentSegment.stop);
		assertNull(track.nextSegment);
	}

	/**
	 * The id returned by addSource is stored on the source so that the download, the import and
	 * deleteSource all refer to the same row.
	 */
	private EpgSource source(String url, int format, String name) {
		EpgSource source = new EpgSource();
		source.url = url;
		source.format = format;
		source.count = 1;
		source.name = name;
		source.baseName = "epg1";
		source.id = PlaylistUpdater.epgDb.addSource(source);
		return source;
	}

	private static byte[] pack(String type, byte[] plain) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		switch (type) {
			case "xml":
				return plain;
			case "gz":
				try (OutputStream out = new GZIPOutputStream(bytes)) {
					out.write(plain);
				}
				break;
			case "tar.gz":
				try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GZIPOutputStream(bytes))) {
					// A directory entry comes before the XML inside it, so the tar.gz pass also
					// covers an archive whose first entry is not the guide.
					tar.putArchiveEntry(new TarArchiveEntry("guide/"));
					tar.closeArchiveEntry();
					TarArchiveEntry entry = new TarArchiveEntry("guide/guide.xml");
					// A tar header records the size before the data, and TarArchiveOutputStream
					// rejects writes beyond the declared size, so the size is set before the entry
					// is put.
					entry.setSize(plain.length);
					tar.putArchiveEntry(entry);
					tar.write(plain);
					tar.closeArchiveEntry();
				}
				break;
			case "xz":
				try (OutputStream out = new XZCompressorOutputStream(bytes)) {
					out.write(plain);
				}
				break;
			case "zip":
				try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
					zip.putNextEntry(new ZipEntry("guide.xml"));
					zip.write(plain);
				}
				break;
		}
		return bytes.toByteArray();
	}
}
