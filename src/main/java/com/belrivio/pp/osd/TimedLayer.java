/*
 * Base for overlay layers that hold a value and a flag with a lifetime; subclasses implement draw.
 */
package com.belrivio.pp.osd;

import android.graphics.Canvas;

public abstract class TimedLayer {

	protected int lifetimeMillis = -1;
	protected float value = 0;
	protected boolean flag = false;
	protected long startMillis = 0;


	public TimedLayer(float value, boolean flag) {
		this.value = value;
		this.flag = flag;
	}


	public void setValue(float value, int lifetimeMillis) {
		this.value = value;
		this.lifetimeMillis = lifetimeMillis;
		this.flag = false;
		this.startMillis = System.currentTimeMillis();
	}


	public void setLifetimeMillis(int lifetimeMillis) {
		this.lifetimeMillis = lifetimeMillis;
	}


	public abstract void draw(Canvas canvas);


	public void setFlagAndLifetime(boolean value, int duration) {
		this.flag = value;
		this.lifetimeMillis = duration;
		this.startMillis = System.currentTimeMillis();
	}

	
	public boolean isAlive() {
		long now = System.currentTimeMillis();
		// A lifetime of -1, the initial value, is never alive, 0 is alive indefinitely, and a
		// positive value counts from the last setValue or setFlagAndLifetime call, since
		// setLifetimeMillis does not reset startMillis.
		return (lifetimeMillis != -1) && (lifetimeMillis == 0 || (now - startMillis) < lifetimeMillis);
	}
}
