/*
 * Keeps saved links per plugin and a proxy setting per plugin in static maps, and persists both to
 * pluginsCustoms.xml in app-private storage. load clears both maps and refills them from that
 * file. saveCustom and setProxy change only memory, so save has to be called to write the file.
 * Links are keyed by plugin name plus URL, and an entry is stored or written only when it has a
 * name, a favorite flag and a positive timestamp. This rule is checked on insert, on load and on
 * save.
 */
package com.belrivio.pp.source;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.belrivio.pp.MainActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Local store for customs
 *
 */

public class CustomsStore {
	/**
	 * CustomKey gives value equality, so a freshly built key finds an existing entry.
	 */
	private static HashMap<CustomKey, StoredCustom> customs=new HashMap<CustomKey, StoredCustom>();
	/**
	 * Maps a plugin name to its proxy setting; empty names or values are never stored here.
	 */
	private static HashMap<String, String> proxies=new HashMap<String, String>();

	private static final String TAG="e";

	/**
	 * Every stored entry must be a favorite to be valid, so this equals the number of entries for
	 * the plugin.
	 */
	public static int countFavorites(String pluginName){
		if (pluginName==null)
			return 0;
		else{
			int count=0;
			for (Map.Entry<CustomKey, StoredCustom> entry : customs.entrySet())
				if (pluginName.equals(entry.getKey().pluginName) && entry.getValue().favorite)
					count++;
			return count;
		}
	}

	/**
	 * Rewrites the whole file from both maps, in HashMap iteration order. If the file can't be
	 * opened, nothing is written and memory is unchanged.
	 */
	public static void save(){
		OutputStream fos;
		try { fos = MainActivity.appContext.openFileOutput("pluginsCustoms.xml", Context.MODE_PRIVATE); }
		catch (FileNotFoundException ex) {
			Log.e(TAG,"Error creating 'pluginsCustoms.xml'");
			return;
		}

		try
		{
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(new OutputStreamWriter(fos, "UTF-8"));
			String lineSep = System.getProperty("line.separator");
			serializer.startDocument("UTF-8", null);
			serializer.text(lineSep);
			serializer.startTag("", "PluginsCustoms");
			serializer.text(lineSep);

			for (CustomKey customKey : customs.keySet()) {
				// These are the same filters used on insert, so an incomplete key or an invalid
				// value never reaches the file.
				if (customKey != null && !customKey.isIncomplete()) {
					StoredCustom storedCustom = customs.get(customKey);
					if (storedCustom != null && !storedCustom.isInvalid()) {
						serializer.startTag("", "PluginCustom");
						serializer.attribute("", "pluginName", customKey.pluginName);
						serializer.attribute("", "linkURL", customKey.linkUrl);
						// Optional attributes are left out when null or false, and load reads a
						// missing attribute as null, false or 0, so values survive a round trip.
						if (storedCustom.linkName != null) {
							serializer.attribute("", "linkName", storedCustom.linkName);
						}
						if (storedCustom.linkDescription != null) {
							serializer.attribute("", "linkDescription", storedCustom.linkDescription);
						}
						if (storedCustom.linkThumbUrl != null) {
							serializer.attribute("", "linkThumbURL", storedCustom.linkThumbUrl);
						}
						if (storedCustom.favorite) {
							serializer.attribute("", "favorite", "yes");
						}
						if (storedCustom.lastModified > 0) {
							serializer.attribute("", "lastModified", Long.toString(storedCustom.lastModified));
						}
						serializer.text(lineSep);
						serializer.endTag("", "PluginCustom");
						serializer.text(lineSep);
					}
				}
			}
			
			// Proxy elements sit under the same root after all link elements.
			for (String pluginName : proxies.keySet()){
				if (TextUtils.isEmpty(pluginName))
					continue;
				String proxy=proxies.get(pluginName);
				if (TextUtils.isEmpty(proxy))
					continue;

				serializer.startTag("", "PluginProxy");
				serializer.attribute("", "pluginName", pluginName);
				serializer.attribute("", "proxy", proxy);
				serializer.text(lineSep);
				serializer.endTag("", "PluginProxy");
				serializer.text(lineSep);
			}

			serializer.endTag("", "PluginsCustoms");
			serializer.endDocument();

			// The serializer writes through a buffering OutputStreamWriter, so it must be flushed
			// before fos; only fos is closed below.
			serializer.flush();
			fos.flush();
		}
		catch (UnsupportedEncodingException ex){ Log.e(TAG,"Error creating 'pluginsCustoms.xml' - unsupported encoding"); }
		catch (IOException ex){ Log.e(TAG,"Error creating 'pluginsCustoms.xml' - IO exception"); }
		finally
		{
			if (fos!=null)
			{
				try { fos.close(); } catch (IOException ex) { Log.e(TAG,"Exception", ex); }
			}
		}
	}

