/*
 * Callback for player events: an integer event type plus an optional payload.
 */
package com.belrivio.pp.player;

public interface PlayerEventListener {
    public void onPlayerEvent(int type, Object extra);
}
