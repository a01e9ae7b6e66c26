/*
 * Keeps a start-ordered in-memory list of programme reminders that mirrors the
 * epg_programme_notification table in MainActivity.database. reload refills the list from the
 * table and runs after removeExpired and after each insert by setNotification; until one of those
 * runs, the list stays empty. pollDue hands out the earliest reminder once its start has passed,
 * while isScheduled and the removal path of setNotification find entries through
 * ProgrammeNotification.equals.
 */
package com.belrivio.pp.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.belrivio.pp.MainActivity;
import com.belrivio.pp.custom.Track;

import java.util.ArrayList;

public class ProgrammeNotifications {
	
	private final static String logTag = "h";
	private static ArrayList<ProgrammeNotification> pending = new ArrayList<ProgrammeNotification>();
	
	/**
	 * Only the head of the list is examined, so at most one reminder comes out per call. A due
	 * reminder is deleted from table and list even when it is not returned; e.g. start 100, stop
	 * 200: timestamp 150 returns it, timestamp 250 drops it and returns null.
	 */
	public static ProgrammeNotification pollDue(long timestamp) {
		if (pending.size() > 0) {
			ProgrammeNotification notification = pending.get(0);
			if (notification.start < timestamp) {
				MainActivity.database.database.delete("epg_programme_notification", "id="+notification.id, null);
				pending.remove(0);
				if (notification.stop > timestamp /* don't return expired */) {
					return notification;
				}
			}
		}
		return null;
	}
	
	public static void removeExpired() {
		MainActivity.database.database.delete("epg_programme_notification", "stop<"+System.currentTimeMillis(), null);
		reload();
	}
	
	/**
	 * With remove set, every pending entry equal to the given programme and channel is deleted,
	 * walking backwards so removals don't shift indices still to be visited; otherwise a row is
	 * inserted and the list reloaded to pick up its id and order.
	 */
	public static void setNotification(Programme programme, Track channel, boolean remove) {
		if (programme != null && channel != null) {
			if (remove) {
				ProgrammeNotification notification = new ProgrammeNotification();
				notification.start = programme.start;
				notification.stop = programme.stop;
				notification.title = programme.title;
				notification.channelName = channel.key;
				notification.channelUrl = channel.title;
				for (int i = pending.size()-1; i >= 0; i--) {
					if (notification.equals(pending.get(i))) {
						MainActivity.database.database.delete("epg_programme_notification", "id="+pending.get(i).id, null);
						pending.remove(i);
					}
				}
			}
			else {
				ContentValues values = new ContentValues();
				values.put("start", programme.start);
				values.put("stop", programme.stop);
				values.put("title", programme.title);
				values.put("channel_name", channel.key);
				values.put("channel_url", channel.title);
				MainActivity.database.database.insert("epg_programme_notification", null, values);
				reload();
			}
		}
	}
	
	public static boolean isScheduled(Programme programme, Track channel) {
		if (programme != null && channel != null) {
			ProgrammeNotification notification = new ProgrammeNotification();
			notification.start = programme.start;
			notification.stop = programme.stop;
			notification.title = programme.title;
			notification.channelName = channel.key;
			notification.channelUrl = channel.title;
			if (pending.contains(notification)) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean hasNotifications() {
		return pending.size() > 0;
	}
	
	/**
	 * A row that throws while being read is logged and skipped, and the remaining rows still load.
	 */
	private static void reload() {
		pending.clear();
		Cursor cur = MainActivity.database.database.rawQuery("SELECT epn.id, epn.start, epn.stop, epn.title, epn.channel_name, epn.channel_url"+
				" FROM epg_programme_notification epn"+
				" ORDER BY epn.start", null);
		if (cur.moveToFirst()) {
			do {
				try {
					ProgrammeNotification notification = new ProgrammeNotification();
					notification.id = cur.getLong(0);
					notification.start = cur.getLong(1);
					notification.stop = cur.getLong(2);
					notification.title = cur.getString(3);
					notification.channelName = cur.getString(4);
					notification.channelUrl = cur.getString(5);
					pending.add(notification);
				}
				catch (Exception e) {
					Log.e(logTag, e.getMessage(), e);
				}
			} while (cur.moveToNext());
		}
		cur.close();
	}

}
