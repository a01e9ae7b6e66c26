/*
 * Chooses a fullscreen strategy by platform level and holds the activity, view, flag bits and
 * visibility listener that both strategies share. create returns the system-UI-flag version on API
 * 11 and above and the window-flag version below that. Callers use applyWindowFlags for setup,
 * then enterFullscreen and exitFullscreen, and the subclasses report the resulting UI visibility
 * through listener.
 */
package com.belrivio.pp.util;

import android.app.Activity;
import android.os.Build;
import android.view.View;

public abstract class FullscreenController {
	public interface VisibilityListener {
		void onVisibilityChanged(boolean visible);
	}
	
	protected Activity activity;
	protected View view;
	protected int flags;
	
	private static VisibilityListener noopListener = new VisibilityListener() {
		@Override
		public void onVisibilityChanged(boolean visible) {}
	};
	protected VisibilityListener listener = noopListener;
	
	protected FullscreenController(Activity activity, View view, int flags) {
		super();
		this.activity = activity;
		this.view = view;
		this.flags = flags;
	}
	
	public static FullscreenController create(Activity activity, View view, int flags) {
		if(Build.VERSION.SDK_INT >= 11)
			return new HoneycombFullscreen(activity, view, flags);
		
		return new LegacyFullscreen(activity, view, flags);
	}
	
	public abstract void applyWindowFlags();
	public void setListener(VisibilityListener listener) {
		// A null argument falls back to the shared no-op listener, so subclasses can call listener
		// without a null check.
		this.listener = listener == null ? noopListener : listener;
	}
	public abstract void enterFullscreen();
	public abstract void exitFullscreen();
}
