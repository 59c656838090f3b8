/*
 * Robolectric tests of TimeTrackingActivity. Once its project list has loaded, the arrive and
 * leave buttons book the chosen project and report it in a toast. Without projects, a click only
 * asks for a project to be chosen.
 */
package at.ralravex.mobilecubesandroidclient;

import static org.junit.Assert.assertEquals;

import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimeTrackingActivityTest extends CubesStandIn {

	@Test
	public void arriveAndLeaveBookTheChosenProject() {
		login("anna", "anna123");
		TimeTrackingActivity activity = Robolectric.buildActivity(TimeTrackingActivity.class).setup().get();
		runTasks();
		Spinner projects = (Spinner) activity.findViewById(R.id.spinnerProjects);
		assertEquals(2, projects.getCount());
		// Picks the second of the two projects the server lists.
		projects.setSelection(1);

		activity.findViewById(R.id.btnArrive).performClick();
		runTasks();
		assertEquals("Buchung erfolgreich: Kommen", ShadowToast.getTextOfLatestToast());

		activity.findViewById(R.id.btnLeave).performClick();
		runTasks();
		assertEquals("Buchung erfolgreich: Gehen", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void withoutProjectsNothingIsBooked() {
		// A wrong password makes loading fail, so the project spinner stays empty.
		login("anna", "falsch");
		TimeTrackingActivity activity = Robolectric.buildActivity(TimeTrackingActivity.class).setup().get();
		runTasks();

		activity.findViewById(R.id.btnArrive).performClick();

		assertEquals("Bitte ein Projekt auswählen und wiederholen.", ShadowToast.getTextOfLatestToast());
		// runAll() returning 0 shows that the click queued no booking request.
		assertEquals(0, executor.runAll());
	}
}
