/*
 * Checks two API helpers on a Robolectric device: DBTools keeps each saved name once and reports
 * how many it removed, and MemoryInfo takes its figures from /proc/meminfo.
 */
package cn.com.fenverix.android.api;

import static cn.com.fenverix.android.taskmanager.Device.*;
import static org.junit.Assert.*;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
	@Test
	public void dbToolsStoresEachNameOnceAndRemovesOnlyNamedOnes() throws Exception {
		reset();
		DBTools db = DBTools.getInstance(ctx());
		// The duplicate "a.b" in this batch and its repeat in the next batch still leave one row
		// each, in first-save order.
		db.save(new ArrayList<String>(Arrays.asList("a.b", "c.d", "a.b")));
		db.save(new ArrayList<String>(Arrays.asList("a.b")));
		assertEquals(Arrays.asList("a.b", "c.d"), db.findAll());
		assertEquals(0, db.remove(new ArrayList<String>()));
		// Only "c.d" is stored, so removing it together with the unknown "x.y" counts 1.
		assertEquals(1, db.remove(new ArrayList<String>(Arrays.asList("c.d", "x.y"))));
		assertEquals(Arrays.asList("a.b"), db.findAll());
	}

	@Test
	public void memoryInfoReadsTotalAndSplitsItIntoUsedAndAvailable() throws Exception {
		MemoryInfo info = MemoryInfo.readMemoryInfo();
		// The second field of the first meminfo line is the total in kB; for example, 2048000 kB /
		// 1024 gives 2000 MB.
		String total = Files.readAllLines(Paths.get("/proc/meminfo")).get(0).split("[ ]+")[1];
		assertEquals(Integer.parseInt(total) / 1024f, info.totalMB, 0.001f);
		assertTrue(info.availableMB > 0 && info.usedMB > 0);
		assertEquals(info.totalMB, info.usedMB + info.availableMB, 0.01f);
		assertEquals(1f, info.usedRate + info.freeRate, 0.0001f);
	}
}
