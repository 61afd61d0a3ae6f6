/*
 * Stand-in for the YouMi points account (an ad service, not rebuilt here). The balance starts at 0
 * and nothing in the app earns points: only a test's own call to setPoints sets them.
 */
package net.youmi.android.appoffers;

import android.content.Context;

public class YoumiPointsManager {
	private static int points = 0;

	public static synchronized int queryPoints(Context ctx) {
		return points;
	}

	/** Deducts amount and returns true only when the balance covers it. */
	public static synchronized boolean spendPoints(Context ctx, int amount) {
		if (amount < 0 || amount > points) {
			return false;
		}
		points -= amount;
		return true;
	}

	/** For tests only: sets the balance. */
	public static synchronized void setPoints(Context ctx, int amount) {
		points = amount;
	}
}
