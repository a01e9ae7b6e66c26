/*
 * Collects static helpers for file and network work. These find or create the logos directory,
 * pull values out of text, throttle progress reports to a PlaylistUpdater, and wait for
 * connectivity. They also zip and unzip files and download URLs by hand-following redirects.
 * Progress reporting shares one static timestamp, and the logos and preference helpers read
 * MainActivity's static preferences.
 */
package com.belrivio.pp.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.PlaylistUpdater;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class IoUtils {
	private static final String logTag = "j";
	
	/**
	 * Compiled lazily on the first extractValue call and reused afterwards.
	 */
	private static Pattern assignmentPattern = null;
	
	/**
	 * Shared by both progress methods, so a report from either one delays the other by up to 20
	 * ms.
	 */
	private static long lastProgressTime = 0;
	
	// Returns an absolute path to the logos directory, and gracefully fails (returns null) if it cannot be found or created
	public static String getLogosDir() {
		if(MainActivity.preferences == null)
			return null;
		
		String logosDir = MainActivity.preferences.getString("pref_key_logos_dir", null);
		// A missing or empty preference falls back to a logos folder under the app's internal
		// files directory.
		if (logosDir == null || logosDir.length() == 0)
			logosDir = MainActivity.appContext.getFilesDir().getAbsolutePath() + File.separator + "logos";
		if(!new File(logosDir).exists()) {
			if(!new File(logosDir).mkdirs())
				return null;
		}
		// An existing plain file at that path also yields null.
		if(!new File(logosDir).isDirectory())
			return null;
		return logosDir;
	}
	
	/**
	 * Takes the first match of pattern and then the text from the first '=' to the end of that
	 * line. It strips the '=', spaces, a leading quote, and a trailing quote and comma. For
	 * example, a match of title = "News", becomes News. It returns null when nothing matches or
	 * the result is empty.
	 */
	public static String extractValue(String content, Pattern pattern) {
		String value = null;
		Matcher matcher = pattern.matcher(content);
		if (matcher.find()) {
			String capture = null;
			if (matcher.end() == content.length())
				capture = content.substring(matcher.start());
			else
				capture = content.substring(matcher.start(), matcher.end());
			
			if(assignmentPattern == null)
				assignmentPattern = Pattern.compile("=\\s*.+");
			matcher = assignmentPattern.matcher(capture);
			if (matcher.find()) {
				String valueExpression = null;
				if (matcher.end() == capture.length())
					valueExpression = capture.substring(matcher.start());
				else
					valueExpression = capture.substring(matcher.start(), matcher.end());
				// The leading strip removes '= "', leaving News",. The trailing strip removes
				// '",', leaving News.
				value = valueExpression.replaceAll("^=\\s*\"?", "").replaceAll("\"?,?$", "").trim();
				if (value.length() == 0) value = null;
			}
		}
        return value;
	}
	
	public static void reportProgress(float progress, boolean succeeded, PlaylistUpdater parent) {
		if (parent == null)
			return;

		// A successful report always goes through. Other reports are dropped if less than 20 ms
		// has passed since the last one.
		if(succeeded || System.currentTimeMillis() - lastProgressTime > 20) {
			lastProgressTime = System.currentTimeMillis();
			parent.updateProgress(progress, true);
		}
	}
	
	public static void reportStreamProgress(FileInputStream _fis, long _contentLength, float factor, PlaylistUpdater parent) {
		if (parent == null)
			return;
		if (_fis == null)
			return;

		if (System.currentTimeMillis() - lastProgressTime > 20) {
			lastProgressTime = System.currentTimeMillis();
			// An unknown length is taken as 1 MiB. With position 524288 and factor 1, that reports
			// 0.5. Any error reading the channel position is ignored.
			long contentLength = (_contentLength <= 0) ? 1048576 : _contentLength;
			try {
				long pos = _fis.getChannel().position();
				parent.updateProgress(pos * factor / contentLength, true);
			}
			catch (Exception e) { }
		}
	}
	
	public static void disconnectQuietly(URLConnection conn) {
		if (conn == null || !(conn instanceof HttpURLConnection))
			return;
		
		try {
			((HttpURLConnection) conn).disconnect();
		}
		catch (Exception e) { }
	}
	
	public static boolean isNetworkAvailable(Context context) {
		final ConnectivityManager connectivityManager = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null && info.isConnected())
			return true;
		return false;
	}
	
	/**
	 * Checks connectivity about once a second, so the wait is about timeoutSeconds seconds. A
	 * timeout of 0 or less returns false without checking. An interrupt is printed and the loop
	 * keeps going.
	 */
	public static boolean waitForNetwork(Context context, int timeoutSeconds) {
		int timeoutIncrement = 1;
		for (int i=0; i<timeoutSeconds; i+=timeoutIncrement) {
			if (isNetworkAvailable(context))
				return true;
			
			try {
				Thread.sleep(1000 * timeoutIncrement);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public static boolean isPrefEmpty(String pref) {
		if(MainActivity.preferences == null)
			return true;
		
		String value = MainActivity.preferences.getString(pref, null);
		return value == null || value.length() == 0;
	}
	
	/**
	 * Needs a non-empty list and destination. It returns true only if every file was written, and
	 * false on any exception, which is logged.
	 */
	public static boolean zipFiles(ArrayList<String> files, String destination) {
		if (files == null || files.size() == 0)
			return false;
		if (TextUtils.isEmpty(destination))
			return false;
		
		boolean success = false;
		
		ZipOutputStream zos = null;
		BufferedInputStream bis = null;
		try {
			zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(destination)));
			byte data[] = new byte[1024];
			for (String file : files) {
				bis = new BufferedInputStream(new FileInputStream(file), 1024);
				// Entries are stored flat under the last path component, so two inputs with the
				// same file name give duplicate entry names, which ZipOutputStream rejects.
				ZipEntry zentry = new ZipEntry(file.substring(file.lastIndexOf(File.separator) + 1));
				zos.putNextEntry(zentry);
				int count = 0;
				while ((count = bis.read(data, 0, 1024)) != -1) { 
					zos.write(data, 0, count);
				}
			}
			success = true;
		}
		catch (Exception e) {
			Log.e(logTag, "Exception creating zip: " + e.getMessage(), e);
		}
		finally {
			if (bis != null) {
				try { bis.close(); } catch (Exception e) {}
			}
			if (zos != null) {
				try { zos.close(); } catch (Exception e) {}
			}
		}
		
		return success;
	}
	
	/**
	 * @return true if any files were extracted, false if an error occurs or nothing was extracted
	 */
	public static boolean extractZip(String archive, String destination, HashSet<String> files) {
		// Empty arguments return false before any file is opened.
		if (TextUtils.isEmpty(archive))
			return false;
		if (TextUtils.isEmpty(destination))
			return false;
		// The separator is appended so that entry names join onto the directory path.
		if (!destination.endsWith(File.separator))
			destination = destination + File.separator;
		
		ZipInputStream zis = null;
		try {
			zis = new ZipInputStream(new FileInputStream(archive));
		 	byte buf[] = new byte[1024];
		 	int n = 0;
		 	
		 	boolean success = false;
			while (true) {
				ZipEntry entry = zis.getNextEntry();
				if (entry == null)
					break;
				if (entry.isDirectory())
					continue;
				// A null set extracts every file entry. Otherwise an entry's full stored name must
				// be in the set.
				if (files != null && !files.contains(entry.getName()))
					continue;
				
				File outFile = new File(destination + entry.getName());
				// Skip entries that would be written outside the destination directory
				if (!outFile.getCanonicalPath().startsWith(new File(destination).getCanonicalPath() + File.separator))
					continue;
				
				// An existing file is overwritten. The parent directory of a nested entry must
				// already exist, or the exception ends the whole extraction with false.
				FileOutputStream fos = new FileOutputStream(outFile);
				while ((n = zis.read(buf)) != -1)
					fos.write(buf, 0, n);
				zis.closeEntry();
				fos.close();
				
				// Set after any one entry is written, but an exception later still returns false
				// even if some files were already written.
				success = true;
			}
			
			return success;
		}
		catch (Exception e) {
			Log.e(logTag, "Exception creating zip: " + e.getMessage(), e);
		}
		finally {
			if (zis != null) {
				try { zis.close(); } catch (Exception e) {}
			}
		}
		
		return false;
	}
	
	/**
	 * Follows up to 10 redirects for 301, 302, 303, 307 and 308 by hand. Each Location header is
	 * resolved against the current URL. A null filename only counts bytes. With maxSize > 0,
	 * reading stops once totalBytes reaches it. For example, maxSize 1000 with a 1024-byte first
	 * read stops at 1024. A non-HTTP URL fails the cast and, with no data read, returns false.
	 */
	public static boolean downloadFile(String filename, String urlName, int connectTimeout, int readTimeout, int maxSize) {
		URLConnection conn = null;
		BufferedInputStream inputStream = null;
		FileOutputStream fos = null;
		int totalBytes = 0;
		try {
			int redirects = 0;
			while (true) {
				URL url = new URL(urlName);
				
				// Check for redirect headers
				IoUtils.disconnectQuietly(conn);
				conn = url.openConnection();
				conn.setConnectTimeout(connectTimeout);
				conn.setReadTimeout(readTimeout);
				((HttpURLConnection) conn).setInstanceFollowRedirects(false);
				conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.3; WOW64; rv:31.0) Gecko/20100101 Firefox/31.0");
				
                int statusCode = ((HttpURLConnection) conn).getResponseCode();
                switch (statusCode) {
                case HttpURLConnection.HTTP_MOVED_PERM:
                case HttpURLConnection.HTTP_MOVED_TEMP:
                case HttpURLConnection.HTTP_SEE_OTHER:
                case 307:
                case 308:
                	if(++redirects > 10)
                		throw new IOException("Too many URL redirects: " + redirects);
                	URL base = new URL(urlName);
                	URL next = new URL(base, conn.getHeaderField("Location"));
                	urlName = next.toExternalForm();
                	continue;
                }

				inputStream = new BufferedInputStream(conn.getInputStream());
				
			    fos = null;
				// A null filename means nothing is written, so the call just tests whether the
				// server returns any data.
				if (filename != null)
				    fos = new FileOutputStream(filename);
				byte[] buffer = new byte[1024];
	            int numRead = 0;
	            while ((numRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
	    			if (fos != null)
	                	fos.write(buffer, 0, numRead);
	    			totalBytes += numRead;
	    			
	    			if (maxSize > 0 && totalBytes >= maxSize)
						break;
	            }
	            return totalBytes > 0;
			}
		}
		catch (Exception e) {}
		finally {
			if (inputStream != null) {
				try { inputStream.close(); } catch (Exception e) {}
			}
			IoUtils.disconnectQuietly(conn);
			if(fos != null) {
				try { fos.close(); } catch (Exception e) {}
			}
		}
		
		// A transfer interrupted after some data was read still counts as downloaded
		return totalBytes > 0;
	}
	
	/**
	 * True only for a non-empty path that begins with the platform's file separator.
	 */
	public static boolean isAbsolutePath(String path) {
		return !TextUtils.isEmpty(path) && path.charAt(0) == File.separatorChar; 
	}
}
