/*
 * Downloads an EPG source's archive into an app-private file named by archiveFileName, unless a
 * version-based check finds the current copy fresh. A URL naming an existing local file is read
 * directly. Otherwise HTTP redirects are followed by hand up to ten times, with basic
 * authentication taken from the URL, and ftp URLs go through an FTPClient. Progress goes to the
 * PlaylistUpdater while bytes are copied. download is the public entry point, and it turns any
 * thrown exception into false.
 */
package com.belrivio.pp.cache;

import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.util.IoUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

public class EpgDownloader {

	private PlaylistUpdater updater = null;
	private SimpleDateFormat dateFormat = null;
	
	private static final String TAG = "d";
	
	
	public EpgDownloader(PlaylistUpdater updater) {
		
		this.updater = updater;
		// Has day precision and feeds the once-a-day freshness check.
		dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
	}
	
	
	
	/**
	 * Returns false when the existing copy is judged fresh and true after a complete download.
	 * Failures are thrown as IOException or URL errors, and a partially written archive is deleted
	 * before the exception leaves.
	 */
	private boolean fetchEpg(EpgSource epgSrc, boolean overwriteVersion) throws IOException {
		 
		BufferedInputStream epgInputStream = null;
		FileOutputStream result = null;
		URLConnection connection = null;
		FTPClient ftpConnection = null;
		File f = null;
		boolean completed = false;
		
		f = new File(epgSrc.url);
		// The skip check runs only when version is not 2, overwriteVersion is false and enabled is
		// false. Version 1 asks the EPG database. Other versions compare the archive's
		// modification time with now, by week for version 4 and by day otherwise. For example, a
		// file written on 03.05.2024 and checked later that day gives equal strings and skips the
		// download.
		if (epgSrc.version != 2 
				&& !overwriteVersion && !epgSrc.enabled) {
			
			if (epgSrc.version == 1) {
				if (PlaylistUpdater.epgDb.isUpToDate(epgSrc)) {
					Log.i(TAG, "EPG " + (epgSrc.format == 2 ? "JTV" : "XMLTV") + " is up-to-date");
					return false;
				}
			} else {
				// check if weekly and daily archives are up-to-date
				File archFile = MainActivity.appContext.getFileStreamPath(epgSrc.archiveFileName());
				if (archFile.exists()) {
					String dateBefore = null;
					String dateNow = null;
					if (epgSrc.version == 4) {
						Locale curLocale = null;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							curLocale = MainActivity.appContext.getResources().getConfiguration().getLocales().get(0);
						} else {
							curLocale = MainActivity.appContext.getResources().getConfiguration().locale;
						}
						// Week numbers depend on the locale's first day of week, so the device
						// locale is used here rather than Locale.US.
						SimpleDateFormat weekOfYearFormat = new SimpleDateFormat("ww.yyyy", curLocale);
						dateBefore = weekOfYearFormat.format(archFile.lastModified());
						dateNow = weekOfYearFormat.format(System.currentTimeMillis());
					} else {
						dateBefore = dateFormat.format(archFile.lastModified());
						dateNow = dateFormat.format(System.currentTimeMillis());
					}
					if (dateNow.equals(dateBefore)) {
						Log.i(TAG, "EPG " + (epgSrc.format == 2 ? "JTV" : "XMLTV") + " file is already downloaded on " + (epgSrc.version == 3 ? "today" : "this week"));
						return false;
					}
				}
			}
		}
		
		// Cleared before the download starts, so the flag is false even if the attempt below
		// fails.
		epgSrc.enabled = false;
		
