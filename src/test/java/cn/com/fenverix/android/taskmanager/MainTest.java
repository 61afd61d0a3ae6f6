/*
 * Drives Main on a device with four other apps installed and running: an ordinary launchable app,
 * an ordinary app with no launcher entry, and two system apps, one of them launchable. It covers
 * the first listing, killing checked apps, toggling rows and select-all, the long-press options,
 * and the menu's ignore list, settings and services entries. Results are read through rows, the
 * shadow ActivityManager's last background package, started intents and toasts.
 */
package cn.com.fenverix.android.taskmanager;

import static cn.com.fenverix.android.taskmanager.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.fenverix.android.api.DBTools;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	private static final String ME = "cn.com.fenverix.android.taskmanager";

	@Before
	public void device() throws Exception {
		reset();
		install("com.example.notes", false, true);
		run("com.example.notes");
		install("com.example.daemon", false, false);
		run("com.example.daemon");
		install("com.android.phone", true, false);
		run("com.android.phone");
		install("com.android.deskclock", true, true);
		run("com.android.deskclock");
	}

	private static ListView list(Main main) {
		return (ListView) main.findViewById(R.id.app_list);
	}

	private static void longPress(Main main, int position, int option) {
		// Calls the list's long-click listener directly, then picks an option by index from the
		// dialog it opens.
		list(main).getOnItemLongClickListener().onItemLongClick(list(main), null, position, position);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
	}

	@Test
	public void startListsRunningAppsWithMemoryAndBanner() throws Exception {
		Main main = startMain();
		// Ordinary apps start checked and this app starts unchecked. Both system apps are left
		// out, and the launchable one, com.android.deskclock, is written to the ignore table.
		assertEquals(Arrays.asList("+com.example.notes", "+com.example.daemon", ME), rows(main));
		assertEquals(Arrays.asList("com.android.deskclock"), DBTools.getInstance(main).findAll());
		String memory = ((TextView) main.findViewById(R.id.memory_usage_text_view)).getText().toString();
		// The text gives used memory as a percentage, then available megabytes with an optional
		// decimal part.
		assertTrue(memory, memory.matches("已用: \\d+%    可用: \\d+(\\.\\d+)?MB"));
		assertTrue(((ProgressBar) main.findViewById(R.id.memory_usage_bar)).getProgress() > 0);
		assertTrue(main.findViewById(R.id.kill).isEnabled());
		View ad = main.findViewById(R.id.ad_holder);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertTrue(((android.view.ViewGroup) ad).getChildAt(0) instanceof net.youmi.android.AdView);
	}

	@Test
	public void killKillsCheckedAppsAndClosesWhenAsked() throws Exception {
		Main main = startMain();
		ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
		((App) list(main).getAdapter().getItem(0)).checked = false;
		main.findViewById(R.id.kill).performClick();
		assertEquals("com.example.daemon", shadowOf(am).getBackgroundPackage());
		assertEquals(Arrays.asList("com.example.notes", ME), rows(main));
		assertFalse(main.isFinishing());

		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("auto_close", true).commit();
		main.findViewById(R.id.kill).performClick();
		// With auto_close on, the kill button also finishes Main.
		assertTrue(main.isFinishing());

		Main again = startMain();
		((CheckBox) again.findViewById(R.id.checkbox_all)).setChecked(false);
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("auto_close", false).commit();
		((App) list(again).getAdapter().getItem(2)).checked = true;
		again.findViewById(R.id.kill).performClick();
		// With every box cleared and only this app's own row checked, the kill targets this
		// package and finishes Main even with auto_close off.
		assertEquals(ME, shadowOf(am).getBackgroundPackage());
		assertTrue(again.isFinishing());
	}

	@Test
	public void rowTapAndSelectAllToggleBoxes() throws Exception {
		Main main = startMain();
		ListView list = list(main);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		// performItemClick needs laid-out children, hence the measure and layout first; tapping
		// row 0 toggles its box.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertEquals(Arrays.asList("com.example.notes", "+com.example.daemon", ME), rows(main));
		((CheckBox) main.findViewById(R.id.checkbox_all)).setChecked(false);
		assertEquals(Arrays.asList("com.example.notes", "com.example.daemon", ME), rows(main));
		// Clicking the toolbar checks every row, including this app's own.
		main.findViewById(R.id.toolbar).performClick();
		assertEquals(Arrays.asList("+com.example.notes", "+com.example.daemon", "+" + ME), rows(main));
	}

	@Test
	public void longPressOptions() throws Exception {
		Main main = startMain();
		longPress(main, 1, 1);
		// Option 1 on daemon, which has no launcher activity, shows the error toast; the same
		// option on notes opens com.example.notes.Home.
		assertEquals("唉，出错啦!", ShadowToast.getTextOfLatestToast());
		longPress(main, 0, 1);
		Intent launch = shadowOf(main).getNextStartedActivity();
		assertEquals("com.example.notes.Home", launch.getComponent().getClassName());

		longPress(main, 0, 2);
		Intent details = shadowOf(main).getNextStartedActivity();
		assertEquals("com.example.notes", details.getStringExtra("pkg"));
		shadowOf(main).receiveResult(details, Activity.RESULT_CANCELED, null);
		// A cancelled details screen leaves all three rows in place.
		assertEquals(3, rows(main).size());
		longPress(main, 0, 4);
		Intent uninstall = shadowOf(main).getNextStartedActivity();
		assertEquals("package:com.example.notes", uninstall.getDataString());
		shadowOf(main.getPackageManager()).removePackage("com.example.notes");
		// After the package is removed, the OK result makes Main drop it from the list.
		shadowOf(main).receiveResult(uninstall, Activity.RESULT_OK, null);
		assertEquals(Arrays.asList("+com.example.daemon", ME), rows(main));

		longPress(main, 0, 3);
		ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
		// Option 3 kills the row's app; option 0 then adds this app to the ignore table, which
		// empties the list.
		assertEquals("com.example.daemon", shadowOf(am).getBackgroundPackage());
		assertEquals(Arrays.asList(ME), rows(main));
		longPress(main, 0, 0);
		assertTrue(DBTools.getInstance(main).findAll().contains(ME));
		assertEquals(0, rows(main).size());
	}

	@Test
	public void menuIgnoreListSettingsAndServices() throws Exception {
		Main main = startMain();
		Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.menu_running_services));
		shadowOf(main).clickMenuItem(R.id.menu_running_services);
		assertEquals("com.android.settings.RunningServices", shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		DBTools.getInstance(main).remove(DBTools.getInstance(main).findAll());
		shadowOf(main).clickMenuItem(R.id.menu_ignored_list);
		// With an empty ignore table, the menu shows a toast and starts no screen.
		assertEquals("未指定任何例外的运用软件", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		longPress(main, 0, 0);
		shadowOf(main).clickMenuItem(R.id.menu_ignored_list);
		Intent ignore = shadowOf(main).getNextStartedActivity();
		assertEquals(IgnoreList.class.getName(), ignore.getComponent().getClassName());
		DBTools.getInstance(main).remove(new java.util.ArrayList<String>(Arrays.asList("com.example.notes")));
		// Holding the helper's lock stalls the reload that the OK result starts, so the long-press
		// kill runs against the old rows with daemon first. Notes, now removed from the table,
		// reappears checked once the lock is released.
		synchronized (dbLock()) {
			shadowOf(main).receiveResult(ignore, Activity.RESULT_OK, null);
			Thread.sleep(100);
			longPress(main, 0, 3);
		}
		ActivityManager am = (ActivityManager) main.getSystemService(Context.ACTIVITY_SERVICE);
		assertEquals("com.example.daemon", shadowOf(am).getBackgroundPackage());
		await(() -> rows(main).contains("+com.example.notes"));

		shadowOf(main).clickMenuItem(R.id.menu_setting);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
		NotificationManager nm = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
		// Clicking each of the three settings items turns auto_start off and turns auto_close and
		// show_notification_bar on.
		for (int i = 0; i < 3; i++) {
			shadowOf(settings).clickOnItem(i);
		}
		android.content.SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		assertFalse(prefs.getBoolean("auto_start", true));
		assertTrue(prefs.getBoolean("auto_close", false));
		assertTrue(prefs.getBoolean("show_notification_bar", false));
		// Turning show_notification_bar on posts one notification; clicking the item again clears
		// it.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		shadowOf(settings).clickOnItem(2);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}
}
