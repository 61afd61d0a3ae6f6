package cn.com.fenverix.android.taskmanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.widget.ListView;

import cn.com.fenverix.android.api.DBTools;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: makes other apps installed and running the way Android would show them to the app,
 * and waits for the app's worker threads.
 */
public final class Device {
	/**
	 * Mirrors the processes handed to the ActivityManager shadow. run appends to it and reset
	 * empties it.
	 */
	private static final List<RunningAppProcessInfo> running = new ArrayList<RunningAppProcessInfo>();

	public static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/** A new device: only this app runs, and the process-wide database helper is dropped. */
	public static void reset() throws Exception {
		// DBTools keeps its helper in a static field that outlives the test. Closing and nulling
		// it makes the next getInstance open a new one.
		Field instance = DBTools.class.getDeclaredField("instance");
		instance.setAccessible(true);
		if (instance.get(null) != null) {
			((DBTools) instance.get(null)).close();
		}
		instance.set(null, null);
		running.clear();
		// This app's own process is always first, with pid 100.
		run(ctx().getPackageName());
	}

	static void install(String pkg, boolean system, boolean launchable) {
		ApplicationInfo app = new ApplicationInfo();
		app.packageName = pkg;
		app.processName = pkg;
		// The label is the last name segment, so "com.example.notes" gives "notes".
		app.nonLocalizedLabel = pkg.substring(pkg.lastIndexOf('.') + 1);
		app.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = app;
		shadowOf(ctx().getPackageManager()).installPackage(info);
		// Only launchable packages answer the launcher intent, with an activity named pkg +
		// ".Home". Other packages have nothing to start.
		if (launchable) {
			ResolveInfo launcher = new ResolveInfo();
			launcher.activityInfo = new ActivityInfo();
			launcher.activityInfo.packageName = pkg;
			launcher.activityInfo.name = pkg + ".Home";
			launcher.activityInfo.applicationInfo = app;
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
			shadowOf(ctx().getPackageManager()).addResolveInfoForIntent(main, launcher);
		}
	}

	static void run(String pkg) {
		// Pids count up from 100 in run order. The shadow gets a copy, so it sees only processes
		// run up to this call.
		running.add(new RunningAppProcessInfo(pkg, 100 + running.size(), new String[] { pkg }));
		ActivityManager am = (ActivityManager) ctx().getSystemService(Context.ACTIVITY_SERVICE);
		shadowOf(am).setProcesses(new ArrayList<RunningAppProcessInfo>(running));
	}

	/** The database helper's lock: while a test holds it, the app's worker threads wait at their first query. */
	static Object dbLock() throws Exception {
		Field helper = DBTools.class.getDeclaredField("helper");
		helper.setAccessible(true);
		return helper.get(DBTools.getInstance(ctx()));
	}

	/** Runs the main looper until done holds, as the app's worker threads post their results. */
	public static void await(BooleanSupplier done) throws InterruptedException {
		// Polls for up to 500 × 10 ms, about 5 s, idling the main looper on each turn.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Runs posts delayed by up to 2 s more, then fails the test if done still does not hold.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertTrue(done.getAsBoolean());
	}

	/** Starts Main as the launcher does and waits for its list of running apps. */
	static Main startMain() throws InterruptedException {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		ListView list = (ListView) main.findViewById(R.id.app_list);
		// Main sets its adapter only once its worker thread has posted the running apps.
		await(() -> list.getAdapter() != null);
		return main;
	}

	/** The package names Main lists, in order, with "+" for a checked row. */
	static List<String> rows(Main main) {
		ListView list = (ListView) main.findViewById(R.id.app_list);
		List<String> ret = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			App app = (App) list.getAdapter().getItem(i);
			ret.add((app.checked ? "+" : "") + app.packageName);
		}
		return ret;
	}
}
