/*
 * Holds one programme reminder as loaded from, or matched against, the epg_programme_notification
 * table.
 */
package com.belrivio.pp.cache;

public class ProgrammeNotification {
	
	public long id = -1;
	public long start = 0;
	public long stop = 0;	
	public String title = null;
	public String channelName = null;
	public String channelUrl = null;
	
	/**
	 * Equality uses start, title, channelName and channelUrl, with null equal to null; id and stop
	 * are ignored, so a reminder built from a Programme with id -1 matches its stored row.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null) {
			return false;
		}
		if (getClass() != o.getClass()) {
			return false;
		}
		ProgrammeNotification other = (ProgrammeNotification)o;
		if (start != other.start) {
			return false;
		}
		if (title == null) {
			if (other.title != null) {
				return false;
			}
		}
		else if (!title.equals(other.title)) {
			return false;
		}
		if (channelName == null) {
			if (other.channelName != null) {
				return false;
			}
		}
		else if (!channelName.equals(other.channelName)) {
			return false;
		}
		if (channelUrl == null) {
			if (other.channelUrl != null) {
				return false;
			}
		}
		else if (!channelUrl.equals(other.channelUrl)) {
			return false;
		}
		return true;
	}
	
}
