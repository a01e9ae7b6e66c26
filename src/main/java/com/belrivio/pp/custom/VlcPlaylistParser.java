/*
 * Parses an XML playlist from the app's private files into Track objects. load resets the parser
 * state, builds a DOM and walks it depth-first through parseNode, while handleElement fills in the
 * most recently opened track from its child elements and records (tid, node title) pairs from
 * vlc:node and vlc:item elements. After the walk, tracks whose signature matches a recorded tid
 * take that node title as their path and are emitted first, in tid order. The remaining tracks
 * follow in document order, and only tracks that received a location are added to the caller's
 * list.
 */
package com.belrivio.pp.custom;

import android.util.Log;

import com.belrivio.pp.MainActivity;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class VlcPlaylistParser {
	private Track currentTrack=null;
	private ArrayList<Track> tracks=null;
	private int globalShift=0;
	private String currentTitle=null;
	private ArrayList<String[]> trackIds=null;

	private static final String TAG="j";

	public VlcPlaylistParser(){
		tracks=new ArrayList<Track>();
		trackIds=new ArrayList<String[]>();
	}
	
	/**
	 * Pre-order recursion: an element is handled before its children, so a track element creates
	 * currentTrack before its location or title children are read. currentTitle set by a vlc:node
	 * is not cleared when that node ends, so it carries over to later vlc:item elements.
	 */
	private void parseNode(Node node) {
		handleElement(node);

		if (node.hasChildNodes()) {
			NodeList childNodes = node.getChildNodes();

			for (int i = 0; i < childNodes.getLength(); i++)
				parseNode(childNodes.item(i));
		}
	}
	
	private void handleElement(Node node) {
		if (node instanceof Element && "track".equalsIgnoreCase(node.getNodeName())){
			currentTrack=new Track();
			// 100000 marks a track without its own shift; replaced by the global shift later
			currentTrack.count=100000;
			tracks.add(currentTrack);
		}
		else if (node instanceof Element && "location".equalsIgnoreCase(node.getNodeName())){
			// The location text goes into the track's title field, and load later drops any track
			// whose title is still null.
			if (currentTrack!=null)
				currentTrack.title=node.getTextContent();
		}
		else if (node instanceof Element && "title".equalsIgnoreCase(node.getNodeName())){
			if (currentTrack!=null){
				currentTrack.key=node.getTextContent();
				if (currentTrack.key!=null){
					currentTrack.key=currentTrack.key.trim();
					// A title of " My Song " gives key "My Song" and mimeType "MY_SONG", while an
					// empty trimmed title leaves mimeType untouched.
					if (currentTrack.key.length()>0)
						currentTrack.mimeType=currentTrack.key.replace(' ','_').toUpperCase();
				}
				else
					currentTrack=null;
			}
		}
		else if (node instanceof Element && "image".equalsIgnoreCase(node.getNodeName())){
			if (currentTrack!=null)
				currentTrack.checksum=node.getTextContent();
			// The label is the text after the last slash, so "img/covers/a.png" gives "a.png". A
			// value with no slash, or one ending in a slash, leaves the label unset.
			if (currentTrack!=null && currentTrack.checksum.contains("/") && !currentTrack.checksum.endsWith("/"))
				currentTrack.label=currentTrack.checksum.substring(currentTrack.checksum.lastIndexOf('/')+1);
		}
		else if (node instanceof Element && "psfile".equalsIgnoreCase(node.getNodeName())){
			if (currentTrack!=null)
				currentTrack.thumbnail=node.getTextContent();
		}
		else if (node instanceof Element && "shift".equalsIgnoreCase(node.getNodeName())){
			// A shift directly under a track sets that track's count, and any other shift sets the
			// playlist-wide default. Both are divided by 60 with integer division, so 150 becomes
			// 2, and non-numeric text is ignored.
			if (node.getParentNode() instanceof Element && "track".equalsIgnoreCase(node.getParentNode().getNodeName())){
				if (currentTrack!=null)
					try{ currentTrack.count=Integer.parseInt(node.getTextContent())/60; } catch(Exception ex){}
			}
			else
				try{ globalShift=Integer.parseInt(node.getTextContent())/60; } catch(Exception ex){}
		}
		else if (node instanceof Element && "vlc:id".equalsIgnoreCase(node.getNodeName())){
			if (currentTrack!=null)
				currentTrack.signature=node.getTextContent();
		}
		else if (node instanceof Element && "vlc:node".equalsIgnoreCase(node.getNodeName())){
			// The latest vlc:node title is paired with every later vlc:item tid.
			if (node.getAttributes().getNamedItem("title")!=null)
				currentTitle=node.getAttributes().getNamedItem("title").getNodeValue();
		}
		else if (node instanceof Element && "vlc:item".equalsIgnoreCase(node.getNodeName())){
			if (node.getAttributes().getNamedItem("tid")!=null)
				trackIds.add(new String[]{ node.getAttributes().getNamedItem("tid").getNodeValue(), currentTitle });
		}
	}
	
	/**
	 * Returns 0 on success, -3 for a null source, -1 when the file is missing and -2 for parse, IO
	 * or parser setup errors. Each of these errors occurs before anything is added to result,
	 * which is appended to and never cleared.
	 */
	public int load(PlaylistSource source, ArrayList<Track> result){
		try{
			if (source==null)
				return -3;
			
			// Resetting lets one instance be reused without re-emitting tracks or reusing the
			// shift from an earlier load.
			tracks.clear();
			trackIds.clear();
			currentTrack=null;
			currentTitle=null;
			globalShift=0;
			
			DocumentBuilder builder=DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document document=builder.parse(MainActivity.appContext.openFileInput(source.getFileName(false)));
			
			parseNode(document);
			
			// Each tid claims the first remaining track with an equal signature, and that track is
			// then removed. A track is therefore emitted at most once, and a repeated tid matches
			// the next duplicate.
			for (int i=0; i<trackIds.size(); i++){
				String key=trackIds.get(i)[0];
				String path=trackIds.get(i)[1];
				for (int j=0; j<tracks.size(); j++)
					if (key.equals(tracks.get(j).signature)){
						Track track=tracks.get(j);
						track.path=path;
						
						// A count of 100000 or more means no per-track shift was read, so the
						// global shift applies. It is read only after parsing, so a shift element
						// after the tracks still counts.
						if (track.count>=100000)
							track.count=globalShift;
							
						if (track.title!=null){
							track.sourceInfo=source;
							result.add(track);
						}
						
						// After the removal, j is stale, so the break is required; the removal
						// also keeps this track out of the second loop.
						tracks.remove(j);
						
						break;
					}
			}
			
			// Unmatched tracks keep document order and get no path.
			for (int i=0; i<tracks.size(); i++){
				Track track=tracks.get(i);

				if (track.count>=100000)
					track.count=globalShift;
					
				if (track.title!=null){
					track.sourceInfo=source;
					result.add(track);
				}
			}
			return 0;
		}
		catch(SAXException ex){ Log.e(TAG,"SAX exception: "+ex.getMessage()); }
		catch(FileNotFoundException ex){ return -1; }
		catch(IOException ex){ Log.e(TAG,"IO exception: "+ex.getMessage()); }
		catch(FactoryConfigurationError ex){ Log.e(TAG,"Factory configuration error: "+ex.getMessage()); }
		catch(ParserConfigurationException ex){ Log.e(TAG,"Parser configuration exception: "+ex.getMessage()); }

		return -2;
	}
}
