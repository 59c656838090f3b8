/*
 * Robolectric tests of MessageActivity as reached from MainActivity's menu. The receivers are
 * loaded from the server by RefreshReceiversTask. A sent message must arrive as a notification for
 * the receiver, and a missing receiver or blank text must be refused with a toast while the screen
 * stays open.
 */
package at.ralravex.mobilecubesandroidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest extends CubesStandIn {

	@Before
	public void setUp() {
		login("anna", "anna123");
	}

	/**
	 * The refresh-receivers menu item starts RefreshReceiversTask; runTasks runs its
	 * RefreshUserBuffer call and then RefreshUserControl on the main thread, which fills the
	 * spinner.
	 */
	private MessageActivity openWithReceivers() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_sendmessage);
		MessageActivity activity = Robolectric.buildActivity(MessageActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		shadowOf(activity).clickMenuItem(R.id.action_refreshreceivers);
		runTasks();
		return activity;
	}

	private static void send(MessageActivity activity, int receiver, String text) {
		((Spinner) activity.findViewById(R.id.spinnerUsers)).setSelection(receiver);
		((EditText) activity.findViewById(R.id.editTextBody)).setText(text);
		activity.findViewById(R.id.btnSend).performClick();
		runTasks();
	}

	@Test
	public void messageReachesTheReceiverAsNotification() throws Exception {
		MessageActivity activity = openWithReceivers();
		Spinner users = (Spinner) activity.findViewById(R.id.spinnerUsers);
		assertEquals("bernd", users.getItemAtPosition(0));
		// Position 0 holds a user name, yet the selection starts on an empty entry.
		assertEquals("", users.getSelectedItem());

		// The text has angle brackets, a line break and an umlaut, so the assertions below check
		// that they survive the trip through the server.
		send(activity, 0, "Treffen um 10 <Uhr>\nim Büro");

		assertEquals("Nachricht wird versendet!", ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
		login("bernd", "bernd123");
		// Logged in as the receiver, this fetches up to 30 notifications with an ID above 0 and
		// takes the last one as the message.
		NotificationInfo[] received = MobileCubesClientApiHandler.GetNewNotificationsLimited(app, 0).getNotificationInfos();
		NotificationInfo message = received[received.length - 1];
		assertEquals("anna", message.getFrom());
		// The label holds only the first line of the text, and the description holds all of it.
		assertEquals("Treffen um 10 <Uhr>", message.getLabel());
		assertEquals("Treffen um 10 <Uhr>\nim Büro", message.getDescription());

		login("anna", "anna123");
		// A new screen, without a receiver refresh, must preselect the receiver used last.
		MessageActivity again = Robolectric.buildActivity(MessageActivity.class).setup().get();
		assertEquals("bernd", ((Spinner) again.findViewById(R.id.spinnerUsers)).getSelectedItem());
	}

	@Test
	public void noReceiverOrEmptyTextSendsNothing() {
		MessageActivity activity = openWithReceivers();

		// Position 2 does not count as a receiver, so nothing is sent.
		send(activity, 2, "Hallo");
		assertEquals("Bitte zuerst einen Empfänger auswählen!", ShadowToast.getTextOfLatestToast());

		send(activity, 0, "  ");
		assertEquals("Bitte verschicken Sie keine leeren Nachrichten!", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}
}
