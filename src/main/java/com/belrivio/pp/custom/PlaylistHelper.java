package com.belrivio.pp.custom;

/**
 * Prepares the custom package before a playlist load: the per-channel and per-group settings
 * (channelsCustoms.xml) are read here, since ChannelCustoms.updateChannels applies them to every
 * loaded list and nothing else loads them.
 */
public class PlaylistHelper {

    /**
     * Must run before the first playlist loads, or no list gets the customs.
     */
    public static void init() {
        ChannelCustoms.load();
    }
}
