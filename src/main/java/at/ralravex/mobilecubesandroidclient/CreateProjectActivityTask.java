/*
 * Books a project activity on the server in the background, sending an action name with latitude
 * and longitude, and reports the outcome in a long toast. An exception from the API call is turned
 * into an error text in myError. An empty myError after the background step stands for success.
 */
package at.ralravex.mobilecubesandroidclient;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

public class CreateProjectActivityTask extends AsyncTask<Long, Void, Void> 
{
	private Activity myActivity;
	private long myProjectID;
	private double myLatitude;
	private double myLongitude;
	private String myAction;
	
	private String myError;

	
	public CreateProjectActivityTask(Activity activity, long projectID, double latitude, double longitude, String action)
	{
		myActivity = activity;
		myProjectID = projectID;
		myLatitude = latitude;
		myLongitude = longitude;
		myAction = action;
		
		// This empty string is the success marker that onPostExecute tests.
		myError = "";
	}

	@Override
	protected Void doInBackground(Long... position) 
	{
		try
		{
			// Every input comes from the constructor fields, and the Long arguments given to
			// execute are ignored.
			MobileCubesClientApiHandler.CreateProjectActivity(myActivity, myProjectID, myLatitude, myLongitude, myAction);
		}
		catch(Exception ex)
		{
			// The message names the action as it was passed in, for example "Buchung Arrival
			// fehlgeschlagen: ...".
			myError = "Buchung " + myAction + " fehlgeschlagen: " + ex.getMessage();
			ex.printStackTrace();
		}
		
		return null;
	}     

	@Override
	protected void onPostExecute(Void v)     
	{
		super.onPostExecute(v);
		
		// Aktionsnamen "hübsch" machen
		String actionShort = myAction;
		// Known action codes get German display labels, and any other action is shown as it was
		// passed.
		if(myAction == "Arrival") actionShort = "Kommen";
		else if(myAction == "Departure") actionShort = "Gehen";
		else if(myAction == "PauseStart") actionShort = "Pause";
		else if(myAction == "BusinessTripStart") actionShort = "Dienstreise";
		else if(myAction == "AbsenceStart") actionShort = "Sonstige Abwesenheit";
				
		if(myError == "")
		{
			Toast.makeText(myActivity, "Buchung erfolgreich: " + actionShort, Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(myActivity, myError, Toast.LENGTH_LONG).show();
		}
	}
}
