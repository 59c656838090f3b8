/*
 * Tests whether the server can be reached by fetching new notifications on a background thread,
 * then reports the outcome on the UI thread. A success shows a short toast, and any other outcome
 * shows a modal error dialog. doInBackground writes the message and the success flag into fields,
 * and onPostExecute reads them afterwards. AsyncTask makes those background writes visible on the
 * UI thread. The string arguments passed to execute play no part in the check.
 */
package at.ralravex.mobilecubesandroidclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.util.Date;

public class CheckConnectionTask extends AsyncTask<String, String, String> 
{

	/***
	 * Das übergebene Eltern-Activity
	 */
	private Activity myActivity;

	/***
	 * Enthält das Ergebnis des Versuchs.
	 */
	private String myResult = "Unknown error";

	/***
	 * Wurde der Verbindungsversuch erfolgreich durchgeführt?
	 */
	private boolean mySuccess = false;

	/***
	 * Erstellt den Verbindungsversuch.
	 * @param activity das Eltern Activity
	 */
	public CheckConnectionTask(Activity activity)
	{
		// The activity serves as the context for the API call, the toast and the dialog, so it
		// must still be usable when the task finishes.
		myActivity = activity;
	}

	@Override
	protected String doInBackground(String... password) 
	{
		try
		{
			// Notification-Info holen, um die Verbindung zu prüfen
			NotificationsInfo ni = MobileCubesClientApiHandler.GetNewNotifications(myActivity, new Date());
			// A null result is turned into an exception so that the catch block formats it like
			// any other failure, as "Fehler: ...".
			if(ni == null)
			{
				throw new Exception("Unexpected: GetNewNotifications returned null");
			}
			
			// A response that arrives but reports errors counts as a failure, which is marked with
			// the "Fehlschlag" prefix rather than "Fehler".
			if(ni.hasErrors())
			{
				myResult = "Fehlschlag: " + ni.getErrors();
			}
			else
			{
				myResult = "Erfolg!";
				mySuccess = true;
			}
		}
		catch(Exception ex)
		{
			myResult = "Fehler: " + ex.getMessage();
		}
		
		return myResult;
	}

	@Override
	protected void onPreExecute() 
	{
	}

	@Override
	protected void onProgressUpdate(String... text) 
	{

	}

	@Override
	protected void onPostExecute(String result)     
	{
		// mySuccess stays false unless the background step completed without errors, so exceptions
		// and server errors both lead to the dialog.
		if(this.mySuccess)
		{
			Toast.makeText(myActivity, "Erfolg!", Toast.LENGTH_SHORT).show();
		}
		else
		{
			// The result parameter holds the same text as myResult, because doInBackground returns
			// that field.
			ShowMessage(myResult);
		}
	}	

	/***
	 * Zeigt eine modale Meldung auf dem Bildschirm an
	 * @param msg
	 */
	private void ShowMessage(String msg)
	{
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(myActivity);       
		alertDialog.setMessage(msg);         
		alertDialog.setTitle("Fehler");
		alertDialog.setPositiveButton("OK", null);
		alertDialog.setCancelable(true);
		alertDialog.create().show();
		alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{ 
			@Override
			public void onClick(DialogInterface dialog, int which) { 
				dialog.dismiss(); 
			}}); 
	}

}
