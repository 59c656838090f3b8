package at.ralravex.mobilecubesandroidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;

	@BeforeClass
	public static void startServer() throws Exception {
		CubesStandIn.start();
	}

	@AfterClass
	public static void stopServer() {
		CubesStandIn.stop();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		CubesStandIn.holdTasks();
	}

	@Test
	public void startWithEmptySettingsWarnsAndStartsNoService() {
		Robolectric.buildActivity(MainActivity.class).setup();

		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Einige Einstellungen sind ungültig: "));
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void startListsSavedNotificationsAndStartsService() {
		CubesStandIn.login("bernd", "bernd123");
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
		assertEquals(CubesNotificationsService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
