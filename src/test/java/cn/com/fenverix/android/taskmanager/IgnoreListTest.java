/*
 * Checks that IgnoreList shows only the ignored packages that are still installed, and unignores
 * just the checked ones. The database helper's lock is held while the screen is built, which keeps
 * its worker thread from loading. As a result, the select-all box and the unignore button are
 * first pressed against an empty list.
 */
package cn.com.fenverix.android.taskmanager;

import static cn.com.fenverix.android.taskmanager.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.CheckBox;
import android.widget.ListView;

import cn.com.fenverix.android.api.DBTools;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IgnoreListTest {
	@Test
	public void listsInstalledIgnoredAppsAndUnignoresChecked() throws Exception {
		reset();
		install("com.example.notes", false, true);
		DBTools db = DBTools.getInstance(ctx());
		// com.example.gone is saved but not installed; by the time loading finishes it is gone
		// from both the list and the table.
		db.save(new ArrayList<String>(Arrays.asList("com.example.notes", "com.example.gone")));
		IgnoreList screen;
		synchronized (dbLock()) {
			screen = Robolectric.buildActivity(IgnoreList.class).setup().get();
			CheckBox all = (CheckBox) screen.findViewById(R.id.checkbox_all);
			all.setChecked(true);
			all.setChecked(false);
			screen.findViewById(R.id.unignore).performClick();
		}
		ListView list = (ListView) screen.findViewById(R.id.ignore_app_list);
		await(() -> list.getAdapter() != null);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(Arrays.asList("com.example.notes"), db.findAll());
		App notes = (App) list.getAdapter().getItem(0);
		assertFalse(notes.checked);

		screen.findViewById(R.id.unignore).performClick();
		// With nothing checked, unignore leaves the screen open.
		assertFalse(screen.isFinishing());
		((CheckBox) screen.findViewById(R.id.checkbox_all)).setChecked(true);
		assertTrue(notes.checked);
		list.measure(0, 0);
		list.layout(0, 0, 480, 800);
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertFalse(notes.checked);
		list.performItemClick(list.getChildAt(0), 0, 0);

		screen.findViewById(R.id.unignore).performClick();
		// Unignoring the one checked app closes the screen with RESULT_OK and empties the table.
		assertTrue(screen.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
		assertEquals(0, db.findAll().size());
	}
}
