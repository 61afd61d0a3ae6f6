package cn.com.fenverix.android.taskmanager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command, not a test: starts the app as Android's launcher would, from the
 * manifest's launcher entry, and prints what its first screen shows; promote() does the same for
 * the promotion list.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void launch() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		// Resolved from the manifest's launcher entry. It is null when there is none, which makes
		// the next line throw a NullPointerException.
		Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
		// The class comes from the intent, so the run follows the manifest instead of naming Main.
		Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
		Activity main = Robolectric.buildActivity(type, intent).setup().get();
		ListView list = (ListView) main.findViewById(R.id.app_list);
		// Waits as the tests do, and fails after about 7 s if the list never loads.
		Device.await(() -> list.getAdapter() != null);
		System.out.println("== " + main.getTitle() + " (" + type.getName() + ")");
		System.out.println(((TextView) main.findViewById(R.id.memory_usage_text_view)).getText());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			App app = (App) list.getAdapter().getItem(i);
			System.out.println((app.checked ? "[x] " : "[ ] ") + app.name + " (" + app.packageName + ")");
		}
		View ad = main.findViewById(R.id.ad_holder);
		// "shown" needs the holder to be visible and to hold a view. A visible empty holder counts
		// as hidden.
		System.out.println("banner: " + (ad.getVisibility() == View.VISIBLE && ((android.view.ViewGroup) ad).getChildCount() > 0 ? "shown" : "hidden"));
	}

	/** Starts the promotion list against the server that -Dpromote.url names and prints it. */
	@Test
	public void promote() throws Exception {
		Activity promote = Robolectric.buildActivity(cn.com.fenverix.promote.Promote.class).setup().get();
		ListView list = (ListView) promote.findViewById(R.id.promote_list);
		// A failed fetch finishes the screen with a toast instead of filling the list, so either
		// outcome ends the wait.
		Device.await(() -> list.getAdapter().getCount() > 0 || promote.isFinishing());
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			String[] item = (String[]) list.getAdapter().getItem(i);
			// Items are title, content and url.
			System.out.println(item[0] + ": " + item[1] + " <" + item[2] + ">");
		}
		if (promote.isFinishing()) {
			System.out.println("closed: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		}
	}
}
