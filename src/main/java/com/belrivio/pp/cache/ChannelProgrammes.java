/*
 * Holds one EPG channel's id and name along with its programme list.
 */
package com.belrivio.pp.cache;

import java.util.ArrayList;

public class ChannelProgrammes {
	public long id = -1L;
	public String channelId = null;
	public String channelName = null;
	
	public ArrayList<Programme> programmes = new ArrayList<Programme>();

}
