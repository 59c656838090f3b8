/*
 * Loads projects near the given longitude and latitude in the background while a progress dialog
 * is shown. It then refreshes the projects control of the launching TimeTrackingActivity and
 * closes the dialog.
 */
package at.ralravex.mobilecubesandroidclient;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

public class RefreshProjectsFromLocationTask extends AsyncTask<Long, Void, Void> {

	private DataObjectInfoCollection myFavorites = null;
	private Activity myActivity;
	private String myLng;
	private String myLat;
	public ProgressDialog progressDialog;
	
	public RefreshProjectsFromLocationTask(Activity activity, String lng, String lat) {
		 progressDialog = new ProgressDialog(activity);
		myActivity = activity;
		myLng = lng;
		myLat = lat;
	}

	@Override
	protected void onPreExecute() {
		  progressDialog.setMessage("Projekte werden geladen...");
          progressDialog.show();

	}
	@Override
	protected Void doInBackground(Long... params) {
		
		
		try	{
			MobileCubesClientApiHandler.RefreshProjectsFromLocationBuffer(myActivity, myLng, myLat);
		} catch	(Exception e) {
			e.printStackTrace();
		}
			

		
		return null;
	}

	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);		
		((TimeTrackingActivity)myActivity).RefreshProjectsControl();
		
		
		// The dialog is closed after the control refresh, also when loading failed; the checks
		// skip a dialog that is missing or no longer showing.
		if (this.progressDialog != null && this.progressDialog.isShowing()) {
			this.progressDialog.dismiss();
	    }
	}
}
