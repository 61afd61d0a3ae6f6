/*
 * Runs the Promote screen against a loopback HTTP server. Each test sets the server's reply
 * through body, and the server's address reaches the app through the promote.url system property.
 * Before each test, PromoteUtils' static cached list is cleared so the screen fetches again. One
 * test shows that an entry titled with this app's name is left out and that a row's details button
 * opens its URL. The other shows that no reply, or an entry missing its content, finishes the
 * screen with a toast.
 */
package cn.com.fenverix.promote;

import static cn.com.fenverix.android.taskmanager.Device.await;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fenverix.android.taskmanager.R;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PromoteTest {
	private static HttpServer server;
	/** What the loopback server answers; null: it drops the connection without an answer. */
	private static volatile String body;

	@BeforeClass
	public static void serve() throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the URL is built.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/promote.txt", exchange -> {
			if (body != null) {
				byte[] bytes = body.getBytes("UTF-8");
				exchange.sendResponseHeaders(200, bytes.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(bytes);
				}
			}
			// When body is null, the exchange is closed without sending headers, which ends the
			// connection with no answer.
			exchange.close();
		});
		server.start();
		System.setProperty("promote.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/promote.txt");
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	@Before
	public void noCachedList() throws Exception {
		Field cache = PromoteUtils.class.getDeclaredField("promoteList");
		cache.setAccessible(true);
		// The list is static, so without this an earlier test's fetch would be shown again.
		cache.set(null, null);
	}

	@Test
	public void showsFetchedItemsButThisAppAndOpensAnItemsUrl() throws Exception {
		body = "[{\"title\":\"任务管理器\",\"content\":\"me\",\"url\":\"http://a/\"},"
				+ "{\"title\":\"Notes\",\"content\":\"Take notes\",\"url\":\"http://notes/\"}]";
		Promote promote = Robolectric.buildActivity(Promote.class).setup().get();
		ListView list = (ListView) promote.findViewById(R.id.promote_list);
		await(() -> list.getAdapter().getCount() > 0);
		// Two entries come back but only Notes is listed, because the first carries the title the
		// screen filters out.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Notes", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("Take notes", ((TextView) row.findViewById(R.id.content)).getText().toString());
		row.findViewById(R.id.details).performClick();
		Intent open = shadowOf(promote).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("http://notes/", open.getDataString());
	}

	@Test
	public void closesWithToastWithoutAnswerOrWithAnIncompleteItem() throws Exception {
		for (String answer : new String[] { null, "[{\"title\":\"Notes\",\"url\":\"http://notes/\"}]" }) {
			body = answer;
			ShadowToast.reset();
			Promote promote = Robolectric.buildActivity(Promote.class).setup().get();
			await(() -> promote.isFinishing() && "网络貌似未连接".equals(ShadowToast.getTextOfLatestToast()));
		}
	}
}
