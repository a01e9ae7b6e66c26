package com.belrivio.pp.cache;

import android.database.Cursor;
import android.database.DatabaseUtils;

import com.belrivio.pp.PlaylistUpdater;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.util.IoUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

public class EpgLoader {

	private PlaylistUpdater updater = null;
	private static ArrayList<EpgCustom> sortedCustoms = null;
	
	public EpgLoader(PlaylistUpdater updater) {
		
		this.updater = updater;
		
		// load the EPG customs map to memory
		EpgCustomStore.loadFromFile();
		
	}
	
	
	
	/**
	 * Null until indexCustoms has run at least once.
	 */
	public static synchronized ArrayList<EpgCustom> getSortedCustoms() {
		return(sortedCustoms);
	}
	
	
	
	public static synchronized boolean matchesCustom(EpgCustom entry) {
		if (sortedCustoms == null || entry == null) {
			return(false);
		}
		
		if (entry.getTvgName() == null) {
			return(false);
		}
		
		// Requires sortedCustoms ordered by EpgCustom.compareWith, as indexCustoms sorts it.
		int pos = Collections.binarySearch(sortedCustoms, entry);
		if (pos >= 0) {
			return(true);
		}
		
		if (entry.getEpgIdUser() == null) {
			// search whether the array contains items starting with the same tvgName
			pos = -(pos+1);
			if (pos < sortedCustoms.size() && entry.getTvgName().equals(sortedCustoms.get(pos).getTvgName())) {
				return(true);
			}
			return(false);
		}
		
		return(false);
	}
	
	
	
