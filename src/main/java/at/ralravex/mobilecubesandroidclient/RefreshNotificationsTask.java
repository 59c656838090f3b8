/*
 * Reloads notifications through the service with the application context in the background, then
 * has the launching activity redraw its list.
 */
package at.ralravex.mobilecubesandroidclient;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

public class RefreshNotificationsTask extends AsyncTask<Long, Void, Void> {

	private DataObjectInfoCollection myFavorites = null;
	private Activity myActivity;
	
	public RefreshNotificationsTask(Activity activity) {
		myActivity = activity;
	}

	@Override
	protected Void doInBackground(Long... params) {
		try	{
			CubesNotificationsService.RefreshNotifications(myActivity.getApplicationContext());
		} catch	(Exception e) {
			Log.e("RalraVex", "GetNewNotifications failed: " + e.getMessage());
		}

		return null;
	}

	
	@Override
	protected void onPostExecute(Void result) {
		// Runs even when the refresh failed; the cast requires the task to have been created with
		// a MainActivity.
		super.onPostExecute(result);
		((MainActivity) myActivity).RefreshNotificationList();
	}
}
