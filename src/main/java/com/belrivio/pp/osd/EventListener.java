/*
 * A single-method callback that hands one Programme to whoever implements onEvent.
 */
package com.belrivio.pp.osd;

import com.belrivio.pp.cache.Programme;

public interface EventListener {

    void onEvent(Programme programme);
}
