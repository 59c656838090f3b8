/*
 * Robolectric tests of CubesNotificationsService against the server that CubesStandIn runs. They
 * cover the first poll after a start from MainActivity's menu, the status bar notification it
 * posts, a repeated start, the start at boot, and merging the saved notification buffer with
 * fetched ones. Before every test, setUp calls CubesNotificationsService.Clear and saves the
 * receiving user's settings. Most tests first upload a file with notifyBernd, so a poll has
 * something new to find.
 */
package at.ralravex.mobilecubesandroidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CubesNotificationsServiceTest extends CubesStandIn {
	private NotificationManager notificationManager;

	@Before
	public void setUp() {
		notificationManager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		CubesNotificationsService.Clear(app);
		login("bernd", "bernd123");
	}

	/** Starts the service with the intent that MainActivity's menu Start sends and waits for its first poll. */
	private ServiceController<CubesNotificationsService> startFromMenuAndPoll(MainActivity activity) throws Exception {
		// Cleared so that getNextStartedService returns the intent sent by the menu click, not the
		// one MainActivity sent while it was being set up.
		shadowOf(app).clearStartedServices();
		shadowOf(activity).clickMenuItem(R.id.action_startservice);
		Intent start = shadowOf(app).getNextStartedService();
		// The poll runs off the main thread, so the loop waits up to 200 × 50 ms = 10 s for any
		// notification to become active.
		ServiceController<CubesNotificationsService> service = Robolectric.buildService(CubesNotificationsService.class, start).create().startCommand(0, 1);
		for (int i = 0; i < 200 && notificationManager.getActiveNotifications().length == 0; i++) {
			Thread.sleep(50);
		}
		// Runs what the poll posted back to the main looper, such as the update of the activity's
		// list, before the caller checks it.
		shadowOf(Looper.getMainLooper()).idle();
		return service;
	}

	@Test
	public void pollSavesBroadcastsAndShowsNewNotifications() throws Exception {
		notifyBernd("angebot.pdf");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		ServiceController<CubesNotificationsService> service = startFromMenuAndPoll(activity);
		try {
			Notification shown = shadowOf(notificationManager).getNotification(471109);
			int count = NotificationsInfo.Load(app).getNotificationInfos().length;
			assertTrue(count > 0);
			// The title must carry the count of saved notifications; for example, 3 saved gives "3
			// neue Nachrichten.".
			assertEquals(count + " neue Nachrichten.", shown.extras.getString(Notification.EXTRA_TITLE));
			assertTrue(Arrays.toString(shown.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)).contains("anna: Neue Datei: angebot.pdf"));
			assertTrue(MainActivityTest.labels(activity).contains("Neue Datei: angebot.pdf"));

			shadowOf(activity).clickMenuItem(R.id.action_stopservice);
			assertEquals(CubesNotificationsService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		} finally {
			service.destroy();
		}
	}

	/**
	 * Counts the log lines that the service writes once per poll under the tag it shares with the
	 * upload tasks.
	 */
	private static long polls() {
		return ShadowLog.getLogsForTag("Sol-IT").stream().filter(log -> log.msg.equals("DoCubesNotificationPolling")).count();
	}

	@Test
	public void aSecondStartPollsNoMoreOften() throws Exception {
		// Two start commands go to the same service instance. After the first poll appears, plus
		// one more second, exactly one poll may have been logged.
		ServiceController<CubesNotificationsService> service = Robolectric.buildService(CubesNotificationsService.class).create().startCommand(0, 1).startCommand(0, 2);
		try {
			for (int i = 0; i < 200 && polls() == 0; i++) {
				Thread.sleep(50);
			}
			Thread.sleep(1000);
			assertEquals(1, polls());
		} finally {
			service.destroy();
		}
	}

	@Test
	public void statusBarNotificationOpensMainActivityWhichCancelsIt() throws Exception {
		notifyBernd("rechnung.pdf");
		ServiceController<CubesNotificationsService> service = startFromMenuAndPoll(Robolectric.buildActivity(MainActivity.class).setup().get());
		// Destroying the service first shows that the notification's content intent works on its
		// own.
		service.destroy();
		Notification shown = shadowOf(notificationManager).getNotification(471109);

		Intent open = shadowOf(shown.contentIntent).getSavedIntent();
		Robolectric.buildActivity(MainActivity.class, open).setup();

		// Opening MainActivity with that intent must cancel the status bar notification.
		assertNull(shadowOf(notificationManager).getNotification(471109));
	}

	@Test
	public void bootCompletedStartsTheService() {
		// Idling the main looper delivers the broadcast to the app's boot receiver, which must
		// start the notification service.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(CubesNotificationsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void refreshMergesSavedAndNewNotificationsUpToTheLimit() throws Exception {
		notifyBernd("neu.txt");
		NotificationsInfo buffer = new NotificationsInfo();
		// Forty saved notifications with IDs 1000 to 1039, all newer than nothing else in the
		// buffer.
		for (int id = 1000; id < 1040; id++) {
			NotificationInfo saved = new NotificationInfo();
			saved.putID(id);
			buffer.Add(saved);
		}
		buffer.Save(app, 30);

		CubesNotificationsService.RefreshNotifications(app);

		NotificationInfo[] merged = NotificationsInfo.Load(app).getNotificationInfos();
		// the new ones, then the newest saved ones until the buffer holds more than 30, sorted by ID
		assertEquals(31, merged.length);
		assertTrue(Arrays.stream(merged).anyMatch(n -> "Neue Datei: neu.txt".equals(n.getLabel())));
		// With IDs ascending, a last entry of 1039 means the newest saved notification was kept
		// and no kept entry has a higher ID.
		assertEquals(1039, merged[30].getID());
		for (int i = 1; i < merged.length; i++) {
			assertTrue(merged[i - 1].getID() < merged[i].getID());
		}
		// The pending list handed to the notification views must hold the same entries as the
		// merged buffer.
		assertEquals(merged.length, CubesNotificationsService.GetPendingNotifications().length);
	}
}
