/*
 * Hides system UI with View system-UI-visibility flags built from the controller's flag bits, and
 * tracks the resulting state through a system-UI visibility callback. The callback reports
 * visibility to the listener and, below Jelly Bean, also hides or shows the action bar and the
 * window's fullscreen flag by hand.
 */
package com.belrivio.pp.util;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.WindowManager;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HoneycombFullscreen extends LegacyFullscreen {
	private boolean uiVisible = true;
	/**
	 * Any bit of visibilityMask in the new visibility counts as hidden. Any other state counts as
	 * shown, and showFlags are applied again so the layout flags stay in force.
	 */
	private View.OnSystemUiVisibilityChangeListener uiListener = new View.OnSystemUiVisibilityChangeListener() {	
		@Override
		public void onSystemUiVisibilityChange(int visibility) {
			if ((visibility & visibilityMask) != 0) {
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					ActionBar bar = activity.getActionBar();
					if(bar != null)
						bar.hide();
					activity.getWindow().setFlags(
							(WindowManager.LayoutParams.FLAG_FULLSCREEN), 
							(WindowManager.LayoutParams.FLAG_FULLSCREEN));
				}
				listener.onVisibilityChanged(false);
				uiVisible = false;
			} else {
				view.setSystemUiVisibility(showFlags);
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					ActionBar bar = activity.getActionBar();
					if(bar != null)
						bar.show();
					activity.getWindow().setFlags(
							0, 
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
				listener.onVisibilityChanged(true);
				uiVisible = true;
			}
		}
		
	};
	/**
	 * Both flag sets start from low profile. The constructor adds more bits depending on
	 * this.flags.
	 */
	private int showFlags = 0, hideFlags = View.SYSTEM_UI_FLAG_LOW_PROFILE, visibilityMask = View.SYSTEM_UI_FLAG_LOW_PROFILE;
	
	protected HoneycombFullscreen(Activity activity, View view, int flags) {
		super(activity, view, flags);
		
		// Bit value 2 hides the status bar and lets content lay out behind it.
		if((this.flags & 2) != 0) {
			showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
			hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
		}
			
		// The mask 6 tests bit values 2 and 4, so flags of 2 also enable the navigation bar flags
		// here. Immersive sticky is added only on API 19 and above.
		if((this.flags & 6) != 0) {
			showFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			hideFlags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
			if(Build.VERSION.SDK_INT >= 19)
				hideFlags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
			visibilityMask |= View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		}
	}
	
	@Override
	public void applyWindowFlags() {
		// This only installs the callback and does not call the superclass version, so the window
		// layout flags it sets are not applied here.
		view.setOnSystemUiVisibilityChangeListener(uiListener);
	}

	@Override
	public void enterFullscreen() {
		view.setSystemUiVisibility(hideFlags);
	}

	@Override
	public void exitFullscreen() {
		view.setSystemUiVisibility(showFlags);
	}
}
