/*
 * Stand-in for the phone remote-control app that drives the app's own remote server (com.valsano.ppr.server, the PPR
 * protocol). JDK only and none of the app's classes: written from the server's side of the protocol.
 *   discovery   a UDP datagram DISCOVER_PPSERVER_REQUEST to port 18888 of the address "localhost" resolves to (loopback);
 *               the answer DISCOVER_PPSERVER_RESPONSE:NAME="...";UUID="...";VER="..."; names the server and its UUID.
 *   connection  TCP 18889 of the address that answered. Each direction is scrambled with a key made from the UUID (the
 *               first 16 bytes of its SHA-1): byte i is XORed with key[i % 16] and with (key[0] + key[2] + i) % 251, and
 *               starts with the 15-byte handshake, which the server checks and sends back.
 *   requests    members of one JSON object that stays open for the whole connection: ppr_playlist_req {checksum},
 *               ppr_epg_req {item_id, depth, time_now}, ppr_icon_req {item_id, icon_id}, ppr_play_req {item_id,
 *               checksum}, ppr_btn_click_req {btn_code}.
 *   responses   members of the server's one open object (ppr_playlist_resp, ppr_epg_resp, ppr_icon_resp), read by a
 *               background thread; take(name) hands them out in the order they arrived.
 * Command line, against a running app (e.g. StartApp with a long wait step; the server runs while the remote is on):
 *   java -cp target/test-classes stubs.server.RemoteClient [epg ID] [play ID] [button KEYCODE_...] ...
 * lists the channels, then sends the given requests in order.
 */
package stubs.server;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.US_ASCII;
import static java.nio.charset.StandardCharsets.UTF_8;
import static stubs.server.XtreamPanel.quote;

public final class RemoteClient implements Closeable {
	public static final int DISCOVERY_PORT = 18888;
	public static final int PORT = 18889;
	private static final byte[] HANDSHAKE = "Bltfkmysq_Gekmn".getBytes(US_ASCII);
	private static final Pattern ANSWER =
			Pattern.compile("DISCOVER_PPSERVER_RESPONSE:NAME=\"([^\"]*)\";UUID=\"([^\"]*)\";VER=\"([^\"]*)\";");

	/** A discovery answer: where the server is, its name and UUID (the key of the connection) and protocol version. */
	public static final class Server {
		private final InetAddress address;
		private final String name;
		private final String uuid;
		private final String version;

		Server(InetAddress address, String name, String uuid, String version) {
			this.address = address;
			this.name = name;
			this.uuid = uuid;
			this.version = version;
		}

		public InetAddress address() {
			return address;
		}

		public String name() {
			return name;
		}

		public String uuid() {
			return uuid;
		}

		public String version() {
			return version;
		}
	}

	/** Asks until a server answers or timeoutMs pass; null when none answered. */
	public static Server discover(long timeoutMs) throws IOException {
		byte[] request = "DISCOVER_PPSERVER_REQUEST".getBytes(UTF_8);
		InetAddress loopback = InetAddress.getByName("localhost");
		long end = System.currentTimeMillis() + timeoutMs;
		try (DatagramSocket s = new DatagramSocket()) {
			s.setSoTimeout(250);
			byte[] buf = new byte[512];
			while (System.currentTimeMillis() < end) {
				s.send(new DatagramPacket(request, request.length, loopback, DISCOVERY_PORT));
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				try {
					s.receive(p);
				} catch (SocketTimeoutException e) {
					continue;
				}
				Matcher m = ANSWER.matcher(new String(p.getData(), 0, p.getLength(), UTF_8));
				if (m.matches()) {
					return new Server(p.getAddress(), m.group(1), m.group(2), m.group(3));
				}
			}
		}
		return null;
	}

