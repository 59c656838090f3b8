/*
 * Posts a time-record stamp for the chosen enumeration entry in the background, with latitude and
 * longitude both 0.0. On success it hands the returned settings to
 * TimeClockActivity.RefreshRecentList and shows a toast naming the entry. Failures, including a
 * null entry, are stored as text in myError, and an empty error counts as success.
 */
package at.ralravex.mobilecubesandroidclient;

import android.os.AsyncTask;
import android.widget.Toast;

class CreateTimeRecordStampTask extends AsyncTask<TimeRecordSettings.EnumerationInfo, Void, TimeRecordSettings> 
{
	private TimeClockActivity myActivity;
	private TimeRecordSettings.EnumerationInfo myEnumerationInfo = null;
	private String myError;
	private TimeRecordSettings myResultSettings = null;

	
	public CreateTimeRecordStampTask(TimeClockActivity activity, TimeRecordSettings.EnumerationInfo enumerationInfo)
	{
		myActivity = activity;
		this.myEnumerationInfo = enumerationInfo;
		myError = "";
	}

	@Override
	protected TimeRecordSettings doInBackground(TimeRecordSettings.EnumerationInfo... enumerationInfos) 
	{
		// The entry comes from the constructor, not from the execute arguments.
		if(this.myEnumerationInfo != null)
		{
			try
			{
				// A successful call returns here directly. After an exception, control falls
				// through to return null with myError set.
				return MobileCubesClientApiHandler.CreateTimeRecordStamp(myActivity, myEnumerationInfo.getID(), 0.0, 0.0);
			}
			catch(Exception ex)
			{
				myError = "Buchung mit " + myEnumerationInfo.getLabel() + " fehlgeschlagen: " + ex.getMessage();
				ex.printStackTrace();
			}
		}
		else
		{
			myError = "Buchung fehlgschlagen: EnumerationInfo ist null";
		}	
		return null;
	}     

	@Override
	protected void onPostExecute(TimeRecordSettings settings)     
	{
		super.onPostExecute(settings);
		
		// A null or empty error is treated as success.
		if(myError == null || myError == "")
		{
			// Die Buchungsliste im Hauptfenster aktualisieren
			myActivity.RefreshRecentList(settings);
			Toast.makeText(myActivity, "ERFOLGREICH: Buchung " + myEnumerationInfo.getLabel(), Toast.LENGTH_LONG).show();
		}
		else
		{
			Toast.makeText(myActivity, "FEHLSCHLAG: " + myError, Toast.LENGTH_LONG).show();
		}
	}
}
