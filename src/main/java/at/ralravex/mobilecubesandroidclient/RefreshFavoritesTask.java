/*
 * Refreshes the favorites and user buffers off the UI thread, then redraws both controls; each
 * refresh has its own try, so a failed favorites refresh does not stop the user refresh.
 */
package at.ralravex.mobilecubesandroidclient;

import android.app.Activity;
import android.os.AsyncTask;

public class RefreshFavoritesTask extends AsyncTask<Long, Void, Void> {

	private DataObjectInfoCollection myFavorites = null;
	private Activity myActivity;
	
	public RefreshFavoritesTask(Activity activity) {
		myActivity = activity;
	}

	@Override
	protected Void doInBackground(Long... params) {
		try	{
			MobileCubesClientApiHandler.RefreshFavoritesBuffer(myActivity);
		} catch	(Exception e) {
			e.printStackTrace();
		}
			
		try	{
			MobileCubesClientApiHandler.RefreshUserBuffer(myActivity);
		} catch	(Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}

	
	@Override
	protected void onPostExecute(Void result) {
		// The activity must be a ShareWithActivity or the casts throw; both controls are redrawn
		// even after a failed refresh.
		super.onPostExecute(result);
		((ShareWithActivity)myActivity).RefreshFavoritesControl();
		((ShareWithActivity)myActivity).RefreshUserControl();
	}
}
