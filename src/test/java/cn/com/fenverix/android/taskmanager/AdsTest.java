/*
 * Exercises Main's points-based ad controls: removing the banner for good through the menu, hiding
 * it once through YouMiUtils, and viewing or earning points. Each test starts from a reset device
 * with a zero balance. It drives the app's AlertDialogs through Robolectric shadows and reads the
 * outcome from the points balance, the banner's visibility, the latest toast and the no_ad
 * preference.
 */
package cn.com.fenverix.android.taskmanager;

import static cn.com.fenverix.android.taskmanager.Device.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import cn.com.fenverix.android.api.YouMiUtils;

import net.youmi.android.appoffers.YoumiOffersManager;
import net.youmi.android.appoffers.YoumiPointsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	@Before
	public void device() throws Exception {
		reset();
		// Points are held in a static field, so they carry over between tests unless zeroed here.
		YoumiPointsManager.setPoints(ctx(), 0);
	}

	/** Presses the latest dialog's positive button and returns what its message said. */
	private static String confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs whatever the click posted before the message is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(dialog).getMessage().toString();
	}

	private static void pick(int item) {
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	@Test
	public void removeAdSpendsPointsOnlyAfterConfirmingAndForGood() throws Exception {
		Main main = startMain();
		View ad = main.findViewById(R.id.ad_holder);
		shadowOf(main).clickMenuItem(R.id.menu_remove_ad);
		// With a zero balance, the confirm message asks for more points, and confirming opens the
		// offers wall instead of spending anything.
		assertTrue(confirm().endsWith("请获取更多积分"));
		assertEquals(YoumiOffersManager.OFFERS_WALL, ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, ad.getVisibility());

		YoumiPointsManager.setPoints(main, 500);
		shadowOf(main).clickMenuItem(R.id.menu_remove_ad);
		assertEquals(500, YoumiPointsManager.queryPoints(main));
		assertTrue(confirm().endsWith("确定吗？"));
		// Confirming spends 488 points, taking 500 down to 12, and hides the banner.
		assertEquals(12, YoumiPointsManager.queryPoints(main));
		assertEquals(View.GONE, ad.getVisibility());
		shadowOf(main).clickMenuItem(R.id.menu_remove_ad);
		assertEquals("您的广告已经去除了，无需消费积分", ShadowToast.getTextOfLatestToast());
		assertEquals(12, YoumiPointsManager.queryPoints(main));

		assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("no_ad", false));
		// The no_ad flag persists, so a freshly started Main also hides the banner.
		assertEquals(View.GONE, startMain().findViewById(R.id.ad_holder).getVisibility());
	}

	@Test
	public void hideAdOnceGrantsNothingWhenTheSpendFails() throws Exception {
		Main main = startMain();
		View ad = main.findViewById(R.id.ad_holder);
		YoumiPointsManager.setPoints(main, 2);
		YouMiUtils.consumeScoreToHideAd(main);
		pick(0);
		// Lowering the balance to 1 between picking and confirming makes the spend fail, so the
		// banner stays visible.
		YoumiPointsManager.setPoints(main, 1);
		confirm();
		assertEquals("消费失败，估计网络不给力，请重试", ShadowToast.getTextOfLatestToast());
		assertEquals(View.VISIBLE, ad.getVisibility());

		YoumiPointsManager.setPoints(main, 2);
		YouMiUtils.consumeScoreToHideAd(main);
		pick(0);
		confirm();
		assertEquals(View.GONE, ad.getVisibility());
		// Hiding once costs two points (2 down to 0), but unlike removal it writes no no_ad flag.
		assertEquals(0, YoumiPointsManager.queryPoints(main));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(main).getBoolean("no_ad", false));
		YouMiUtils.consumeScoreToHideAd(main);
		pick(1);
		assertEquals("您的广告已经隐藏了，无需消费积分", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void viewScoreShowsBalanceAndGetScoreOpensOffersWall() throws Exception {
		Main main = startMain();
		YoumiPointsManager.setPoints(main, 5);
		YouMiUtils.viewScore(main);
		assertEquals("您的积分是：5", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		YouMiUtils.getScore(main);
		assertEquals(YoumiOffersManager.OFFERS_WALL, ShadowToast.getTextOfLatestToast());
	}
}
