/*
 * Starts CubesNotificationsService whenever a broadcast reaches this receiver, without checking
 * the intent's action, so notification polling begins without any screen being opened.
 */
package at.ralravex.mobilecubesandroidclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootCompletedReceiver extends BroadcastReceiver 
{

	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// Den Benachrichtigungsdienst nach dem Systemstart starten
		Intent svcIntent = new Intent(context,CubesNotificationsService.class);
		svcIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);  
		context.startService(svcIntent);
	}

}
