/*
 * Tests of NotificationView. The list shows whatever was handed to
 * CubesNotificationsService.SetPendingNotifications, a tapped row opens that notification's URL,
 * and the menu offers the settings screen and the about toast. With nothing pending, the empty
 * view's button opens the unread notifications page. The class does not extend CubesStandIn, so no
 * server runs; the saved login is enough because building these URLs reads only the settings.
 */
package at.ralravex.mobilecubesandroidclient;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NotificationViewTest {

	@Before
	public void setUp() {
		// nothing is fetched here: the stand-in need not run
		CubesStandIn.login("bernd", "bernd123");
	}

	@Test
	public void listsPendingNotificationsAndOffersSettingsAndAbout() {
		NotificationInfo pending = new NotificationInfo();
		pending.putID(5);
		pending.putLabel("Besprechung");
		CubesNotificationsService.SetPendingNotifications(new NotificationInfo[] { pending });

		NotificationView view = Robolectric.buildActivity(NotificationView.class).setup().get();

		assertEquals(MainActivityTest.labels(view).toString(), "[Besprechung]");
		shadowOf(view.getListView()).performItemClick(0);
		// The URL is built from the saved settings and the pending notification's ID 5, in the
		// same order BuildUrl uses.
		assertEquals(Uri.parse(CubesStandIn.url() + "/shownotification?user=bernd&password=bernd123&id=5"), shadowOf(view).getNextStartedActivity().getData());
		shadowOf(view).clickMenuItem(R.id.action_settings);
		assertEquals(SyncConfigActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
		shadowOf(view).clickMenuItem(R.id.action_about);
		assertEquals("SOL-IT - MobileCubesAndroid Client - Version 1.0 (Build: 1)", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void emptyListsButtonOpensTheUnreadNotifications() {
		// With null pending notifications the list stays empty, so its empty view is shown and can
		// be clicked.
		CubesNotificationsService.SetPendingNotifications(null);
		NotificationView view = Robolectric.buildActivity(NotificationView.class).setup().get();

		view.getListView().getEmptyView().performClick();

		Intent browse = shadowOf(view).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse(CubesStandIn.url() + "/unreadnotifications?user=bernd&password=bernd123"), browse.getData());
	}
}
