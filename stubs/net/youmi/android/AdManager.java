/*
 * Stand-in for the YouMi ad SDK (an ad service, not rebuilt here): only the member this app
 * calls. It talks to no server, so there is nothing to set up.
 */
package net.youmi.android;

import android.content.Context;

public class AdManager {
	public static void init(Context ctx, String appId, String secret, int refreshSeconds, boolean testMode) {
	}
}
