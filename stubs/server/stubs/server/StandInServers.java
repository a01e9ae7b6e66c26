/*
 * Stand-in for the network services the app talks to (test source root; JDK only).
 *
 * One HTTP server on port 80 of the address that "localhost" resolves to (127.0.0.1 through stubs/hosts), that
 * answers, by Host header, for the names the hosts file maps there:
 *   auth-server.example   /p/api/portal.php?action=geturlarr&...  the sign-in / portal list service. A plain
 *                         stand-in: it does NOT check the signature token (tk, ts, pkg); it only maps a known
 *                         username to its portal (XC or M3U) and leaves the password check to the panel.
 *   updates.example       /files/ppaLastVer.info                   the version file read by UpdateChecker.
 *   multiaccessories.net  /logo/<dir>/<name>.png                   the logo collection read by LogoIndex.
 *   any other host (localhost, 127.0.0.1): an Xtream Codes panel (see XtreamPanel).
 * The IPTV data server of the local network on TCP 10008 of the same address (see IptvDataServer), and the phone
 * remote client that tests and a person run against the app's own remote server (see RemoteClient).
 * Every answer is computed from the plain text files in stubs/server/data (replace with -Dstubs.data=DIR),
 * re-read on each request, so a person or a test may edit them while the server runs.
 */
package stubs.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

public final class StandInServers {
	private static HttpServer http;

	private StandInServers() {
	}

	/** Starts the HTTP server on localhost:80 and the IPTV data server (TCP 10008); does nothing when they run. */
	public static synchronized void start() {
		IptvDataServer.start();
		if (http != null) {
			return;
		}
		// Each Robolectric sandbox loads this class anew: the server already started in this JVM is kept
		// in the system properties.
		http = (HttpServer) System.getProperties().get(HttpServer.class.getName());
		if (http != null) {
			return;
		}
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getByName("localhost"), 80), 50);
			s.createContext("/", new XtreamPanel());
			s.setExecutor(Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "stand-in-http");
				t.setDaemon(true);
				return t;
			}));
			s.start();
			http = s;
			System.getProperties().put(HttpServer.class.getName(), s);
		} catch (IOException e) {
			throw new UncheckedIOException("stand-in HTTP server cannot listen on localhost:80", e);
		}
	}

	/** Runs the servers until the process is killed (for manual use with curl). */
	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stand-in servers on localhost:80, data " + XtreamPanel.dir().toAbsolutePath());
		Thread.currentThread().join();
	}
}
