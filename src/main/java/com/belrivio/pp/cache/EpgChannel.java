package com.belrivio.pp.cache;

import com.belrivio.pp.PlaylistUpdater;

import java.util.TimeZone;

/**
 * Gathers the pdt and ndx files of one channel, which arrive as separate zip entries, and parses
 * them once both are present.
 */
public class EpgChannel {

	public String channelId = null;
	public Programme programme = null;
	public byte[] pdtData = null;
	public byte[] ndxData = null;
	public long firstStart = -1;
	public long lastStop = -1;

	private void clearData() {
		this.programme = null;
		this.pdtData = null;
		this.ndxData = null;
	}

	/**
	 * Returns 0 when parsed, 1 while either file is still missing, and 2 on a read error; the byte
	 * buffers are dropped after 0 or 2.
	 */
	public int parseProgrammes(long sourceId) {
		// parse the ndx file with the list of programmes, using the pdt file where we need the text data.
		if (this.pdtData != null && this.ndxData != null) {

			// local timezone offset, subtracted from every start time.
			int timezoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis());

			// cache the channel data in the db (to have the id).
			ChannelProgrammes epgChannel = new ChannelProgrammes();
			epgChannel.channelId = this.channelId;
			epgChannel.channelName = this.channelId;
			epgChannel.id = PlaylistUpdater.epgDb.insertChannel(sourceId, epgChannel);

			// process in 12 bytes chunks.
			for (int offset = 4;offset < this.ndxData.length;offset+=12) {
				try {
					Programme programme = new Programme();

					// 64-bit little-endian start time.
					programme.start = ((this.ndxData[offset] & 0xff) | ((this.ndxData[offset+1] & 0xffl) << 8) | ((this.ndxData[offset+2] & 0xffl) << 16) | ((this.ndxData[offset+3] & 0xffl) << 24) |
							((this.ndxData[offset+4] & 0xffl) << 32) | ((this.ndxData[offset+5] & 0xffl) << 40) | ((this.ndxData[offset+6] & 0xffl) << 48) | ((this.ndxData[offset+7] & 0xffl) << 56));
					// 100ns ticks since 1601 to milliseconds since 1970, then adjust by the timezone offset.
					programme.start = ((programme.start - 116444736000000000L) / 10000L - timezoneOffset);
					
					// The last record never gets a stop time, so it is not stored; firstStart and
					// lastStop therefore cover stored programmes only.
					if (this.programme != null) {
						// the previous programme ends where this one starts.
						this.programme.stop = programme.start;

						PlaylistUpdater.epgDb.insertProgramme(epgChannel.id, sourceId, this.programme);

						if (this.firstStart == -1 || this.firstStart > this.programme.start) {
							this.firstStart = this.programme.start;
						}

						if (this.lastStop == -1 || this.lastStop < this.programme.stop) {
							this.lastStop = this.programme.stop;
						}						
					}
					
					// the title is decoded as UTF-8 if its bytes are valid UTF-8, otherwise as CP1251.
					int textOffset = (this.ndxData[offset+8] & 0xff) | ((this.ndxData[offset+9] & 0xff) << 8);
					// A pdt entry is a 2 byte little-endian length followed by that many text
					// bytes; an offset past the buffer throws and ends the parse with 2.
					int textLength = (this.pdtData[textOffset] & 0xff) | ((this.pdtData[textOffset+1] & 0xff) << 8);
					programme.title = new String(this.pdtData, textOffset+2, textLength, JtvImporter.utf8CharCount(this.pdtData, textOffset+2, textLength) > 0 ? "UTF-8" : "CP1251");
					
					// this programme is stored once the next one gives its end time.
					this.programme = programme;
				}
				catch (Exception e) {
					this.clearData();
					return 2;
				}
			}
			
			this.clearData();
			return 0;
		}
		// either the pdt or ndx is missing.
		return 1;
	}
	
}
