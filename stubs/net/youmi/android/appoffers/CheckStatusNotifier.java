/*
 * Stand-in for the YouMi offers SDK's status callback (an ad service, not rebuilt here).
 */
package net.youmi.android.appoffers;

import android.content.Context;

public interface CheckStatusNotifier {
	void onCheckStatusConnectionFailed(Context context);

	void onCheckStatusResponse(Context context, boolean isAppInvalid, boolean isTestMode, boolean isDeviceInvalid);
}
