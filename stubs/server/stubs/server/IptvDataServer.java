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
import java.util.zip.GZIPOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;
import static stubs.server.XtreamPanel.col;
import static stubs.server.XtreamPanel.table;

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
					String playlist = playlist();
					out.write((playlist.chars().filter(ch -> ch == '\n').count() + "\n" + playlist).getBytes(UTF_8));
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

	/** The account's M3U playlist (see XtreamPanel.m3u) with the logos' file names; empty without the account. */
	private static String playlist() throws IOException {
		String[] a = account();
		if (a == null) {
			return "";
		}
		return XtreamPanel.m3u(col(a, 0), col(a, 1), "ts", true, logo -> logo.isEmpty() ? null : logoName(logo));
	}

	private static byte[] epg() throws IOException {
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (GZIPOutputStream gz = new GZIPOutputStream(z)) {
			gz.write(XtreamPanel.guide().getBytes(UTF_8));
		}
		return z.toByteArray();
	}
}
