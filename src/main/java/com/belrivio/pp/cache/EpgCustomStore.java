/*
 * Keeps a static map from channel keys to EpgCustom entries and persists it to the app-private
 * file epgCustoms.xml. put, get and remove lowercase their key before using the map. saveToFile
 * writes the map as one EPGCustom element per entry with channelName, tvgName and epgIDUser
 * attributes. loadFromFile empties the map and rebuilds it from that file. Both file methods log
 * failures rather than throw them.
 */
package com.belrivio.pp.cache;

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

public class EpgCustomStore {

	/**
	 * Shared by every caller through the static methods. Values are never null, because put
	 * rejects null and loadFromFile always creates a new entry. HashMap iteration order, and so
	 * the element order in the saved file, is unspecified.
	 */
	private static HashMap<String, EpgCustom> customs = new HashMap<String, EpgCustom>();
	private static final String TAG = "c";

	
	/**
	 * Opening with MODE_PRIVATE replaces any earlier file. If a later write fails, the file may be
	 * left partly written, and the error is only logged.
	 */
	public static void saveToFile() {
		
		OutputStream f = null;
		try {
			f = MainActivity.appContext.openFileOutput("epgCustoms.xml", Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Error creating 'epgCustoms.xml'");
			return;
		}
		
		try {
			XmlSerializer serializer = Xml.newSerializer();
			
            serializer.setOutput(new OutputStreamWriter(f, "UTF-8"));
            
         	// The newline text nodes put each element on its own line in the output.
         	String newLine = System.getProperty("line.separator");
         	
         	serializer.startDocument("UTF-8", null);
            serializer.text(newLine);
            serializer.startTag("", "EPGCustoms"); 
            serializer.text(newLine);
            
            for (String channelName: customs.keySet()) {
            	serializer.startTag("", "EPGCustom");
            	
            	// Attributes are written only when non-null. An entry missing any of the three
            	// attributes is dropped by the next loadFromFile.
            	if (channelName != null) {
            		serializer.attribute("", "channelName", channelName);
            	}
            	
            	String tvgName = customs.get(channelName).getTvgName();
            	if (tvgName != null) {
            		serializer.attribute("", "tvgName", tvgName);
            	}
            	
            	String epgIdUser = customs.get(channelName).getEpgIdUser();
            	if (epgIdUser != null) {
            		serializer.attribute("", "epgIDUser", epgIdUser);
            	}
            	
            	serializer.text(newLine);
                serializer.endTag("", "EPGCustom"); 
                serializer.text(newLine);
            }
     
            serializer.endTag("", "EPGCustoms");
            serializer.endDocument();
            serializer.flush();
            
            f.flush();
            
            
         } catch (UnsupportedEncodingException e) {
        	 Log.e(TAG, "Error creating 'epgCustoms.xml' - unsupported encoding");
         } 
         catch (IOException e) {
        	 Log.e(TAG, "Error creating 'epgCustoms.xml' - IO exception");
         } finally {
        	 if (f != null) {
        		 try {
        			 f.close();
        		 } catch (IOException ex) {
        			 Log.e(TAG, "Exception", ex);
        		 }
        	 }
         }
	
		
		
	}
	
	
	/**
	 * A null key is ignored. The key is lowercased so that it matches the form put stored.
	 */
	public static void remove(String key) {
		if (key == null) {
			return;			
		}
		customs.remove(key.toLowerCase());
	}


	/**
	 * A null key or value is silently ignored. Keys differing only in case map to the same entry,
	 * so "BBC" replaces "bbc".
	 */
	public static void put(String key, EpgCustom val) {
		if (key == null || val == null) {
			return;
		}
		customs.put(key.toLowerCase(), val);
	}


	/**
	 * Unlike put and remove, a null key here throws NullPointerException from toLowerCase.
	 */
	public static EpgCustom get(String key) {
		return customs.get(key.toLowerCase());
	}


	/**
	 * Returns false when the file is missing or cannot be parsed or read. Because the map is
	 * cleared first, a missing file leaves it empty, and a parse error keeps only the entries read
	 * before the error.
	 */
	public static boolean loadFromFile() {

		customs.clear();
		
		InputStream f = null;
		try {
			f = MainActivity.appContext.openFileInput("epgCustoms.xml");
		} catch (FileNotFoundException e) {
			Log.w(TAG, "File 'epgCustoms.xml' not found");
			return false;
		}
		
		XmlPullParser parser = Xml.newPullParser();
		try {
			parser.setInput(f, null);
			int eventType = parser.getEventType();
			while(eventType != XmlPullParser.END_DOCUMENT){
				// These are reset for every parser event, so only an EPGCustom start tag carrying
				// all three attributes can produce an entry.
				String name = null;
				String cName = null;
				String tName = null;
				String euName = null;
				switch (eventType){
					case XmlPullParser.START_TAG:
						name = parser.getName();
						if (name.equals("EPGCustom")){
							cName = parser.getAttributeValue(null, "channelName");
							tName = parser.getAttributeValue(null, "tvgName");
							
							euName = parser.getAttributeValue(null, "epgIDUser");
							if (euName == null) {
								// fall back to the older attribute name
								euName = parser.getAttributeValue(null, "epgSourceNum");
							}
						}
						break;
				}
				
				// A later element with the same channelName replaces the earlier one.
				if (cName != null && tName != null && euName != null) {
					customs.put(cName, new EpgCustom(tName, euName));
				}
				
				eventType = parser.next();
			}
			
		} catch (XmlPullParserException e) {
			Log.e(TAG, "Error parsing 'epgCustoms.xml'");
			return false;
		} catch (IOException e) {
			Log.e(TAG, "Error reading 'epgCustoms.xml'");
			return false;
		} finally {
			if (f != null) {
				try {
					f.close();
				} catch (IOException e) {
					Log.e(TAG, "Exception", e);
				}
			}
		}
		
		return true;
	}

}