	public static RemoteClient connect(Server server) throws IOException {
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(server.address(), PORT), 4000);
		return new RemoteClient(socket, server.uuid());
	}

	private final Socket socket;
	private final OutputStream out;
	private final Scrambler outKey;
	private final Reader in;
	private final List<Map.Entry<String, Object>> responses = new ArrayList<>();
	private int sent;
	private int peeked = -1;

	private RemoteClient(Socket socket, String uuid) throws IOException {
		this.socket = socket;
		byte[] key;
		try {
			key = Arrays.copyOf(MessageDigest.getInstance("SHA-1").digest(uuid.getBytes(UTF_8)), 16);
		} catch (NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
		out = socket.getOutputStream();
		outKey = new Scrambler(key);
		Scrambler inKey = new Scrambler(key);
		InputStream raw = socket.getInputStream();
		in = new InputStreamReader(new InputStream() {
			@Override
			public int read() throws IOException {
				int b = raw.read();
				return b < 0 ? -1 : inKey.next(b);
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				int n = raw.read(b, off, len);
				for (int i = 0; i < n; i++) {
					b[off + i] = (byte) inKey.next(b[off + i]);
				}
				return n;
			}
		}, UTF_8);
		write(HANDSHAKE);
		Thread reader = new Thread(this::readResponses, "stand-in-remote-client");
		reader.setDaemon(true);
		reader.start();
	}

	/** One direction's scrambling: byte i ^ key[i % 16] ^ ((key[0] + key[2] + i) % 251). */
	private static final class Scrambler {
		private final byte[] key;
		private int i;

		Scrambler(byte[] key) {
			this.key = key;
		}

		int next(int b) {
			int r = (b ^ key[i % 16] ^ ((key[0] + key[2] + i) % 251)) & 0xFF;
			i++;
			return r;
		}
	}

	private synchronized void write(byte[] bytes) throws IOException {
		byte[] scrambled = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			scrambled[i] = (byte) outKey.next(bytes[i]);
		}
		out.write(scrambled);
		out.flush();
	}

	private synchronized void request(String name, String fields) throws IOException {
		write(((sent++ == 0 ? "{" : ",") + quote(name) + ":{" + fields + "}").getBytes(UTF_8));
	}

	public void requestPlaylist(int checksum) throws IOException {
		request("ppr_playlist_req", "\"checksum\":" + checksum);
	}

	public void requestEpg(int itemId, int depth, long timeNow) throws IOException {
		request("ppr_epg_req", "\"item_id\":" + itemId + ",\"depth\":" + depth + ",\"time_now\":" + timeNow);
	}

	public void requestIcon(int itemId, String iconId) throws IOException {
		request("ppr_icon_req", "\"item_id\":" + itemId + ",\"icon_id\":" + quote(iconId));
	}

	/** Plays a playlist item; checksum is that of the playlist the id comes from. */
	public void play(int itemId, int checksum) throws IOException {
		request("ppr_play_req", "\"item_id\":" + itemId + ",\"checksum\":" + checksum);
	}

	public void click(String btnCode) throws IOException {
		request("ppr_btn_click_req", "\"btn_code\":" + quote(btnCode));
	}

	/** The first response of that name not yet taken, or null. */
	@SuppressWarnings("unchecked")
	public Map<String, Object> take(String name) {
		synchronized (responses) {
			for (Iterator<Map.Entry<String, Object>> it = responses.iterator(); it.hasNext(); ) {
				Map.Entry<String, Object> r = it.next();
				if (r.getKey().equals(name)) {
					it.remove();
					return (Map<String, Object>) r.getValue();
				}
			}
		}
		return null;
	}

	@Override
	public void close() throws IOException {
		socket.close();
	}

	// ------------------------------------------------------------------ the server's stream

	private void readResponses() {
		try {
			for (byte h : HANDSHAKE) {
				if (in.read() != h) {
					throw new IOException("wrong handshake");
				}
			}
			if (nextClean() != '{') {
				throw new IOException("no response object");
			}
			for (int c = nextClean(); c != '}'; c = nextClean()) {
				if (c == ',') {
					c = nextClean();
				}
				String name = (String) value(c);
				if (nextClean() != ':') {
					throw new IOException("no ':' after " + name);
				}
				Object v = value(nextClean());
				synchronized (responses) {
					responses.add(new AbstractMap.SimpleEntry<>(name, v));
				}
			}
		} catch (IOException e) {
			// connection closed
		}
	}

	private int next() throws IOException {
		int c = peeked >= 0 ? peeked : in.read();
		peeked = -1;
		if (c < 0) {
			throw new EOFException();
		}
		return c;
	}

	private int nextClean() throws IOException {
		int c;
		do {
			c = next();
		} while (Character.isWhitespace(c));
		return c;
	}

	private Object value(int c) throws IOException {
		if (c == '{' || c == '[') {
			boolean object = c == '{';
			Map<String, Object> map = new LinkedHashMap<>();
			List<Object> list = new ArrayList<>();
			c = nextClean();
			while (c != (object ? '}' : ']')) {
				if (object) {
					String key = (String) value(c);
					if (nextClean() != ':') {
						throw new IOException("no ':' after " + key);
					}
					map.put(key, value(nextClean()));
				} else {
					list.add(value(c));
				}
				c = nextClean();
				if (c == ',') {
					c = nextClean();
				}
			}
			return object ? map : list;
		}
		if (c == '"') {
			StringBuilder b = new StringBuilder();
			for (c = next(); c != '"'; c = next()) {
				if (c == '\\') {
					c = next();
					switch (c) {
						case 'n':
							b.append('\n');
							break;
						case 't':
							b.append('\t');
							break;
						case 'r':
							b.append('\r');
							break;
						case 'b':
							b.append('\b');
							break;
						case 'f':
							b.append('\f');
							break;
						case 'u':
							b.append((char) Integer.parseInt("" + (char) next() + (char) next() + (char) next() + (char) next(), 16));
							break;
						default:
							b.append((char) c);
					}
				} else {
					b.append((char) c);
				}
			}
			return b.toString();
		}
		StringBuilder b = new StringBuilder();
		for (; ",}] \t\r\n".indexOf(c) < 0; c = next()) {
			b.append((char) c);
		}
		peeked = c;
		String s = b.toString();
		if (s.equals("null")) {
			return null;
		}
		if (s.equals("true") || s.equals("false")) {
			return Boolean.valueOf(s);
		}
		return s.matches("-?\\d+") ? (Object) Long.valueOf(s) : (Object) Double.valueOf(s);
	}

	// ------------------------------------------------------------------ command line

	public static void main(String[] args) throws Exception {
		Server server = discover(10000);
		if (server == null) {
			System.out.println("No answer to discovery on UDP " + DISCOVERY_PORT);
			return;
		}
		System.out.println("Found " + server.name() + " at " + server.address() + ", UUID " + server.uuid() + ", version " + server.version());
		try (RemoteClient client = connect(server)) {
			client.requestPlaylist(0);
			Map<String, Object> playlist = client.await("ppr_playlist_resp");
			System.out.println("Playlist, checksum " + playlist.get("checksum") + ":");
			for (Object o : (List<?>) playlist.getOrDefault("playlist", List.of())) {
				Map<?, ?> e = (Map<?, ?>) o;
				System.out.println("  " + e.get("id") + "  " + e.get("title") + "  [" + e.get("grp_name") + "]  icon " + e.get("icon_id"));
			}
			int checksum = ((Number) playlist.get("checksum")).intValue();
			for (int i = 0; i + 1 < args.length; i += 2) {
				switch (args[i]) {
					case "epg":
						client.requestEpg(Integer.parseInt(args[i + 1]), 0, 0);
						System.out.println("EPG of " + args[i + 1] + ": " + client.await("ppr_epg_resp").get("epg"));
						break;
					case "play":
						client.play(Integer.parseInt(args[i + 1]), checksum);
						System.out.println("Sent play " + args[i + 1]);
						break;
					case "button":
						client.click(args[i + 1]);
						System.out.println("Sent button " + args[i + 1]);
						break;
					default:
						System.out.println("Unknown request " + args[i]);
				}
			}
			Thread.sleep(500);
		}
	}

	private Map<String, Object> await(String name) throws InterruptedException, IOException {
		for (int i = 0; i < 200; i++) {
			Map<String, Object> r = take(name);
			if (r != null) {
				return r;
			}
			Thread.sleep(50);
		}
		throw new IOException("no " + name + " within 10 s");
	}
}
