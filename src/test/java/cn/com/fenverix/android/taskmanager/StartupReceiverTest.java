/*
 * Checks that a boot broadcast makes the app post a notice whose tap opens Main, and that turning
 * the auto_start preference off suppresses it.
 */
package cn.com.fenverix.android.taskmanager;

import static cn.com.fenverix.android.taskmanager.Device.ctx;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartupReceiverTest {
	@Test
	public void bootPostsNoticeThatOpensMainUnlessAutoStartIsOff() {
		NotificationManager nm = (NotificationManager) ctx().getSystemService(Context.NOTIFICATION_SERVICE);
		ctx().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper delivers the broadcast before the notification is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The notice is looked up by the id the receiver posts it under.
		Notification notice = shadowOf(nm).getNotification(9048483);
		assertEquals("点击以释放内存", shadowOf(notice).getContentText());
		assertEquals(Main.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());

		// Clearing the first notice means the second check sees only what the next boot posts.
		nm.cancelAll();
		PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putBoolean("auto_start", false).commit();
		ctx().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}
}
