/*
 * Stand-in for the YouMi offers wall (an ad service, not rebuilt here): it reaches no server, so
 * the wall is a toast saying it was asked for, and a status check always fails to connect.
 */
package net.youmi.android.appoffers;

import android.app.Activity;
import android.widget.Toast;

public class YoumiOffersManager {
	public static final String OFFERS_WALL = "YouMi 积分墙 (stand-in)";

	public static void init(Activity activity, String appId, String secret) {
	}

	public static void showOffers(Activity activity, int type) {
		Toast.makeText(activity, OFFERS_WALL, Toast.LENGTH_SHORT).show();
	}

	public static void checkStatus(Activity activity, CheckStatusNotifier notifier) {
		notifier.onCheckStatusConnectionFailed(activity);
	}
}