	/**
	 * item is read as [0] name, [1] URL, [2] description, [3] thumbnail, so it needs at least four
	 * elements. Passing favorite=false makes an existing entry invalid and removes it, and a new
	 * non-favorite is never stored. Each call refreshes the timestamp, which moves the entry to
	 * the front of listCustoms.
	 */
	public static void saveCustom(String pluginName, String[] item, boolean favorite){
		if (item==null)
			return;

		CustomKey key=new CustomKey();
		key.pluginName=pluginName;
		key.linkUrl=item[1];
		
		// A null plugin name or URL changes nothing.
		if (key.isIncomplete())
			return;

		StoredCustom custom=customs.get(key); 
		if (custom==null){
			custom=new StoredCustom();
			custom.linkName=item[0];
			custom.linkDescription=item[2];
			custom.linkThumbUrl=item[3];
			custom.favorite=favorite;
			custom.lastModified=System.currentTimeMillis();
			
			if (custom.isInvalid())
				return;
		}
		else{
			custom.linkName=item[0];
			custom.linkDescription=item[2];
			custom.linkThumbUrl=item[3];
			custom.favorite=favorite;
			custom.lastModified=System.currentTimeMillis();
			
			// custom is the map's own object and is already overwritten here, so the entry is
			// removed rather than left half-updated.
			if (custom.isInvalid()){
				customs.remove(key);
				return;
			}
		}
		
		customs.put(key, custom);
	}
	
	/**
	 * Returns false for null arguments or an unknown key.
	 */
	public static boolean isFavorite(String pluginName, String url){
		CustomKey key=new CustomKey();
		key.pluginName=pluginName;
		key.linkUrl=url;

		if (key.isIncomplete())
			return false;
		
		StoredCustom custom=customs.get(key);
		return custom!=null && custom.favorite;
	}

	/**
	 * Returns null only for a null plugin name; otherwise it returns a new list, possibly empty,
	 * of copies of the stored entries.
	 */
	public static ArrayList<CustomEntry> listCustoms(String pluginName){
		if (pluginName==null)
			return null;

		ArrayList<CustomEntry> result=new ArrayList<CustomEntry>();

		for (Map.Entry<CustomKey, StoredCustom> entry : customs.entrySet())
			if (pluginName.equals(entry.getKey().pluginName))
			{
				CustomEntry item=new CustomEntry();
				item.name=entry.getValue().linkName;
				item.url=entry.getKey().linkUrl;
				item.description=entry.getValue().linkDescription;
				item.thumbUrl=entry.getValue().linkThumbUrl;
				item.lastModified=entry.getValue().lastModified;
				result.add(item);
			}

		// Most recently modified first
		Collections.sort(result, new Comparator<CustomEntry>(){
			@Override
			public int compare(CustomEntry lhs, CustomEntry rhs){
				// With timestamps 200 and 100, the 200 entry sorts first; null entries compare as
				// equal.
				if (lhs==null || rhs==null || lhs.lastModified==rhs.lastModified)
					return 0;
				else if (lhs.lastModified>rhs.lastModified)
					return -1;
				else
					return 1;
			}
		});

		return result;
	}
	
	/**
	 * An empty proxy clears the plugin's setting. Like saveCustom, this changes only memory until
	 * save.
	 */
	public static void setProxy(String pluginName, String proxy){
		if (TextUtils.isEmpty(pluginName))
			return;
		
		if (TextUtils.isEmpty(proxy))
			proxies.remove(pluginName);
		else
			proxies.put(pluginName, proxy);
	}

