/*
 * Talks to a data server over plain TCP on port 10008, opening one short-lived connection per
 * request: a UTF-8 command line is sent, and the reply is a status line, a line count followed by
 * playlist text, a little-endian size followed by EPG bytes, or raw logo bytes until the server
 * closes. update runs the playlist-download, playlist-fetch and EPG-fetch requests in that order
 * and stores each outcome in flags read back through the getters. fetchMissingLogos fills in logo
 * files under the logos directory. The server address comes from the pref_key_iptv_data_server
 * preference, and progress goes to the PlaylistUpdater through IoUtils.reportProgress.
 */
package com.belrivio.pp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.belrivio.pp.custom.PlaylistSource;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.util.IoUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;

public class IptvDataClient {

    private final static String TAG = "b";

    /**
     * Passed to every IoUtils.reportProgress call; set once by the constructor.
     */
    private PlaylistUpdater listener = null;
    /**
     * Outcome flags of the last update call; update resets all three to false before any early
     * return, so a skipped update reads as three failures.
     */
    private boolean playlistsDownloaded = false;
    private boolean playlistFetched = false;
    private boolean epgDownloaded = false;

    public IptvDataClient(PlaylistUpdater _listener) {
        listener = _listener;
    }

    /**
     * True only when the server preference holds a non-empty string; update and fetchMissingLogos
     * read the same key again themselves.
     */
    public static boolean hasServer() { return (!TextUtils.isEmpty(MainActivity.preferences.getString("pref_key_iptv_data_server", null))); }

