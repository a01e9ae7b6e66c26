/*
 * Keeps a process-wide map from lowercased channel name to a custom logo name plus a local flag,
 * and persists it as XML in the app's private file logosCustoms.xml. put() and remove() change
 * only memory; save() rewrites the file from the whole map, and load() clears the map and rebuilds
 * it from the file. getLogo() and getLocalLogo() split entries by the flag, so each entry is
 * visible through exactly one of them.
 */
package com.belrivio.pp.logo;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.belrivio.pp.MainActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class CustomLogoStore {
  private static final String TAG = "a";

  /**
   * Keys written by put() are lowercased and every lookup lowercases its argument, so "TNT" and
   * "tnt" reach the same entry.
   */
  private static HashMap<String, CustomLogo> logos = new HashMap<String, CustomLogo>();

  private static class CustomLogo {
    public String logoName = null;
    public boolean local = false;
  }

  public static void save() {
    OutputStream fo = null;
    try {
      // MODE_PRIVATE replaces any earlier contents, so a completed save leaves only the current
      // map in the file.
      fo = MainActivity.appContext.openFileOutput("logosCustoms.xml", Context.MODE_PRIVATE);
    } catch (FileNotFoundException e) {
      Log.e(TAG, "Error creating 'logosCustoms.xml'");
      return;
    }

    try {
      XmlSerializer xml = Xml.newSerializer();
      xml.setOutput(new OutputStreamWriter(fo, "UTF-8"));
      String newlineStr = System.getProperty("line.separator");

      xml.startDocument("UTF-8", null);
      xml.text(newlineStr);
      xml.startTag("", "LogosCustoms");
      xml.text(newlineStr);

      // One LogoCustom element per entry; local is written only when true, and load() reads a
      // missing attribute as false.
      for (String key : logos.keySet())
      {
        xml.startTag("", "LogoCustom");
        if (key != null)
          xml.attribute("", "channelName", key);
        CustomLogo logo = logos.get(key); 
        if (logo != null)
        {
          if (logo.logoName != null)
            xml.attribute("", "logoName", logo.logoName);
          if (logo.local)
            xml.attribute("", "local", "yes");
        }
        xml.text(newlineStr);
        xml.endTag("", "LogoCustom");
        xml.text(newlineStr);
      }

      xml.endTag("", "LogosCustoms");
      xml.endDocument();
      // The serializer buffers into the writer, so both it and the stream are flushed before the
      // stream is closed in finally.
      xml.flush();
      fo.flush();
    } catch (UnsupportedEncodingException e) {
      Log.e(TAG, "Error creating 'logosCustoms.xml' - unsupported encoding");
    } catch (IOException  e) {
      Log.e(TAG, "Error creating 'logosCustoms.xml' - IO exception");
    } finally {
      if (fo != null)
        try {
          fo.close();
        } catch (IOException e) {
          Log.e(TAG, "Exception", e);
        }
    }
  }

  public static void remove(String channelName) {
    if (channelName == null)
      return;
    logos.remove(channelName.toLowerCase()); 
  }

  public static void put(String channelName, String logoName, boolean local) {
    // An entry needs both names; a call with either one null is ignored rather than clearing the
    // entry, and a repeat call for the same channel replaces the old entry.
    if (channelName == null || logoName == null)
      return;
    CustomLogo logo = new CustomLogo();;
    logo.logoName = logoName;
    logo.local = local;
    logos.put(channelName.toLowerCase(), logo); 
  }

  public static String getLogo(String channelName) {
    if (channelName == null)
      return null;
    CustomLogo logo = logos.get(channelName.toLowerCase());
    // Local entries are hidden here and served by getLocalLogo(), so for a given channel at most
    // one of the two getters returns a name.
    if (logo == null || logo.local)
      return null;
    return logo.logoName;
  }

  public static String getLocalLogo(String channelName) {
    if (channelName == null)
      return null;
    CustomLogo logo = logos.get(channelName.toLowerCase());
    if (logo == null || !logo.local)
      return null;
    return logo.logoName;
  }

  public static boolean load() {
    // The map is cleared first, so a missing file leaves it empty and a parse error keeps only the
    // entries read before it.
    logos.clear();
    InputStream fo = null;
    try {
      fo = MainActivity.appContext.openFileInput("logosCustoms.xml");
    } catch (FileNotFoundException  e) {
      Log.w(TAG, "File 'logosCustoms.xml' not found");
      return false;
    }

    XmlPullParser xpp = Xml.newPullParser();
    try {
      xpp.setInput(fo, null);
      
      int eventType = xpp.getEventType();
      while (eventType != XmlPullParser.END_DOCUMENT) {
        // Reset on every event so only a LogoCustom start tag can add an entry.
        String channelName = null;
        CustomLogo logo = null;
        String nodeName = xpp.getName();
        switch (eventType) {
        case XmlPullParser.START_TAG:
          if (nodeName.equals("LogoCustom"))
          {
            // Keys are stored as read; save() writes the lowercased keys that put() created.
            channelName = xpp.getAttributeValue(null, "channelName");
            logo = new CustomLogo();;
            logo.logoName = xpp.getAttributeValue(null, "logoName");
            String boolStr = xpp.getAttributeValue(null, "local");
            if ("yes".equalsIgnoreCase(boolStr))
              logo.local = true;

          }
        default:
          break;
        }
        // Elements lacking channelName or logoName are skipped; a duplicate channelName keeps the
        // later element.
        if (channelName != null && logo.logoName != null)
          logos.put(channelName, logo);
        eventType = xpp.next();
      }
    } catch (XmlPullParserException e) {
      Log.e(TAG, "Error parsing 'logosCustoms.xml'");
      return false;
    } catch (IOException e) {
      Log.e(TAG, "Error reading 'logosCustoms.xml'");
      return false;
    } finally {
      if (fo != null)
        try {
          fo.close();
        } catch (IOException e) {
          Log.e(TAG, "Exception", e);
        }
    }

    return true;
  }
 
}
