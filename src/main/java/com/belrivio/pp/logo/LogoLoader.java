/*
 * Assigns each track a local logo file name and downloads missing files in one background thread.
 * applyLogos() resolves names through LogoIndex, turns the track's checksum or the built logo URL
 * into a file name in the logos directory, and queues each absent file. The queue starts only
 * after the loop, and when a listener is set the thread calls postUiFlag(false) once it finishes
 * without cancellation. A new thread is built only while no earlier one is alive.
 */
package com.belrivio.pp.logo;

import android.text.TextUtils;
import android.util.Log;

import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.util.IoUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class LogoLoader {
  private static final String TAG = "b";

  private class LogoFile {

    public String fileName = null;
    public String localPath = null;
    public String url = null;

    public LogoFile(String fileName, String localPath, String url) {
      this.fileName = fileName;
      this.localPath = localPath;
      this.url = url;
    }

    /**
     * Identity is the URL alone, so the pending HashSet drops a second request for the same URL; a
     * null URL equals only the same object.
     */
    @Override
    public boolean equals(Object obj) {
      if (this == obj)
        return true;
      if (obj == null || getClass() != obj.getClass())
        return false;
      LogoFile other = (LogoFile) obj;
      if (url == null) 
        return false;
      return url.equals(other.url);
     }

    @Override
    public int hashCode() {
      return (url != null) ? url.hashCode() : 0;
    }

  }

  private PlaylistUpdater listener = null;
  private DownloadThread downloadThread = null;

  private LogoIndex index = null;

  public LogoLoader(PlaylistUpdater listener) {
    this.listener = listener;
    this.index = new LogoIndex(); 
  }

  private String resolveLocalName(String url, boolean download) {
    String fileName = null;
    if (url == null)
      return null;
    String logosDir = IoUtils.getLogosDir();
    if (logosDir == null) 
      return null;
    File d = new File(logosDir);
    if (!d.exists() || !d.isDirectory())
      return null;
    // Keeps the part after the last '/', e.g. "a/b/tnt_ru.png" gives "tnt_ru.png"; no '/' or a
    // trailing '/' gives null. The name is returned even when the file is only queued.
    int i = url.lastIndexOf("/");
    if (i != -1 && url.length() - 1 > i)
    {
      fileName = url.substring(i + 1);

      File f = new File(logosDir + File.separator + fileName);
      boolean exists = f.exists();
      // Queue the logo for download only when it is not stored locally yet
      if (download && !exists) {
        if (downloadThread == null)
          downloadThread = new DownloadThread();
        downloadThread.enqueue(new LogoFile(fileName, logosDir + File.separator + fileName, url));
      }
    }
    return fileName;
  }

  private boolean canStartDownload() {
    return IoUtils.getLogosDir() != null && 
           (downloadThread == null || !downloadThread.isAlive());
  }

  private class DownloadThread extends Thread {

    /**
     * Filled by enqueue() only before start(), which applyLogos() ensures by starting the thread
     * after its loop.
     */
    private HashSet <LogoFile> pending = new HashSet<LogoFile>();
    private boolean cancelled = false;
 
    public void cancel() {
      synchronized(this) {
        cancelled = true;
      }
    }
    public void enqueue(LogoFile file) { 
      pending.add(file);
    }

    @Override
    public void run() {
      int nFiles = 0;
      // Cancellation is checked before each file, so the file in progress still finishes; a
      // cancelled run skips postUiFlag.
      for (LogoFile file: pending) {
        synchronized(this) {
          if (cancelled)
            return;
        } 
        Log.i(TAG, "Start logo file downloading (" + ++nFiles + "/" + pending.size() +"): " + file.url);
        IoUtils.downloadFile(file.localPath, file.url, 4000, 4000, 1024 * 1024 * 10);
      }
      if (listener != null)
        listener.postUiFlag(false);
    }
  }

  public void cancelDownloads() {
    if (downloadThread != null && downloadThread.isAlive())
      downloadThread.cancel(); 
  }

  public void resolveLogos(ArrayList<Track> tracks, boolean customResolving) {
    for (Track track: tracks)
    {
      track.label = null;
    }
    applyLogos(tracks, true, customResolving);
    // postUiFlag is sent here when canStartDownload() is false or downloadThread is null;
    // otherwise the thread sends it when done.
    boolean asyncDownloads = canStartDownload() && downloadThread != null;
    if (!asyncDownloads && listener != null)
      listener.postUiFlag(false);
  }

  public void applyLogos(ArrayList<Track> tracks, boolean downloadLogos, boolean customResolving) {
    boolean asyncDownloads = canStartDownload();
    // A finished thread can't be restarted, so its reference is dropped and resolveLocalName()
    // builds a new one; while one is still alive nothing is queued.
    if (asyncDownloads)
      downloadThread = null;

    for (Track track: tracks) {
      if (downloadLogos)
        index.resolveLogo(track, customResolving);
      else
        track.region = null;

      // Captured before the checksum step, so a label set from the checksum doesn't stop the name
      // search.
      boolean searchForLogo = (track.label == null);

      if (track.checksum != null)
      {
        // With a local custom logo for the key, the checksum file is only queued and the label is
        // left alone.
        if (TextUtils.isEmpty(CustomLogoStore.getLocalLogo(track.key)))
          track.label = resolveLocalName(track.checksum, asyncDownloads);
        else
          resolveLocalName(track.checksum, asyncDownloads);
      }

      // A name found for the track replaces a checksum logo; without one, that logo stays.
      if (downloadLogos && searchForLogo && (track.label == null || track.region != null)) {
        track.label = resolveLocalName(index.buildUrl(track.region), asyncDownloads);
      }
      // Without custom resolving, the matched name is used only for this lookup and then cleared.
      if (!customResolving)
        track.region = null;
    }

    if (asyncDownloads && downloadThread != null)
    {
      downloadThread.start();
    }
  }
}
