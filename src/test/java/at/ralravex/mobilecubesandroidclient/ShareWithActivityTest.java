/*
 * Robolectric tests of ShareWithActivity, driven by ACTION_SEND and ACTION_SEND_MULTIPLE intents.
 * Each test checks what reaches the server: files under the favourite's ID in uploads, a .info
 * file beside each, a notification for the receiver, and the e-mail history in shared preferences.
 * file() and sendStream() build the intent and its files, open() loads favourites and users, and
 * share() fills the form and presses Share. runTasks() follows each click that starts server work,
 * so the asserts read the finished result.
 */
package at.ralravex.mobilecubesandroidclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareWithActivityTest extends CubesStandIn {

	@Before
	public void setUp() {
		// Every test starts as anna, whose favourites the helpers rely on; the later log-in as
		// bernd in one test is only there to read his notifications.
		login("anna", "anna123");
	}

	static Uri file(String name, byte[] content) throws Exception {
		// The file goes into the app's cache folder under the given name, replacing one already
		// there; its file Uri is what the intents carry as EXTRA_STREAM.
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Files.write(file.toPath(), content);
		return Uri.fromFile(file);
	}

	/** Opens the share screen for the intent and loads the favourites and users with the button Refresh. */
	static ShareWithActivity open(Intent intent) {
		// setup() takes the activity through create, start and resume with the given intent, so
		// the shared item is already read before Refresh is clicked.
		ShareWithActivity activity = Robolectric.buildActivity(ShareWithActivity.class, intent).setup().get();
		activity.findViewById(R.id.btnRefreshFavorites).performClick();
		runTasks();
		return activity;
	}

	/** Shares to anna's first favourite, Projekt Alpha (ID 10), and the user at the given position. */
	static void share(ShareWithActivity activity, int user, String email) {
		((Spinner) activity.findViewById(R.id.spinnerFavorites)).setSelection(0);
		((Spinner) activity.findViewById(R.id.spinnerUsers)).setSelection(user);
		((EditText) activity.findViewById(R.id.editTextSubject)).setText("Baustelle");
		((EditText) activity.findViewById(R.id.editTextEMail)).setText(email);
		activity.findViewById(R.id.btnShare).performClick();
		runTasks();
	}

	private Intent sendStream(String type, Uri stream) {
		return new Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_STREAM, stream);
	}

	@Test
	public void sharedImageIsUploadedUnderTheFavouriteAndTheUserNotified() throws Exception {
		byte[] image = { 1, 2, 3, 4, 5 };
		// Opening only puts the shared file's name into the send field; nothing is uploaded until
		// Share is pressed.
		ShareWithActivity activity = open(sendStream("image/jpeg", file("foto.jpg", image)));
		assertEquals("foto.jpg", ((EditText) activity.findViewById(R.id.editTextToSend)).getText().toString());
		assertEquals("Projekt Alpha", ((Spinner) activity.findViewById(R.id.spinnerFavorites)).getItemAtPosition(0));

		// User position 0 is the first user the server lists besides anna, because CubesServer's
		// users call leaves out the caller and keeps data-file order.
		share(activity, 0, "bau@example.at");

		assertEquals("Upload gestartet!", ShadowToast.getTextOfLatestToast());
		Path uploaded = uploads.resolve("10/foto.jpg");
		assertArrayEquals(image, Files.readAllBytes(uploaded));
		// The .info file records sender, subject, e-mail and receiver ID, so receiver: 2 is the ID
		// of the user picked at position 0.
		assertEquals("from: anna\nsubject: Baustelle\ne-mail: bau@example.at\nreceiver: 2\n",
				Files.readString(uploaded.resolveSibling("foto.jpg.info")));
		// Reading bernd's notifications shows that the upload notified him; the newest is last and
		// is labelled "Neue Datei: " plus the file name.
		login("bernd", "bernd123");
		NotificationInfo[] received = MobileCubesClientApiHandler.GetNewNotificationsLimited(app, 0).getNotificationInfos();
		assertEquals("Neue Datei: foto.jpg", received[received.length - 1].getLabel());
	}

	@Test
	public void withoutFavouriteNothingIsSent() throws Exception {
		// Built without open(), so Refresh is never clicked and the favourites spinner stays
		// empty.
		ShareWithActivity activity = Robolectric.buildActivity(ShareWithActivity.class, sendStream("audio/mpeg", file("ton.mp3", new byte[] { 9 }))).setup().get();

		activity.findViewById(R.id.btnShare).performClick();

		assertEquals("Bitte zuerst ein Projekt auswählen!", ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
	}

	@Test
	public void emailsAreRememberedLatestFirstWithoutDuplicatesTenAtMost() throws Exception {
		// Seeds a full history of ten semicolon-separated addresses before any share.
		app.getSharedPreferences(ShareWithActivity.SHAREDPREFERENCESNAME, Context.MODE_PRIVATE).edit()
				.putString("lastemails", "a0;a1;a2;a3;a4;a5;a6;a7;a8;a9").commit();

		// Each share opens a new screen, so the second share reads the history that the first one
		// saved.
		share(open(sendStream("image/png", file("a.png", new byte[] { 1 }))), 2, " a3 ");
		share(open(sendStream("image/png", file("b.png", new byte[] { 2 }))), 2, "neu@example.at");

		// " a3 " is trimmed and moved to the front without a second copy, giving
		// a3;a0;a1;a2;a4;…;a9. The new address then goes first and the list is cut to ten, which
		// drops a9.
		assertEquals("neu@example.at;a3;a0;a1;a2;a4;a5;a6;a7;a8", app.getSharedPreferences(ShareWithActivity.SHAREDPREFERENCESNAME, Context.MODE_PRIVATE).getString("lastemails", null));
		assertTrue(Files.exists(uploads.resolve("10/b.png")));
	}

	@Test
	public void anUnreadableFileStaysOnScreenWithItsError() throws Exception {
		Uri gone = file("weg.jpg", new byte[] { 1 });
		ShareWithActivity activity = open(sendStream("image/jpeg", gone));
		// Deleting the file after open() leaves its name on screen, so reading the stream fails
		// only when Share is pressed.
		new File(gone.getPath()).delete();

		share(activity, 0, "");

		// The read error replaces the text of the send field, the screen stays open, and no file
		// reaches the upload folder.
		assertTrue(((EditText) activity.findViewById(R.id.editTextToSend)).getText().toString().startsWith("ContentResolver war nix: "));
		assertFalse(activity.isFinishing());
		assertFalse(Files.exists(uploads.resolve("10/weg.jpg")));
	}

	@Test
	public void sharedTextIsUploadedAsUtf8File() throws Exception {
		// Shared text comes as EXTRA_TEXT rather than a stream, and it is uploaded as a file named
		// text.txt.
		ShareWithActivity activity = open(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "Grüße vom Bau"));

		share(activity, 2, "");

		assertEquals("Upload gestartet!", ShadowToast.getTextOfLatestToast());
		// Files.readString decodes as UTF-8, so the umlaut and ß only match if the upload used
		// that encoding.
		assertEquals("Grüße vom Bau", Files.readString(uploads.resolve("10/text.txt")));
	}

	@Test
	public void severalSharedImagesAreEachUploadedUnderTheirOwnName() throws Exception {
		ArrayList<Uri> images = new ArrayList<>(Arrays.asList(file("eins.jpg", new byte[] { 1 }), file("zwei.jpg", new byte[] { 2, 2 })));
		// ACTION_SEND_MULTIPLE carries the Uris as a parcelable list under EXTRA_STREAM; each file
		// keeps its own name under favourite 10.
		ShareWithActivity activity = open(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("image/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, images));

		share(activity, 2, "");

		assertEquals("Upload gestartet!", ShadowToast.getTextOfLatestToast());
		assertArrayEquals(new byte[] { 1 }, Files.readAllBytes(uploads.resolve("10/eins.jpg")));
		assertArrayEquals(new byte[] { 2, 2 }, Files.readAllBytes(uploads.resolve("10/zwei.jpg")));
	}
}
