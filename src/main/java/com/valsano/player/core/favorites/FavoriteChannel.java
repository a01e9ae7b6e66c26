package com.valsano.player.core.favorites;

/**
 * A favourite channel: its name and the name of the playlist it belongs to (null when the
 * favourite applies to the channel in every playlist).
 */
public class FavoriteChannel {

    public String channelName;
    /**
     * The constructor leaves this null, so the favourite then applies in every playlist.
     */
    public String playlistName;

    public FavoriteChannel(String channelName) {
        this.channelName = channelName;
    }
}
