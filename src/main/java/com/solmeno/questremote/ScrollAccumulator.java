/*
 * Turns scroll deltas into whole clicks at three per unit, carrying fractions forward.
 */
package com.solmeno.questremote;

final class ScrollAccumulator {
	private double remaining;

	int move(float deltaY) {
		remaining += deltaY * 3d;
		// Truncation goes toward zero: a deltaY of 0.5 yields 1 click and keeps 0.5 for next time.
		int wholeClicks = (int) remaining;
		remaining -= wholeClicks;
		return wholeClicks;
	}

	void reset() {
		remaining = 0d;
	}
}
