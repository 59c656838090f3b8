/*
 * Robolectric tests of MainActivity. With invalid settings it only shows a warning. With a valid
 * login and a saved buffer it lists the saved notifications and starts CubesNotificationsService.
 * The refresh menu item fetches from the server that CubesStandIn runs. Tapping a row and the
 * unread menu item open browser URLs built from the saved settings. labels collects each row's
 * "label" value and is reused by the other activity tests.
 */
package at.ralravex.mobilecubesandroidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest extends CubesStandIn {

	@Test
	public void startWithEmptySettingsWarnsAndStartsNoService() {
		// No login is saved in this test, so the user name is empty and IsValid fails on that
		// first. No service may start.
		Robolectric.buildActivity(MainActivity.class).setup();

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Einige Einstellungen sind ungültig: "));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void startListsSavedNotificationsAndStartsService() {
		login("bernd", "bernd123");
		NotificationInfo saved = new NotificationInfo();
		saved.putID(7);
		saved.putLabel("Gespeichert");
		saved.putTimestampString("20261217093000");
		NotificationsInfo buffer = new NotificationsInfo();
		buffer.Add(saved);
		buffer.Save(app, 30);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(1, activity.getListAdapter().getCount());
		assertEquals("Gespeichert", ((Map<?, ?>) activity.getListAdapter().getItem(0)).get("label"));
		// The saved row comes from the buffer file alone; the list is filled before any poll has
		// run.
		assertEquals(CubesNotificationsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void refreshFetchesSavesAndListsNewNotifications() throws Exception {
		login("bernd", "bernd123");
		notifyBernd("plan.pdf");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		shadowOf(activity).clickMenuItem(R.id.action_refresh);
		// The refresh runs as an AsyncTask held back by holdTasks; runTasks executes it and what
		// it posts to the main thread before the list is read.
		runTasks();

		assertTrue(labels(activity).contains("Neue Datei: plan.pdf"));
		// The list and the saved buffer must have the same length, which shows that the refresh
		// both stored and displayed the result.
		assertEquals(activity.getListAdapter().getCount(), NotificationsInfo.Load(app).getNotificationInfos().length);
	}

	@Test
	public void tapOnRowOpensThatNotificationAndShowUnreadOpensTheUnreadPage() {
		login("bernd", "bernd123");
		NotificationInfo saved = new NotificationInfo();
		saved.putID(7);
		NotificationsInfo buffer = new NotificationsInfo();
		buffer.Add(saved);
		buffer.Save(app, 30);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		shadowOf(activity.getListView()).performItemClick(0);
		Intent browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		// This is the URL as BuildUrl forms it: the Url setting plus "/shownotification", then
		// user and password, then id. Plain ASCII values pass URLEncoder unchanged.
		assertEquals(Uri.parse(url() + "/shownotification?user=bernd&password=bernd123&id=7"), browse.getData());

		shadowOf(activity).clickMenuItem(R.id.action_showunreadnotifications);
		browse = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browse.getAction());
		assertEquals(Uri.parse(url() + "/unreadnotifications?user=bernd&password=bernd123"), browse.getData());
	}

	@Test
	public void aboutShowsTheVersion() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		shadowOf(activity).clickMenuItem(R.id.action_about);

		assertEquals("SOL-IT - MobileCubesAndroid Client - Version 1.0 (Build: 1)", ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Reads the "label" entry of every adapter row in order, so a test can check the displayed
	 * texts without touching views.
	 */
	static List<Object> labels(ListActivity activity) {
		List<Object> labels = new ArrayList<>();
		for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
			labels.add(((Map<?, ?>) activity.getListAdapter().getItem(i)).get("label"));
		}
		return labels;
	}
}
