/*
 * When the auto_start preference is on (default true), posts a notification whose tap opens Main.
 */
package cn.com.fenverix.android.taskmanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

public class StartupReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Same key and default as Main's settings dialog, so a setting never touched counts as on.
		boolean autoStart = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("auto_start", true);
		if(autoStart) {
			//auto start
			//show notification
			String appName = context.getResources().getString(R.string.app_name);
			Notification notification = new Notification(R.drawable.icon, appName, System.currentTimeMillis());
			PendingIntent pendingIntent = PendingIntent.getActivity(
				context, 0, new Intent(context, Main.class), 0);
			String message = "点击以释放内存";
			notification.setLatestEventInfo(context, appName, message, pendingIntent);
			// Assignment replaces any other flags, and FLAG_AUTO_CANCEL removes the notification
			// once tapped.
			notification.flags = Notification.FLAG_AUTO_CANCEL;
			NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			// Differs from Main's notification id, so both can show at once and cancelling one
			// leaves the other.
			int id = 9048483;
			manager.notify(id, notification);
		}
	}

}
