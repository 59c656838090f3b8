/*
 * Robolectric test of TimeClockActivity, opened from MainActivity's time tracking menu. It checks
 * the stamp-type buttons built from the server's settings, then books one stamp. It reads the
 * recent list both right after booking and after a refresh from the menu.
 */
package at.ralravex.mobilecubesandroidclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimeClockActivityTest extends CubesStandIn {

	@Test
	public void stampTypeButtonRecordsAStampThatTheRecentListShows() {
		// Logged in as clara, whose recent list starts empty here.
		login("clara", "clara123");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(main).clickMenuItem(R.id.action_timetracking);
		TimeClockActivity activity = Robolectric.buildActivity(TimeClockActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		runTasks();
		LinearLayout buttons = (LinearLayout) activity.findViewById(R.id.layoutButtons);
		TextView recent = (TextView) activity.findViewById(R.id.textViewRecent);
		// One button for each stamp type the server sends, with Kommen first.
		assertEquals(3, buttons.getChildCount());
		assertEquals("Kommen", ((Button) buttons.getChildAt(0)).getText());
		assertEquals("", recent.getText().toString());

		buttons.getChildAt(0).performClick();
		runTasks();

		assertEquals("ERFOLGREICH: Buchung Kommen", ShadowToast.getTextOfLatestToast());
		// The new stamp is still open, so its end shows as underscores; each line ends with CRLF.
		assertTrue(recent.getText().toString().matches("\\d\\d-\\d\\d-\\d\\d \\d\\d:\\d\\d - __-__-__ __:__  Kommen\r\n"));

		// Clearing the text first proves that the refresh loads the list again rather than leaving
		// the old text in place.
		recent.setText("");
		shadowOf(activity).clickMenuItem(R.id.action_refresh_timerecordsettings);
		runTasks();
		assertTrue(recent.getText().toString().endsWith("Kommen\r\n"));
		StringBuilder visible = new StringBuilder();
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (buttons.getChildAt(i).getVisibility() == View.VISIBLE) {
				visible.append(((Button) buttons.getChildAt(i)).getText()).append(' ');
			}
		}
		assertEquals("Kommen Gehen Pause ", visible.toString());
	}
}
