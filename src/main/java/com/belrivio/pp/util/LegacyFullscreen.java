/*
 * Provides fullscreen using only window flags, for platforms without system-UI flags. Bit value 1
 * of flags turns off the full-screen layout. Bit value 2 toggles the window's fullscreen flag, and
 * both enterFullscreen and exitFullscreen always notify the listener.
 */
package com.belrivio.pp.util;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

public class LegacyFullscreen extends FullscreenController {
	private boolean fullscreen = true;
	
	protected LegacyFullscreen(Activity activity, View view, int flags) {
		super(activity, view, flags);
	}

	@Override
	public void applyWindowFlags() {
		// When bit value 1 is clear, the window lays out over the whole screen, including beyond
		// the screen decorations.
		if((flags & 1) == 0)
			activity.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
				WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
	}

	@Override
	public void enterFullscreen() {
		if((flags & 2) != 0)
			activity.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// The listener is told the UI is hidden even when bit value 2 is clear and no window flag
		// changed.
		listener.onVisibilityChanged(false);
		fullscreen = false;
	}

	@Override
	public void exitFullscreen() {
		if((flags & 2) != 0)
			activity.getWindow().setFlags(
					0, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		listener.onVisibilityChanged(true);
		fullscreen = true;
	}

}