		try {
			// download a new EPG
			
			long totalLen = 0;
			long downLen = 0;
			
			String targetUrl = epgSrc.url;
			if (f.isFile()) {
				connection = f.toURI().toURL().openConnection();
				connection.setConnectTimeout(8000);		
				connection.setReadTimeout(8000);
			} else {
				// The loop ends in one of three ways: an ftp URL sets ftpConnection, a connection
				// that is not HTTP breaks out, or a response that is not a redirect sets
				// redirectionCount to -1.
				int redirectionCount = 0;
				// check for HTTP redirection
				while (redirectionCount <= 10) {
					
					// check protocol
					URL url = new URL(targetUrl);
					String userInfo = url.getUserInfo();
					if ("ftp".equalsIgnoreCase(url.getProtocol())) {
						ftpConnection = new FTPClient();
						break;
					}
					
					// HTTP
					IoUtils.disconnectQuietly(connection);
					connection = url.openConnection();
					
					// Sent only when the URL's user info contains a colon. The header is Base64 of
					// the raw user:password bytes.
					if (userInfo != null && userInfo.contains(":")) {
						connection.setRequestProperty("Authorization", "Basic " + new String(Base64.encode(userInfo.getBytes(), Base64.NO_WRAP)));
					}
					
					int responseCode = -1;
					connection.setConnectTimeout(8000);		
					connection.setReadTimeout(8000);
					if (connection instanceof HttpURLConnection) {
						((HttpURLConnection)connection).setInstanceFollowRedirects(false);
						connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0");
						try {
							// A failure here leaves responseCode at -1, which counts as "not a
							// redirect". The later getInputStream call then decides whether the
							// download fails.
							responseCode = ((HttpURLConnection)connection).getResponseCode();
						} catch (Exception e) {

						}
					} else {
						break;
					}
					
					// Check for redirect
					switch (responseCode) {
						case HttpURLConnection.HTTP_MOVED_PERM:
						case HttpURLConnection.HTTP_MOVED_TEMP:
						case HttpURLConnection.HTTP_SEE_OTHER:
						case 307:
						case 308:
							redirectionCount++;
							// The eleventh redirect throws, so at most ten redirects are followed.
							if (redirectionCount > 10) {
								throw new IOException("Too many URL redirects: " + redirectionCount);
							}
							URL url2 = new URL(targetUrl);
							URL url3 = new URL(url2, connection.getHeaderField("Location"));
							
							targetUrl = url3.toExternalForm();
							break;
						default:
							redirectionCount = -1;
					}
					
					if (redirectionCount < 0) {
						break;
					}
				}			
				
			}
			
			if (ftpConnection != null) {
				ftpConnection.setConnectTimeout(8000);
				ftpConnection.setDataTimeout(8000);
				
				URL url = new URL(targetUrl);
				// Port 21 is used when the URL gives none.
				int port = url.getPort() > 0 ? url.getPort() : 21;
				ftpConnection.connect(url.getHost(), port);
				
				if (! FTPReply.isPositiveCompletion(ftpConnection.getReplyCode())) {
					ftpConnection.disconnect();
					throw new IOException("FTP connection failed: " + ftpConnection.getReplyString());
				}
				
				String userInfo = url.getUserInfo();
				String ftpUser = null, ftpPass = null;
				
				// "user:pass" gives user and password, "user:" gives user and a null password, and
				// "user" with no colon gives only the user.
				if (!TextUtils.isEmpty(userInfo)) {
					int delin = userInfo.indexOf(":");
					if (delin > 0) {
						ftpUser = userInfo.substring(0, delin);
						if (delin + 1 < userInfo.length()) {
							ftpPass = userInfo.substring(delin+1);
						}
					} else {
						ftpUser = userInfo;
					}
					
				}
				
				// Logs in as "anonymous" when the URL carries no user.
				if (! ftpConnection.login((ftpUser != null ? ftpUser : "anonymous"), ftpPass)) {
					throw new IOException("FTP login failed: " + ftpConnection.getReplyString());
				}
				
				ftpConnection.enterLocalPassiveMode();
				
				ftpConnection.setFileType(FTPClient.BINARY_FILE_TYPE);
				
                FTPFile[] cl = ftpConnection.listFiles(url.getPath());
                // The size is known only when the path lists as exactly one regular file.
                // Otherwise it stays 0, and the fallback below applies.
                if (cl.length == 1 && cl[0].isFile()) {
                	totalLen = cl[0].getSize();
                } else {
                	totalLen = 0;
                }
                
                
                InputStream ftpInputStream = ftpConnection.retrieveFileStream(url.getPath());
                if (ftpInputStream == null) {
                	throw new IOException("Retrieve FTP stream failed: " + ftpConnection.getReplyString());
                }
                epgInputStream = new BufferedInputStream(ftpInputStream);
			} else {
				if (connection != null) {
					totalLen = connection.getContentLength();
					epgInputStream = new BufferedInputStream(connection.getInputStream());
				}
			}
			
			if (totalLen <= 0) {
				// Replaces an unknown or non-positive length, so the progress division never
				// divides by zero.
				totalLen = 1024*1024; // 1.0 MB
			}
	
			// Mode 0 is MODE_PRIVATE, which overwrites any earlier archive of the same name.
			result = MainActivity.appContext.openFileOutput(epgSrc.archiveFileName(), 0);
			
			
			int n1;
	
			byte buf[] = new byte[1024];
	
			do {
	
				n1 = epgInputStream.read(buf, 0, buf.length);
	
				if (n1 == -1)
					break;
	
				result.write(buf, 0, n1);
	
				downLen += n1;
	
				// For example, 524288 bytes of a 1048576-byte total reports 50.0.
				IoUtils.reportProgress(downLen * 100.0f / totalLen, true, updater);			
	
			} while (true);
			completed = true;
			
		} finally {
			if (ftpConnection != null) {
				if (ftpConnection.isConnected()) {
					ftpConnection.logout();
					ftpConnection.disconnect();
				}
			} else {
				if (epgInputStream != null) {
					epgInputStream.close();
				}
			}
			IoUtils.disconnectQuietly(connection);
			if (result != null) {
				// Deletes a partial archive so that its fresh modification time cannot make the
				// next freshness check skip the download.
				if (!completed) {
					MainActivity.appContext.deleteFile(epgSrc.archiveFileName());
				}
				result.close();
			}
		}

		IoUtils.reportProgress(100.0f, true, updater);
		return(true);

	}

	
	
	
	
	/**
	 * Returns false for a null source, an empty URL, a fresh existing copy, or any exception, each
	 * of which is logged. It returns true only when a new archive was fully written.
	 */
	public boolean download(EpgSource epgSrc, boolean overwriteVersion) {

		if (epgSrc == null || TextUtils.isEmpty(epgSrc.url)) {
			Log.e(TAG, "Empty URL");
			return(false);
		}

		boolean res = false;
		try {
			res = fetchEpg(epgSrc, overwriteVersion);
		} catch (MalformedURLException e) {
			Log.e(TAG, "Bad URL", e);
			return(false);

		}
		catch (Exception e) {
			Log.e(TAG, "Error: " + e.getMessage(), e);
			return(false);
		}

		if (!res) {
			return(false);
		}
		
		return(true);
	}
	
	
	
}
