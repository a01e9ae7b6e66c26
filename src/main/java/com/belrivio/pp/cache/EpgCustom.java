/*
 * Pairs a tvg name with a user EPG id and gives pairs a total order. Pairs sort by tvg name, then
 * ids starting with a digit before ids starting with a letter, then by id text, with null names
 * and ids sorting first at each step.
 */
package com.belrivio.pp.cache;

public class EpgCustom implements Comparable<Object> {
	
	private String tvgName = null;
	private String epgIdUser = null;
	private boolean startsWithLetter = false;
	
	
	public EpgCustom(String tvgName, String epgIdUser) {
		this.tvgName = tvgName;
		this.epgIdUser = epgIdUser;
		// True only for a non-empty id whose first character is not a digit. For example, "12"
		// gives false and "a1" gives true, so "12" sorts before "a1" under the same name.
		startsWithLetter = (epgIdUser != null && epgIdUser.length() > 0 && !Character.isDigit(epgIdUser.charAt(0)));
	}
	
	public int compareWith(EpgCustom other) {
		if (tvgName == null) {
			if (other.tvgName == null) {
				return(0);
			}
			return(-1);
		} else if (other.tvgName == null) {
			return(1);
		}
		
		int res = tvgName.compareTo(other.tvgName);
		if (res != 0) {
			return(res);
		}
		
		// ids starting with a letter sort after numeric ones
		if (startsWithLetter && !other.startsWithLetter) {
			return(1);
		} else if (!startsWithLetter && other.startsWithLetter) {
			return(-1);
		}
		
		if (epgIdUser == null) {
			if (other.epgIdUser == null) {
				return(0);
			}
			return(-1);
		} else if (other.epgIdUser == null) {
			return(1);
		}
		
		return(epgIdUser.compareTo(other.epgIdUser));
	}
	
	public String getTvgName() {
		return(tvgName);
	}
	
	public String getEpgIdUser() {
		return(epgIdUser);
	}
	
	@Override
	public int compareTo(Object other) {
		// An argument that is not an EpgCustom throws ClassCastException.
		EpgCustom pi = (EpgCustom)other;
		return compareWith(pi);
	}
	
}
