/*
 * Robolectric tests of SyncConfigActivity. The first test opens it from MainActivity's settings
 * menu and checks what it shows, saves and resets. The others use testConnection(), which fills in
 * a login and the server URL and runs the test menu item, then read the toast or alert dialog that
 * results.
 */
package at.ralravex.mobilecubesandroidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SyncConfigActivityTest extends CubesStandIn {

	@Test
	public void settingsShowSaveAndClearNotificationsOfAnotherUser() {
		login("anna", "anna123");
		MobileCubesSettings saved = MobileCubesSettings.Load(app);
		// 45000 ms is 45 seconds, so the spinner should pick the next step up, 1 Minute.
		saved.Interval = 45000;
		saved.Save(app);
		// One stored notification, so the test can see it cleared once the user name changes.
		NotificationsInfo buffer = new NotificationsInfo();
		buffer.Add(new NotificationInfo());
		buffer.Save(app, 30);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_settings);
		// Starts the activity with the very intent that MainActivity's menu click launched.
		SyncConfigActivity activity = Robolectric.buildActivity(SyncConfigActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		assertEquals("anna", ((EditText) activity.findViewById(R.id.editTextUserName)).getText().toString());
		assertEquals("anna123", ((EditText) activity.findViewById(R.id.editTextPassword)).getText().toString());
		assertEquals(url(), ((EditText) activity.findViewById(R.id.editTextUrl)).getText().toString());
		// the smallest interval that is not shorter than the saved one
		assertEquals("1 Minute", ((Spinner) activity.findViewById(R.id.spinnerIntervals)).getSelectedItem());

		((EditText) activity.findViewById(R.id.editTextUserName)).setText("bernd");
		((Spinner) activity.findViewById(R.id.spinnerIntervals)).setSelection(0);
		shadowOf(activity).clickMenuItem(R.id.action_savesettings);

		MobileCubesSettings settings = MobileCubesSettings.Load(app);
		assertEquals("bernd", settings.UserName);
		// Spinner position 0 holds 5000 ms, the interval the save writes back.
		assertEquals(5000, settings.Interval);
		assertTrue(activity.isFinishing());
		// Saving under another user name empties both the stored notifications and the service's
		// pending list.
		assertEquals(0, NotificationsInfo.Load(app).getNotificationInfos().length);
		assertEquals(0, CubesNotificationsService.GetPendingNotifications().length);
	}

	private void testConnection(String user, String password) {
		SyncConfigActivity activity = Robolectric.buildActivity(SyncConfigActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.editTextUserName)).setText(user);
		((EditText) activity.findViewById(R.id.editTextPassword)).setText(password);
		((EditText) activity.findViewById(R.id.editTextUrl)).setText(url());
		shadowOf(activity).clickMenuItem(R.id.action_testsettings);
		// The connection test reports only after the queued work runs, so the toast or dialog is
		// read after this.
		runTasks();
	}

	@Test
	public void connectionTestSucceedsForTheRightLogin() {
		testConnection("anna", "anna123");

		assertEquals("Erfolg!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void connectionTestShowsTheServersExceptionForAWrongPassword() {
		testConnection("anna", "falsch");

		String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		// A wrong password makes the server answer with an exception element, and the dialog shows
		// its text after "Fehlschlag: ".
		assertEquals("Fehlschlag: Anmeldung fehlgeschlagen: Benutzername oder Passwort falsch.", message);
	}

	@Test
	public void connectionTestShowsAnErrorWhenNoServerAnswers() throws Exception {
		int standIn = port;
		// Opening a socket on port 0 gets a free port from the system; closing it at once leaves a
		// port that nobody listens on.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		try {
			testConnection("anna", "anna123");
		} finally {
			// Restored in finally, so the field points at the server's port again even if
			// testConnection throws.
			port = standIn;
		}

		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Fehler: "));
	}
}