    /**
     * Asks the server to download its playlists and waits for a one-line verdict; only the exact
     * line #PLAYLISTS_DOWNLOAD_OK yields true, while any other line, end of stream, timeout or I/O
     * error yields false.
     */
    private boolean downloadPlaylists(String ipAddress) {
        boolean result = false;
        Socket socket = null;
        PrintWriter writer = null;
        BufferedReader reader = null;
        try {
            socket = new Socket();
            // Connect timeout is 4000 ms, separate from the read timeout set next.
            socket.connect(new InetSocketAddress(ipAddress, 10008), 5000 - 1000);
            // This request allows 30 s for the reply line, against a 4 s read timeout in the other
            // requests.
            socket.setSoTimeout(30 * 1000);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            writer.println("#DOWNLOAD_PLAYLISTS");
            // Without the flush the command would stay in the PrintWriter buffer and readLine
            // would block until the timeout.
            writer.flush();
            String response = reader.readLine();
            if (response != null) {
                switch (response) {
                    case "#PLAYLISTS_DOWNLOAD_ERROR":
                        result = false;
                        break;
                    case "#PLAYLISTS_DOWNLOAD_OK":
                        result = true;
                        break;
                }
            }
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "(IPTV Data Client) Download playlists socket timeout");
            result = false;
        } catch (IOException e) {
            Log.e(TAG, "(IPTV Data Client) Download playlists error: " + e.getMessage());
            result = false;
        } finally {
            if (writer != null) writer.close();
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "(IPTV Data Client) Download playlists error: " + e.getMessage());
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e(TAG, "(IPTV Data Client) Download playlists error: " + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Streams playlist text into the app-private file fileName. The first reply line is the record
     * count; a missing or non-numeric line counts as 0, and a count of 2 or less writes nothing
     * and returns false. Every later line is copied until the server closes the stream.
     */
    private boolean fetchPlaylist(String ipAddress, String fileName) {
        if (TextUtils.isEmpty(fileName)) return false;

        boolean result = false;
        Socket socket = null;
        PrintWriter writer = null;
        PrintWriter outWriter = null;
        BufferedReader reader = null;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ipAddress, 10008), 5000 - 1000);
            socket.setSoTimeout(5000 - 1000);
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            writer.println("#FETCH_PLAYLIST");
            writer.flush();
            String response = reader.readLine();
            int records = 0;
            if (response != null) {
                try {
                    records = Integer.parseInt(response);
                } catch (NumberFormatException e) {
                    records = 0;
                }
            }
            if (records > 2) {
                int linesRead = 0;
                // The file is opened only after the count passes, so a rejected count leaves an
                // existing playlist file untouched; MODE_PRIVATE truncates it once opened.
                outWriter = new PrintWriter(new OutputStreamWriter(MainActivity.appContext.openFileOutput(fileName, Context.MODE_PRIVATE), "UTF8"));
                String line;
                float progress = 0;
                int count = 0;
                while ((line = reader.readLine()) != null) {
                    outWriter.println(line);
                    linesRead++;
                    // Percentage is lines read over the announced count, e.g. 50 lines of an
                    // announced 200 gives 25.0.
                    progress = linesRead * 100.0F / records;
                    IoUtils.reportProgress(progress, true, listener);
                    count++;
                }
                // A final 100 is reported even when the stream ended before the announced count.
                IoUtils.reportProgress(100f, true, listener);
                // Success rests on lines actually received, not on the announced count, so a
                // stream that stops after 2 lines returns false though the file was already
                // written.
                result = (count > 2);
            }
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "(IPTV Data Client) Fetch playlist socket timeout");
            result = false;
        } catch (IOException e) {
            Log.e(TAG, "(IPTV Data Client) Fetch playlist error: " + e.getMessage());
            result = false;
        } finally {
            if (outWriter != null) outWriter.close();
            if (writer != null) writer.close();
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "(IPTV Data Client) Fetch playlist error: " + e.getMessage());
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e(TAG, "(IPTV Data Client) Fetch playlist error: " + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Downloads the EPG as raw bytes into the app-private file fileName. The length header only
     * drives progress and the decision to read at all; the body is copied in 1 KB chunks until the
     * server closes the stream, not until that many bytes have arrived.
     */
    private boolean fetchEpg(String ipAddress, String fileName) {
        if (TextUtils.isEmpty(fileName)) return false;

        boolean result = false;
        Socket socket = null;
        PrintWriter writer = null;
        InputStream reader = null;
        OutputStream out = null;
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ipAddress, 10008), 5000 - 1000);
            socket.setSoTimeout(5000 - 1000);
            reader = socket.getInputStream();
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            writer.println("#FETCH_EPG");
            writer.flush();
            // 4-byte little-endian size header
            int size = reader.read();
            // If the server closes right after the command, size stays -1 and the size > 0 test
            // below skips the body.
            if (size != -1) {
                // e.g. header bytes 0x10 0x27 0x00 0x00 give 16 + 39 * 256 = 10000.
                size |= reader.read() << 8;
                size |= reader.read() << 16;
                size |= reader.read() << 24;
            }
            if (size > 0) {
                int totalRead = 0;
                float progress = 0;
                byte[] buffer = new byte[1024];
                int bytesRead;
                while ((bytesRead = reader.read(buffer, 0, buffer.length)) != -1) {
                    // The file is created on the first chunk only, so an empty body never creates
                    // or truncates it.
                    if (out == null) out = MainActivity.appContext.openFileOutput(fileName, Context.MODE_PRIVATE);
                    out.write(buffer, 0, bytesRead);
                    totalRead += bytesRead;
                    progress = totalRead * 100.0F / size;
                    IoUtils.reportProgress(progress, true, listener);
                }
                IoUtils.reportProgress(100f, true, listener);
                // With no bytes received the output was never opened, so this deletes an EPG file
                // left from an earlier fetch and returns false.
                if ((totalRead <= 0) && MainActivity.appContext.getFileStreamPath(fileName).exists()) {
                    if (!MainActivity.appContext.deleteFile(fileName)) Log.e(TAG, "Can't delete empty EPG file: " + fileName);
                } else {
                    result = true;
                }
            }
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "(IPTV Data Client) Fetch EPG socket timeout");
            result = false;
        } catch (IOException e) {
            Log.e(TAG, "(IPTV Data Client) Fetch EPG error: " + e.getMessage());
            result = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "(IPTV Data Client) Fetch EPG error: " + e.getMessage());
                }
            }
            if (writer != null) writer.close();
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "(IPTV Data Client) Fetch EPG error: " + e.getMessage());
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e(TAG, "(IPTV Data Client) Fetch EPG error: " + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Fetches one logo: sends #FETCH_LOGO and then the name on a second line, and writes every
     * byte until the server closes into logoName inside the logos directory. A name resolving
     * outside that directory, e.g. ../x.png, is refused before any connection. Returns true only
     * when at least one byte arrived.
     */
    private boolean fetchLogo(String ipAddress, String logoName) {
        boolean result = false;
        Socket socket = null;
        PrintWriter writer = null;
        InputStream reader = null;
        OutputStream out = null;
        try {
            String path = IoUtils.getLogosDir();
            // Returning here still runs the finally block, where every handle is still null.
            if (path == null) return false;

            File f = new File(path, logoName);
            if (!isInsideDir(new File(path), f)) return false;

            socket = new Socket();
            socket.connect(new InetSocketAddress(ipAddress, 10008), 5000 - 1000);
            socket.setSoTimeout(5000 - 1000);
            reader = socket.getInputStream();
            writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"));
            writer.println("#FETCH_LOGO");
            writer.println(logoName);
            writer.flush();
            int totalRead = 0;
            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = reader.read(buffer, 0, buffer.length)) != -1) {
                // The file is opened on the first chunk only, so a reply with no bytes leaves an
                // existing file as it was until the check below.
                if (out == null) out = new FileOutputStream(f);
                out.write(buffer, 0, bytesRead);
                totalRead += bytesRead;
            }
            // A zero-byte reply deletes whatever file already had this name.
            if ((totalRead == 0) && f.exists()) {
                if (!f.delete()) Log.e(TAG, "Can't delete empty logo file: " + f.getAbsolutePath());
            }
            result = (totalRead > 0);
        } catch (SocketTimeoutException e) {
            Log.e(TAG, "(IPTV Data Client) Fetch logo socket timeout");
            result = false;
        } catch (IOException e) {
            Log.e(TAG, "(IPTV Data Client) Fetch logo error: " + e.getMessage());
            result = false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "(IPTV Data Client) Fetch logo error: " + e.getMessage());
                }
            }
            if (writer != null) writer.close();
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    Log.e(TAG, "(IPTV Data Client) Fetch logo error: " + e.getMessage());
                }
            }
            if (socket != null) {
                try {
                    socket.close();
                } catch (IOException e) {
                    Log.e(TAG, "(IPTV Data Client) Fetch logo error: " + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Collects channels whose label has no regular file in the logos directory, skipping null
     * labels, then fetches each in turn. A failed fetch sets that channel's label to null on the
     * caller's own Track object, so later calls skip it.
     */
    public void fetchMissingLogos(ArrayList<Track> channels) {
        // download logos for channels that don't have them yet
        if (channels == null) return;

        String ipAddress = MainActivity.preferences.getString("pref_key_iptv_data_server", null);
        if (TextUtils.isEmpty(ipAddress)) return;

        String path = IoUtils.getLogosDir();
        if (path == null) return;

        ArrayList<Track> missingLogos = new ArrayList<>();
        for (Track track : channels) {
            if (track.label != null) {
                File f = new File(path, track.label);
                // A label resolving outside the logos directory counts as missing even if such a
                // file exists; fetchLogo then refuses it and the label is cleared.
                if (f.isFile() && isInsideDir(new File(path), f)) continue;

                missingLogos.add(track);
            }
        }
        for (int i = 0; i < missingLogos.size(); i++) {
            // Progress is the share done before this fetch, e.g. the third of 4 logos (i = 2)
            // reports 50.0.
            float progress = i * 100 / (float) missingLogos.size();
            IoUtils.reportProgress(progress, true, listener);

            // clear logo reference if it can't be downloaded
            if (!fetchLogo(ipAddress, missingLogos.get(i).label)) missingLogos.get(i).label = null;
        }
        IoUtils.reportProgress(100f, true, listener);
        // Emptying the local list leaves channels untouched; labels cleared above stay cleared.
        missingLogos.clear();
    }

    /**
     * Resets the three flags, then runs the three requests in sequence on the calling thread only
     * when force is true, both names are non-empty and a server is set. Each step runs whatever
     * the previous one returned. plFileUrl and epgFileUrl are used as app-private file names.
     */
    public void update(boolean force, String plFileUrl, String epgFileUrl) {
        playlistsDownloaded = false;
        playlistFetched = false;
        epgDownloaded = false;
        if (!force || TextUtils.isEmpty(plFileUrl) || TextUtils.isEmpty(epgFileUrl)) return;

        String ipAddress = MainActivity.preferences.getString("pref_key_iptv_data_server", null);
        if (ipAddress == null) return;
        if (ipAddress.length() == 0) return;

        playlistsDownloaded = downloadPlaylists(ipAddress);
        playlistFetched = fetchPlaylist(ipAddress, plFileUrl);
        epgDownloaded = fetchEpg(ipAddress, epgFileUrl);
    }

    /**
     * Checks only for a file in app-private storage named by the source's getFileName(true).
     */
    public boolean hasPlaylist(PlaylistSource source) {
        // A null source or null fileBase counts as no playlist, and getFileName is not called
        // then.
        if ((source == null) || (source.fileBase == null)) return false;

        String path = source.getFileName(true);
        // getFileStreamPath resolves the name in the app's files directory, where openFileOutput
        // writes.
        File f = MainActivity.appContext.getFileStreamPath(path);
        return (f.exists());
    }

    /**
     * Compares canonical paths, so .. segments and symbolic links are resolved first. Appending
     * the separator keeps a sibling such as /logos2/a from matching base /logos. The directory
     * itself does not count as inside, and any IOException counts as outside.
     */
    private static boolean isInsideDir(File dir, File file) {
        try {
            String base = dir.getCanonicalPath();
            if (!base.endsWith(File.separator)) base += File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * These reflect only the most recent update call and read false until one has run its
     * requests.
     */
    public boolean getPlaylistsDownloaded() { return playlistsDownloaded; }

    public boolean getPlaylistFetched() { return playlistFetched; }

    public boolean getEpgDownloaded() { return epgDownloaded; }
}
