/*
 * Builds up a seek offset from repeated forward and backward inputs, shows it as signed mm:ss
 * text, and later applies it to a PlaybackController. The step size grows with successive inputs
 * in the same direction, taken from STEP_SECONDS or, for held input, HOLD_STEP_SECONDS, and the
 * total is capped at plus or minus one hour. applyOffset either requeues the target track at a
 * shifted start offset or seeks by percentage of the duration.
 */
package com.belrivio.pp.osd;

import java.util.Locale;

import com.belrivio.pp.carousel.TextRenderer;
import com.belrivio.pp.custom.Track;
import com.belrivio.pp.player.PlaybackController;
import com.belrivio.pp.catchup.CatchupUrlBuilder;

public class TimeOffsetAdjuster extends TextRenderer {
	/**
	 * Both arrays have 15 entries indexed by sequenceCounter, and the hold entries are zero below
	 * index 6, which is why held input jumps there.
	 */
	public static final int[] STEP_SECONDS = {10, 10, 10, 30, 30, 30, 1 * 60, 1 * 60, 1 * 60, 5 * 60, 10 * 60, 10 * 60, 10 * 60, 10 * 60, 10 * 60};
	public static final int[] HOLD_STEP_SECONDS = {0, 0, 0, 0, 0, 0, 2 * 60, 3 * 60, 5 * 60, 10 * 60, 10 * 60, 10 * 60, 10 * 60, 10 * 60, 10 * 60};
	
	private Track target = null;
	
	private int sequenceCounter = -1;
	private int offset = 0;
	private int lastDirection = 0;
	public long lastChange = 0;


	private boolean changed = false;


	private void reset() {
		target = null;
		sequenceCounter = -1;
		offset = 0;
		lastDirection = 0;
		lastChange = 0;
	}


	public void adjust(Track forTrack, int direction, boolean hold) {
		if(direction != 1 && direction != 2) {
			return;
		}
		// A different track, or none while one was targeted, starts a fresh offset.
		if((forTrack != null && target != null && !target.isSameAs(forTrack)) || (forTrack == null && target != null)) {
			reset();
		}
		target = forTrack;
		// The counter advances on the first input and whenever the direction repeats, while a
		// reversal keeps the current step, e.g. four forward presses add 10+10+10+30 = 60 seconds.
		if(lastDirection == 0 || lastDirection == direction) { 
			sequenceCounter++; 
		}
		if(sequenceCounter > STEP_SECONDS.length - 1) {
			sequenceCounter = STEP_SECONDS.length -1;
		}
		if(hold && sequenceCounter < 6) {
			sequenceCounter = 6;
		}
		lastDirection = direction;
		// 1: forward, 2: backward
		switch(direction) {
		case 1:
			offset += hold ? HOLD_STEP_SECONDS[sequenceCounter] : STEP_SECONDS[sequenceCounter];
			break;
		case 2:
			offset -= hold ? HOLD_STEP_SECONDS[sequenceCounter] : STEP_SECONDS[sequenceCounter];
			break;
		}

		// For example, an offset of -75 is shown as "-01:15".
		if(offset > 60 * 60) { offset = 60 * 60; } else if(offset < -60 * 60) { offset = -60 * 60; }
		int minutes = Math.abs(offset) / 60;
		int seconds = Math.abs(offset) % 60;
		String text = String.format(Locale.US, "%02d:%02d", minutes, seconds);
		if(offset > 0) { text = "+" + text; } else if(offset < 0) { text = "-" + text; }
		setTextWithColor(text, -1);
		changed = true;
		lastChange = System.currentTimeMillis();
	}


	public boolean applyOffset(PlaybackController player) {
		if(offset == 0) { return false; }
		
		if(player == null || !player.isBackendActive()) { return false; }

		// Without a track set by adjust, the current item is targeted only if its startOffset is
		// non-zero.
		if(target == null) {
			Track current = player.getCurrentItem();
			if(current != null && current.startOffset != 0) {
				target = current; 
			}
		}

		if(target != null) {
			// The shift applies only to a single-chapter, running, matching item; otherwise the
			// offset is kept and false is returned.
			if(player.getChapterCount() == 1 && target.startOffset != 0 && target.isSameAs(player.getCurrentItem())) {
				long position = player.getPosition();
				if(player.isRunning()) {
					// restart the item at the shifted start offset
					if(!CatchupUrlBuilder.applyCatchup(target, 0, target.startOffset + position + (offset * 1000), target.endOffset)) {
						CatchupUrlBuilder.clearCatchup(target);
					}
					player.queueItem(target);
					offset = 0;
				}
			}
		} else {
			long duration = player.getDuration();
			if(duration != 0) {
				long position = player.getPosition();
				long setPosition = position + (offset * 1000);
				// For example, a position of 60000 with an offset of -30 and a duration of 600000
				// seeks to 5 percent.
				player.seekToPercent((float)((setPosition * 100.0) / duration), true);
				offset = 0;
				return true;
			}
		}
		return false;
	}


	/**
	 * Reports each adjust only once.
	 */
	public boolean consumeChange() {
		if(changed) {
			changed = false;
			return true;
		}
		return false;
	}
}
