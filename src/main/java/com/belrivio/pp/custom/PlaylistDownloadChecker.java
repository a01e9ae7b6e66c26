/*
 * Downloads a playlist source into a private app file and reports percentage progress to a
 * PlaylistUpdater as characters arrive. fetchSource takes the output file names and URLs from a
 * PlaylistSource. It calls download once, or three times for a format-2 source whose
 * getSourceType() is 2, building player_api.php queries from the server URL and credentials.
 * download reads either a local file, an FTP path through Apache Commons Net, or a URL opened
 * through URLConnection with HTTP redirects followed by hand. It then copies the decoded text into
 * the output file as UTF-8.
 */
package com.belrivio.pp.custom;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.util.IoUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class PlaylistDownloadChecker
{
	private static final String TAG = "g";

	private PlaylistUpdater listener = null;

	/**
	 * Both user-agent patterns are compiled on the first URL that contains '|' and are reused for
	 * later downloads on this instance.
	 */
	private Pattern quotedAgentPattern = null;

	private Pattern unquotedAgentPattern = null;

	public PlaylistDownloadChecker(PlaylistUpdater l)
	{
		listener = l;
	}

	/**
	 * Progress divides characters written by a length in bytes; when no length is known, 1 MiB is
	 * used instead.
	 */
	private void download(final String fileName, final String urlText, final String charset) throws IOException
	{
		InputStreamReader isr = null;
		OutputStreamWriter writer = null;
		URLConnection connection = null;
		FTPClient client = null;
		long totalBytes = 0;

		String tmpUrl = urlText;
		String agent = null;
		try {
			// A path that names an existing local file is read through a file: URL, which skips
			// the agent, credential and redirect handling below.
			File f = new File(tmpUrl);
			if (f.isFile()) {
				URL newUrl = f.toURI().toURL();
				URLConnection conn = newUrl.openConnection();
				connection = conn;
				conn.setConnectTimeout(8000);
				conn.setReadTimeout(8000);
			} else {
				int numRedirects = 0;
				// Each pass handles one URL: a redirect replaces tmpUrl and loops, while FTP and
				// every other response break out.
				while (true) {
					// detect user agent option in URL
					if (agent == null && tmpUrl.contains("|")) {
						if (quotedAgentPattern == null) {
							quotedAgentPattern = Pattern.compile("user-agent\\s*=\\s*\".+?\"", Pattern.CASE_INSENSITIVE);
						}
						if (unquotedAgentPattern == null) {
							unquotedAgentPattern = Pattern.compile("user-agent\\s*=\\s*[^\"\\s,]+", Pattern.CASE_INSENSITIVE);
						}
						agent = IoUtils.extractValue(tmpUrl, quotedAgentPattern);
						if (agent == null) {
							agent = IoUtils.extractValue(tmpUrl, unquotedAgentPattern);
						}
						tmpUrl = tmpUrl.substring(0, tmpUrl.indexOf("|")).trim();
					}
					if (agent == null) {
						// A non-null agent keeps option parsing from running again on a redirect
						// target that contains '|'.
						agent = "";
					}

					URL newUrl = new URL(tmpUrl);
					String userInfo = newUrl.getUserInfo();
					if ("ftp".equalsIgnoreCase(newUrl.getProtocol())) {
						client = new FTPClient();
						client.setConnectTimeout(8000);
						client.setDataTimeout(8000);
						int port = newUrl.getPort();
						// getPort returns -1 when the URL names no port, so the FTP default 21 is
						// used.
						client.connect(newUrl.getHost(), port > 0 ? port : 21);
						int reply = client.getReplyCode();
						if (!FTPReply.isPositiveCompletion(reply)) {
							client.disconnect();
							throw new IOException("FTP connection failed: " + client.getReplyString());
						}
						String user = null, pass = null;
						if (!TextUtils.isEmpty(userInfo)) {
							// 'bob:pw' gives user 'bob' and password 'pw', 'bob:' gives user 'bob'
							// with a null password, and 'bob' gives the user only; with no user
							// info the login is anonymous.
							int sepIdx = userInfo.indexOf(":");
							if (sepIdx > 0) {
								user = userInfo.substring(0, sepIdx);
								if (++sepIdx < userInfo.length()) {
									pass = userInfo.substring(sepIdx);
								}
							} else {
								user = userInfo;
							}
						}
						if (!client.login((user == null ? "anonymous" : user), pass)) {
							throw new IOException("FTP login failed: " + client.getReplyString());
						}
						client.enterLocalPassiveMode();
						client.setFileType(FTPClient.BINARY_FILE_TYPE);
						// The listing only supplies the size for progress; unless it lists exactly
						// one file, totalBytes stays 0 and the fallback below applies.
						FTPFile[] files = client.listFiles(newUrl.getPath());
						if (files.length == 1 && files[0].isFile()) {
							totalBytes = files[0].getSize();
						}
						InputStream is = client.retrieveFileStream(newUrl.getPath());
						if (is == null) {
							throw new IOException("Retrieve FTP stream failed: " + client.getReplyString());
						}
						isr = new InputStreamReader(is, charset);
						// FTP leaves connection null, so the stream setup after the loop is
						// skipped.
						break;
					}

					// Releases the previous hop's connection before the redirect target is opened.
					IoUtils.disconnectQuietly(connection);

					URLConnection conn = newUrl.openConnection();
					connection = conn;

					// Basic auth is sent only when the user info contains a colon, and the raw
					// 'user:pass' text is encoded.
					if (userInfo != null && userInfo.contains(":")) {
						conn.setRequestProperty("Authorization",
								"Basic " + new String(Base64.encode(userInfo.getBytes(), Base64.NO_WRAP)));
					}
					conn.setConnectTimeout(8000);
					conn.setReadTimeout(8000);
					if (conn instanceof HttpURLConnection) {
						((HttpURLConnection) conn).setInstanceFollowRedirects(false);
						if (!TextUtils.isEmpty(agent)) {
							conn.setRequestProperty("User-Agent", agent);
						}
						int resp;
						try {
							resp = ((HttpURLConnection) conn).getResponseCode();
						} catch (Exception ex) {
							// no readable status: read the response as it is
							resp = -1;
						}
						// Any other status, including -1 and error codes, reaches the break and
						// the body is read as it is.
						switch (resp) {
							case HttpURLConnection.HTTP_MOVED_PERM:
							case HttpURLConnection.HTTP_MOVED_TEMP:
							case HttpURLConnection.HTTP_SEE_OTHER:
							case 307:
							case 308:
								numRedirects++;
								if (numRedirects > 10) {
									throw new IOException("Too many URL redirects: " + numRedirects);
								}
								String location = conn.getHeaderField("Location");
								// Location is resolved against the current URL, so a relative
								// target such as '/list.m3u' keeps the host.
								URL base = new URL(tmpUrl);
								newUrl = new URL(base, location);
								tmpUrl = newUrl.toExternalForm();
								continue;
						}
					}
					break;
				}
			}

			if (connection != null) {
				// getContentLength returns -1 when the length is unknown; the check below turns
				// that into 1048576, which keeps the percentages finite.
				totalBytes = connection.getContentLength();
				isr = new InputStreamReader(connection.getInputStream(), charset);
			}
			if (totalBytes <= 0) {
				totalBytes = 1024 * 1024;
			}
			// The file is written as UTF-8 whatever the source charset, and MODE_PRIVATE replaces
			// any earlier file of that name.
			writer = new OutputStreamWriter(MainActivity.appContext.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF8");
			long downloadedBytes = 0;
			int read;
			final char[] buffer = new char[1024];
			while ((read = isr.read(buffer, 0, buffer.length)) != -1) {
				writer.write(buffer, 0, read);
				downloadedBytes += read;
				IoUtils.reportProgress(downloadedBytes * 100.0F / totalBytes, true, listener);
			}
		} finally {
			// When an FTP client exists, its session is ended instead of the reader being closed.
			if (client != null) {
				if (client.isConnected()) {
					client.logout();
					client.disconnect();
				}
			} else if (isr != null) {
				isr.close();
			}
			IoUtils.disconnectQuietly(connection);
			if (writer != null) {
				writer.close();
			}
		}
		// The final 100 is reported only after a completed copy, because exceptions skip this
		// line.
		IoUtils.reportProgress(100, true, listener);
	}

	/**
	 * Returns false for a null source, an empty URL or any exception; in the three-download case,
	 * files already written stay on disk if a later download fails.
	 */
	public boolean fetchSource(PlaylistSource si)
	{
		boolean result = true;
		if (si != null && !TextUtils.isEmpty(si.url)) {
			try {
				String charset = "UTF8";
				// A non-empty label is used as the charset name for decoding the responses.
				if (si.label != null && si.label.length() != 0) {
					charset = si.label.trim();
				}
				String urlText = null;
				String output = null;
				// Account info, live categories and live streams are stored under file indexes 1,
				// 2 and 3, which is where XtreamLiveLoader reads them back.
				if (si.format == 2
						&& si.getSourceType() == 2) {
					download(
							si.getFileName(false, 1),
							String.format(Locale.US, "%s/player_api.php?username=%s&password=%s", si.serverUrl, si.username, si.password),
							charset);
					download(
							si.getFileName(false, 2),
							String.format(Locale.US,
									"%s/player_api.php?username=%s&password=%s&action=get_live_categories",
									si.serverUrl, si.username,
									si.password), charset);

					output = si.getFileName(false, 3);
					urlText = String.format(Locale.US,
							"%s/player_api.php?username=%s&password=%s&action=get_live_streams",
							si.serverUrl, si.username,
							si.password);
				} else {
					// Other sources use the trimmed URL, and the file name depends on whether
					// format is 2.
					output = si.getFileName(si.format == 2);
					urlText = si.url.trim();
				}
				download(output, urlText, charset);
			} catch (MalformedURLException ex) {
				Log.e(TAG, "Bad URL", ex);
				result = false;
			} catch (Exception ex) {
				Log.e(TAG, "Error: " + ex.getMessage(), ex);
				result = false;
			}
		} else {
			Log.e(TAG, "Empty URL");
			result = false;
		}
		return result;
	}

}