	// Returns the number of EPG channels found.
	// Also sets 'playable' field of the tracks
	public int indexCustoms(ArrayList<Track> tracks, boolean songsOrTracks) {

		// Collect the EPG channel names and sources in sorted order
		sortedCustoms = new ArrayList<EpgCustom>();
		
		HashSet<String> tvgIds = new HashSet<String>();
		
		String query;
		query = "SELECT ec.tvg_id, ec.tvg_name, es.id_user " +
			"FROM epg_channel ec, epg_source es " + 
			"WHERE ec.id_epg_source=es.id ";
		
		if (songsOrTracks) {
			query +=  "AND es.num_pref=-1 ";
		} else {
			query += "AND es.num_pref>=0 ";
		}
		
		query += "ORDER BY ec.tvg_name, es.num_pref, es.id_user";

		Cursor mCursor = PlaylistUpdater.epgDb.database.rawQuery(query, null);
		int nrOfChannels = mCursor.getCount();

		int indx = 0;

		if (mCursor.moveToFirst()) {

			do {


				String tvgId = mCursor.getString(0);

				if (tvgId != null) {
					tvgIds.add(tvgId);
					
				}
				
				sortedCustoms.add(new EpgCustom(mCursor.getString(1), mCursor.getString(2)));
				
				// With zero rows the loop never runs, so there is no division by zero.
				IoUtils.reportProgress( 100.0f * indx / nrOfChannels, false, updater);
				indx++;


			} while(mCursor.moveToNext());
		}

		mCursor.close();
		// Sorted by EpgCustom.compareWith, the order that matchesCustom's binary search needs.
		Collections.sort(sortedCustoms);
		
		for (Track t: tracks) {
			EpgCustom cust = EpgCustomStore.get(t.key);
			if (cust != null) {
				// The original name is kept in language once, before mimeType is overwritten by
				// the custom tvgName.
				if (t.language == null) {
					t.language = t.mimeType;
				}
				t.mimeType = cust.getTvgName();
				t.codec = cust.getEpgIdUser();
			}
			if (t.thumbnail != null && tvgIds.contains(t.thumbnail)) {
				// this is tvg id
				t.playable = true;
			} 
		}
		
		IoUtils.reportProgress( 100.0f, true, updater);
		
		return(nrOfChannels);
	}

	
	// Loads programmes for Tracks. Taken 6 hours back and 12 hours ahead unless 'rebuild' is set
	// param rebuild: true if full rebuild
	// Returns the number of tracks that got programmes
	public int loadProgrammes(ArrayList<Track> tracks, boolean songsOrTracks, boolean reUse, boolean rebuild) {

		if (tracks.size() == 0) {
			return(0);
		}
		
		long curSystemTime = System.currentTimeMillis();
	
		Cursor pCursor = null;
			
		int res = 0;
		int cntr = -1;
		ChannelProgrammes chp = null;
		for (Track t: tracks) {
			++cntr;
			
			// With reUse, tracks without a timeline are skipped and the existing object is
			// refilled in place.
			if (reUse) {
				// don't re-read unnecessarily, instead just re-use the existing one
				if (t.timeline == null) {
					continue;
				}
				chp = t.timeline;
			}
			
			// Cleared first, so a track with no matching programmes ends with no timeline.
			t.timeline = null;
			
			boolean downloadedFirst = false;

			EpgCustom entry = null;
			if (!songsOrTracks) {
				entry = EpgCustomStore.get(t.key);
			}
			
			if (t.thumbnail != null || t.mimeType != null || entry != null) {
				// Get the EPG channels matching the current track by 'tvg_id' or 'tvg_name',
				//  or by the entry the user provided in epgCustoms
				
				String query;
				if (songsOrTracks) {
					query = "SELECT ec.id, ec.tvg_id, ec.tvg_name, es.shift " +
							"FROM epg_channel ec, epg_source es " + 
							"WHERE ec.id_epg_source=es.id AND es.num_pref=-1";
				} else {
					query = "SELECT ec.id, ec.tvg_id, ec.tvg_name, es.shift " +
							"FROM epg_channel ec, epg_source es " + 
							"WHERE ec.id_epg_source=es.id AND es.num_pref>=0";
				}
		
				if (entry != null) {
					// Unique custom entry is provided
					String tvgName = entry.getTvgName();
					String epgUserSrc = entry.getEpgIdUser();
					
					// An incomplete custom skips the track, also skipping its progress report.
					if (tvgName == null || epgUserSrc == null) {
						continue;
					}
					
					query += " AND ec.tvg_name=" + DatabaseUtils.sqlEscapeString(tvgName)
							+ " AND es.id_user=" + DatabaseUtils.sqlEscapeString(epgUserSrc);
				} else {
					query += " AND (";
					if (t.thumbnail != null) {
						query += "ec.tvg_id=" + DatabaseUtils.sqlEscapeString(t.thumbnail);
					}
					if (t.mimeType != null) {
						query += (t.thumbnail != null ? " OR " : "") + "ec.tvg_name=" + DatabaseUtils.sqlEscapeString(t.mimeType);
					}
						
					query += ")";
					
					// Only the first channel that has programmes is used, so source preference
					// order decides which wins.
					query += " ORDER BY es.num_pref, es.id_user";
				}
				
				
				Cursor mCursor = PlaylistUpdater.epgDb.database.rawQuery(query, null);
		
				if (mCursor.moveToFirst()) {
		
					do {
						
						long chId = mCursor.getLong(0);
						int shift = mCursor.getInt(3);
						
						// Add the track's own shift (hours) to the source shift.
						shift += t.count;
						
						// Hours to milliseconds; e.g. shift 2 gives 7,200,000.
						long correction = shift * 60 * 60 * 1000;
						
						String innerQuery = 
							"SELECT title, start, stop, category, description " +
								"FROM epg_programme " +
								"WHERE id_epg_channel=" + chId;
						if (!rebuild) {
							// Window is shifted back by the correction since stored times lack it;
							// e.g. now minus 6 h minus correction.
							innerQuery += " AND stop>=" + (curSystemTime - 6 * 3600000L - correction) + " AND start<" + (curSystemTime + 12 * 3600000L - correction);
						}
						
						innerQuery += " ORDER BY start";
						
						pCursor = PlaylistUpdater.epgDb.database.rawQuery(innerQuery, null);
						
						if (pCursor.moveToFirst()) {
								
		
							ArrayList<Programme> progrm = new ArrayList<Programme>();
							
							do {
								Programme pgm = new Programme();
								
								pgm.title = pCursor.getString(0);
								// Stored times are moved by the shift so the returned ones are in
								// shifted time.
								pgm.start = pCursor.getLong(1) + correction;
								pgm.stop = pCursor.getLong(2) + correction;
								pgm.category = pCursor.getString(3);
								pgm.description = pCursor.getString(4);
		
								progrm.add(pgm);
								
		
							} while(pCursor.moveToNext());
							
							// Fill a ChannelProgrammes object with the programmes and set it as the track's timeline.
							if (!reUse) {
								chp = new ChannelProgrammes();
							}
							chp.channelId = mCursor.getString(1);
							chp.channelName = mCursor.getString(2);
							chp.programmes = progrm;
							t.timeline = chp;
							

							++res;
							downloadedFirst = true;
						}
						
						pCursor.close();

					} while(!downloadedFirst && mCursor.moveToNext());
				}
		
				mCursor.close();
			}
			
			if (!rebuild) {
				IoUtils.reportProgress( 100.0f * cntr / tracks.size(), false, updater);
			}
		}

		if (!rebuild) {
			IoUtils.reportProgress( 100.0f, true, updater);
		}

		return(res);
	}
	
	

}
