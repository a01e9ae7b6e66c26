/*
 * Stand-in for the IPTV data server on the local network that the app's IptvDataClient talks to (TCP 10008 of the
 * address that "localhost" resolves to, so a hosts file line names it; JDK only). Written from the client's side of
 * the protocol: one connection a command, the answer ends when the server closes the connection.
 *   #DOWNLOAD_PLAYLISTS        -> "#PLAYLISTS_DOWNLOAD_OK" when the account it serves (data_server.account in
 *                                 server.properties) is in accounts.txt, else "#PLAYLISTS_DOWNLOAD_ERROR"
 *   #FETCH_PLAYLIST            -> the number of lines, then the lines of an M3U playlist of channels.txt whose
 *                                 streams are that account's panel streams and whose tvg-logo are bare file names
 *   #FETCH_EPG                 -> 4-byte little-endian size, then the gzipped XMLTV guide of programmes.txt
 *   #FETCH_LOGO + line NAME    -> the PNG of a logo channels.txt names (its last path segment), else nothing
 * Every answer is computed from the data files (see XtreamPanel) on each request.
 */
package stubs.server;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubs.server.XtreamPanel.col;
import static stubs.server.XtreamPanel.table;
import static stubs.server.XtreamPanel.xml;

final class IptvDataServer {
	static final int PORT = 10008;
	private static ServerSocket server;

	private IptvDataServer() {
	}

	static synchronized void start() {
		if (server != null) {
			return;
		}
		// Kept once per JVM, as StandInServers keeps its HTTP server.
		server = (ServerSocket) System.getProperties().get(IptvDataServer.class.getName());
		if (server != null) {
			return;
		}
		try {
			ServerSocket s = new ServerSocket();
			s.setReuseAddress(true);
			s.bind(new InetSocketAddress(InetAddress.getByName("localhost"), PORT), 50);
			server = s;
			System.getProperties().put(IptvDataServer.class.getName(), s);
		} catch (IOException e) {
			throw new UncheckedIOException("stand-in IPTV data server cannot listen on localhost:" + PORT, e);
		}
		ServerSocket s = server;
		Thread accept = new Thread(() -> {
			while (!s.isClosed()) {
				try {
					Socket c = s.accept();
					Thread t = new Thread(() -> serve(c), "stand-in-iptv-data");
					t.setDaemon(true);
					t.start();
				} catch (IOException e) {
					// a failed accept: wait for the next connection
				}
			}
		}, "stand-in-iptv-data-accept");
		accept.setDaemon(true);
		accept.start();
	}

	private static void serve(Socket c) {
		try (c) {
			BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), UTF_8));
			OutputStream out = c.getOutputStream();
			String command = String.valueOf(in.readLine()).trim();
			switch (command) {
				case "#DOWNLOAD_PLAYLISTS":
					out.write(((account() != null ? "#PLAYLISTS_DOWNLOAD_OK" : "#PLAYLISTS_DOWNLOAD_ERROR") + "\n").getBytes(UTF_8));
					break;
				case "#FETCH_PLAYLIST": {
					List<String> lines = playlist();
					StringBuilder b = new StringBuilder().append(lines.size()).append('\n');
					for (String line : lines) {
						b.append(line).append('\n');
					}
					out.write(b.toString().getBytes(UTF_8));
					break;
				}
				case "#FETCH_EPG": {
					byte[] epg = epg();
					out.write(new byte[] {(byte) epg.length, (byte) (epg.length >> 8), (byte) (epg.length >> 16), (byte) (epg.length >> 24)});
					out.write(epg);
					break;
				}
				case "#FETCH_LOGO": {
					String name = String.valueOf(in.readLine()).trim();
					for (String[] r : table("channels.txt")) {
						if (!col(r, 3).isEmpty() && logoName(col(r, 3)).equals(name)) {
							out.write(XtreamPanel.png(name));
							break;
						}
					}
					break;
				}
				default:
					break;
			}
			out.flush();
		} catch (IOException e) {
			// the client went away
		}
	}

	/** The accounts.txt row of data_server.account (default demo), or null. */
	private static String[] account() throws IOException {
		return XtreamPanel.find(table("accounts.txt"), 0, XtreamPanel.props().getProperty("data_server.account", "demo"));
	}

	private static String logoName(String logo) {
		return logo.substring(logo.lastIndexOf('/') + 1);
	}

	/** channels.txt: id|name|group|logo|EPG id|archive days */
	private static List<String> playlist() throws IOException {
		List<String> lines = new ArrayList<>();
		String[] a = account();
		if (a == null) {
			return lines;
		}
		String base = XtreamPanel.base(XtreamPanel.props());
		lines.add("#EXTM3U");
		for (String[] r : table("channels.txt")) {
			StringBuilder b = new StringBuilder("#EXTINF:-1 tvg-id=\"").append(col(r, 4)).append("\" tvg-name=\"").append(col(r, 1)).append('"');
			if (!col(r, 3).isEmpty()) {
				b.append(" tvg-logo=\"").append(logoName(col(r, 3))).append('"');
			}
			lines.add(b.append(" group-title=\"").append(col(r, 2)).append("\",").append(col(r, 1)).toString());
			lines.add(base + "/live/" + col(a, 0) + "/" + col(a, 1) + "/" + col(r, 0) + ".ts");
		}
		return lines;
	}

	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");

	/** programmes.txt: EPG id|start (minutes from the start of the current UTC hour)|duration minutes|title|description */
	private static byte[] epg() throws IOException {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<tv generator-info-name=\"stand-in data server\">\n");
		for (String[] r : table("channels.txt")) {
			if (!col(r, 4).isEmpty()) {
				b.append("  <channel id=\"").append(xml(col(r, 4))).append("\"><display-name>").append(xml(col(r, 1))).append("</display-name></channel>\n");
			}
		}
		LocalDateTime hour = LocalDateTime.now(ZoneOffset.UTC).withMinute(0).withSecond(0).withNano(0);
		for (String[] r : table("programmes.txt")) {
			LocalDateTime start = hour.plusMinutes(Long.parseLong(col(r, 1)));
			b.append("  <programme start=\"").append(start.format(TIME)).append(" +0000\" stop=\"")
					.append(start.plusMinutes(Long.parseLong(col(r, 2))).format(TIME)).append(" +0000\" channel=\"").append(xml(col(r, 0)))
					.append("\"><title>").append(xml(col(r, 3))).append("</title><desc>").append(xml(col(r, 4))).append("</desc></programme>\n");
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(z)) {
			gz.write(b.append("</tv>\n").toString().getBytes(UTF_8));
		}
		return z.toByteArray();
	}
}