	/**
	 * Returns false when the file is missing or malformed. The maps are already cleared by then,
	 * and entries read before a parse error remain.
	 */
	public static boolean load(){
		customs.clear();
		proxies.clear();
		
		InputStream fis;
		try { fis = MainActivity.appContext.openFileInput("pluginsCustoms.xml"); }
		catch (FileNotFoundException ex) {
			Log.w(TAG,"File 'pluginsCustoms.xml' not found");
			return false;
		}

		XmlPullParser parser=Xml.newPullParser();
		try
		{
			// A null encoding lets the parser detect it from the XML declaration.
			parser.setInput(fis,null);

			int eventType=parser.getEventType();
			while (eventType!=XmlPullParser.END_DOCUMENT)
			{
				// name is null for non-tag events, and only START_TAG uses it.
				String name=parser.getName();
				CustomKey key=null;
				StoredCustom value=null;
				
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
						if (name.equals("PluginCustom")){
							key=new CustomKey();
							key.pluginName=parser.getAttributeValue(null,"pluginName");
							key.linkUrl=parser.getAttributeValue(null,"linkURL");

							value=new StoredCustom();
							value.linkName=parser.getAttributeValue(null,"linkName");
							value.linkDescription=parser.getAttributeValue(null,"linkDescription");
							value.linkThumbUrl=parser.getAttributeValue(null,"linkThumbURL");
							if ("yes".equalsIgnoreCase(parser.getAttributeValue(null,"favorite")))
								value.favorite=true;

							// A missing or non-numeric timestamp stays 0, which makes the entry
							// invalid, so it is dropped below.
							try{ value.lastModified=Long.parseLong(parser.getAttributeValue(null,"lastModified")); } catch(Exception ex){}
						}
						else if (name.equals("PluginProxy")){
							String pluginName=parser.getAttributeValue(null,"pluginName");
							String proxy=parser.getAttributeValue(null,"proxy");
							if (!TextUtils.isEmpty(pluginName) && !TextUtils.isEmpty(proxy))
								proxies.put(pluginName, proxy);
						}
						break;
				}
					
				// key is set only for PluginCustom, together with value, so value is non-null
				// whenever this check reaches it.
				if (key!=null && !key.isIncomplete() && !value.isInvalid())
					customs.put(key, value);

				eventType=parser.next();
			}
		}
		catch (XmlPullParserException ex) {
			Log.e(TAG,"Error parsing 'pluginsCustoms.xml'");
			return false;
		}
		catch (IOException ex) {
			Log.e(TAG,"Error reading 'pluginsCustoms.xml'");
			return false;
		}
		finally{
			if (fis!=null)
			{
				try { fis.close(); } catch (IOException ex) { Log.e(TAG,"Exception", ex); }
			}
		}

		return true;
	}

	public static String getProxy(String pluginName){
		return pluginName==null? null : proxies.get(pluginName);
	}

	/**
	 * Hashes the concatenation, so ("ab","c") and ("a","bc") share a hash, but equals still tells
	 * them apart.
	 */
	private static class CustomKey{
		public String pluginName=null;
		public String linkUrl=null;

		public boolean isIncomplete(){
			return pluginName==null || linkUrl==null;
		}

		@Override
		public boolean equals(Object o){
			return (o instanceof CustomKey) && pluginName.equals(((CustomKey)o).pluginName) && linkUrl.equals(((CustomKey)o).linkUrl);
		}

		@Override
		public int hashCode(){
			return isIncomplete()? 0 : (pluginName+linkUrl).hashCode();
		}
	}
	
	/**
	 * Value half of a stored link; description and thumbnail may be null.
	 */
	private static class StoredCustom{
		public String linkName=null;
		public String linkDescription=null;
		public String linkThumbUrl=null;
		public boolean favorite=false;
		public long lastModified=0;
		
		// Only named favorites with a timestamp are kept
		public boolean isInvalid(){
			return linkName==null || !favorite || lastModified<=0;
		}
	}
	
	/**
	 * Flat copy of one entry, returned by listCustoms.
	 */
	public static class CustomEntry{
		public String name=null;
		public String url=null;
		public String description=null;
		public String thumbUrl=null;
		public long lastModified=0;
	}
}
