package at.ralravex.mobilecubesandroidclient;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls the server on a timer and caches new notifications on disk and in memory. It then
 * broadcasts them and posts one status bar notification. The cache and connection state are
 * static, so the static helpers used by other components see the same data.
 */
public class CubesNotificationsService extends Service 
{
	// Timer für das Intervall
	private Timer myTimer = new Timer();

	/**
	 * Milliseconds: 60 * 5 * 1000 = 300000, i.e. five minutes. The value is kept only when no
	 * settings can be loaded.
	 */
	private int myPollingInterval = 60 * 5 * 1000; // 5 Minuten wenn kein Settings gefunden wurde

	// Die Zeit zu der zuletzt alle Notifications abgefragt wurden
	private static Date myLastPollingDate;

	// Den Zustand merken
	private boolean myIsStarted = false;

	// Merken, ob der letzte Verbindungsversuch erfolgreich war, oder nicht
	private static boolean myLastConnectionAttemptSuccessful;

	// Cache: gibt die Anzahl der Notifications an, die zwischengespeichert werden
	private static int myMaxNotifications = 30;

	// Hält alle ungelesenen Notifications (Polling vom Server)
	private static ArrayList<NotificationInfo> myPendingNotifications = new ArrayList<NotificationInfo>();

	@Override
	public IBinder onBind(Intent intent) 
	{
		return null;
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		// Ein weiterer Start behält den laufenden Timer
		if(myIsStarted)
		{
			return START_STICKY;
		}

		// Einstellungen laden
		MobileCubesSettings settings = MobileCubesSettings.Load(this);
		if(settings != null)
		{
			myPollingInterval = settings.Interval;
		}

		// Im eingestellten Intervall wiederholen, mit sofortigem Start beginnen
		myTimer.scheduleAtFixedRate( new TimerTask()
		{
			@Override
			public void run() 
			{
				DoNotificationPolling();
			}
		}, 0, myPollingInterval);
			
		myIsStarted = true;

	    // "START_STICKY" runs the service until stopService() is explicitly called
        // STICKY means that the service will be re-created if it is killed by Android
        return START_STICKY;
	}

	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		if(myTimer != null) 
		{
			myTimer.cancel();
		}
		myIsStarted = false;
	}

	public static boolean WasLastConnectionAttemptSuccesful()
	{
		return myLastConnectionAttemptSuccessful;
	}

	/***
	 * Liefert die aktuell bekannten Nachrichten zurück, ohne dabei Daten zu speichern oder ein Polling auszuführen.
	 * @return Die Liste mit den Nachrichten die bereits gepollt wurden
	 */
	public static synchronized NotificationInfo[] GetPendingNotifications()
	{
		NotificationInfo[] ret = new NotificationInfo[myPendingNotifications.size()];
		myPendingNotifications.toArray(ret);

		return ret;
	}

	/***
	 * Setzt die aktuellen Notifications
	 * @param value
	 */
	public static synchronized void SetPendingNotifications(NotificationInfo[] value)
	{
		myPendingNotifications.clear();
		
		// The list is cleared before the check, so null or empty input leaves no pending
		// notifications.
		if(value == null || value.length == 0) return;

		// Nach Datum sortiert, das älteste zuerst
		for(int i=value.length-1; i>=0; i--)
		{
			NotificationInfo n = value[i];
			if(n == null) continue;

			myPendingNotifications.add(n);
		}
	}

	/***
	 * Liefert das Abfragedatum welches beim nächsten GetNewNotifications übergeben werden soll
	 * @return
	 */
	private Date GetPollingDate()
	{
		Date d = null;
		if(myPendingNotifications != null)
		{
			for(int i=0; i<myPendingNotifications.size(); i++)
			{
				NotificationInfo ni = myPendingNotifications.get(i);
				if(ni == null) continue;

				Date dni = ni.getTimestamp();
				if(dni == null) continue;

				if(d == null || dni.after(d))
				{
					d = dni;
				}
			}
		}

		// 1 Sekunde darauf (das Timestamp)
		if(d != null)
		{
			Calendar c = Calendar.getInstance();
			c.setTime(d);
			c.add(Calendar.SECOND, 1);
			d = c.getTime();
		}

		return d;
	}

	/**
	 * Highest cached ID, passed to the server query. It is 0 when the cache is empty or every ID
	 * is 0 or below.
	 */
	private static synchronized long GetMaxNotificationID()
	{
		long maxID = 0;
		if(myPendingNotifications != null)
		{
			for(int i=0; i<myPendingNotifications.size(); i++)
			{
				NotificationInfo ni = myPendingNotifications.get(i);
				if(ni == null) continue;

				if(ni.getID() > maxID)
				{
					maxID = ni.getID();
				}
			}
		}

		return maxID;
	}

	/***
	 * Holt alle neuen Notifications vom Cubes Server ab. Ausführen in einem Timer, zu einem bestimmten Intervall.
	 */
	private void DoNotificationPolling() 
	{
		Log.d("Sol-IT", "DoCubesNotificationPolling");

		// Alle Notifications auf einmal abfragen, seit der letzten von mir gekannten
		NotificationsInfo ni = null;
		try
		{
			// Ein Abfragedatum gibt es nicht, nur ein ID
			ni = MobileCubesClientApiHandler.GetNewNotificationsLimited(this, GetMaxNotificationID());
		}
		catch(Exception ex)
		{
			Log.e("RalraVex", "GetNewNotifications failed: " + ex.getMessage());
			myLastConnectionAttemptSuccessful = false;
		}


		// Ergebnis verarbeiten
		if(ni != null)
		{
			// Zeitstempel merken
			myLastPollingDate = ni.getServerTime();

			// Only a non-empty result updates the cache, sends the NEW_CUBES_NOTIFICATION
			// broadcast and posts the status bar entry.
			if(ni.getCount() > 0)
			{
				// Neue Nachrichten zurückgekommen
				// Alle als ungelesen in der Cache-Liste speichern
				AddNotificationsAndSave(this, ni.getNotificationInfos());

				Intent localIntent = new Intent();
				localIntent.setAction("NEW_CUBES_NOTIFICATION");
				Bundle bundle = new Bundle();
				NotificationInfo[] nis = ni.getNotificationInfos();
				bundle.putParcelableArray("ralravex.NotificationInfos", nis);         
				bundle.putInt("ralravex.Count", ni.getCount());
				localIntent.putExtras(bundle);   
				getBaseContext().sendBroadcast(localIntent);

				// Benachrichtigung anzeigen
				CreateNotification(ni.getNotificationInfos());
			}

			// Merken ob wir erfolgreich Ziel erreicht haben...
			myLastConnectionAttemptSuccessful = ni.getErrors() == null || ni.getErrors().isEmpty();
		}
		else
		{
			myLastConnectionAttemptSuccessful = false;
		}

		// Ohne Zeitstempel vom Server die aktuelle Zeit merken
		if(myLastPollingDate == null)
		{
			// Device time is the fallback when the server sent none, so myLastPollingDate is set
			// after every poll.
			myLastPollingDate = new Date();
		}
	}

	/***
	 * Erstellt eine Nachricht in der Notification-Leiste des Betriebssystems
	 * @param vNis
	 */
	@SuppressWarnings("deprecation")
	private void CreateNotification(NotificationInfo[] vNis)
	{
		if(vNis == null || vNis.length == 0) return;

		// Alle noch nicht gelesenen holen
		NotificationInfo[] nis = GetPendingNotifications();
		// The entry lists the whole pending cache, not just vNis, so the count includes
		// notifications from earlier polls.
		if(nis == null || nis.length == 0) return;

		Intent resultIntent = new Intent(this, MainActivity.class);

		Bundle bundle = new Bundle();
		bundle.putParcelableArray("ralravex.NotificationInfos", nis);
		// The same fixed ID is passed to notify below, so each new post replaces the previous
		// status bar entry.
		bundle.putInt("ralravex.NotificationID", 471109);
		resultIntent.putExtras(bundle);    

		PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

		String title = Integer.toString(nis.length) + " neue Nachrichten.";

		// Display Eigenschaften
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
		.setSmallIcon(R.drawable.ic_launcher)
		.setContentTitle(title)
		.setContentText(nis[0].getLabel())
		.setNumber(nis.length)
		.setContentIntent(resultPendingIntent);

		// Als erweiterte Nachricht
		NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
		style.setBigContentTitle(title);
		for(int i=0; i<nis.length; i++)
		{
			// At most 20 inbox lines are shown. The title and number still use the full count.
			if(i >= 20) break; // max 20 Einträge anzeigen

			// Absender extrahieren
			String sender = nis[i].getFrom();
			if(sender == null) sender = "";
			else if(sender.length() > 7)
			{
				// Senders are cut to 7 characters, e.g. "Administrator" becomes "Adminis".
				sender = sender.substring(0, 7);            	
			}

			// Nur jeweils Herkunft und Betreff anzeigen/verkleinern
			style.addLine(sender + ": " + nis[i].getLabel());
		}

		// Die erweiterte Nachricht speichern
		mBuilder.setStyle(style);

		// Jetzt anzeigen...
		NotificationManager mNotificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// die Nachricht anzeigen
		mNotificationManager.notify(471109, mBuilder.build());
	}

	/***
	 * Loesche alle gelesenen Notifications und speichert in der Am-Geraet-Datei.
	 */
	public static synchronized void Clear(Context ctx)
	{
		// The saved file is cleared first, then the in-memory cache.
		NotificationsInfo.Clear(ctx);
		myPendingNotifications.clear();
	}

	public static void RefreshNotifications(Context ctx)
	{
		// Alle neuen vom Server abholen und speichern
		try
		{
			// The server call runs on the caller's thread. Failures are only logged and leave the
			// cache as it is.
			final NotificationsInfo ni = MobileCubesClientApiHandler.GetNewNotificationsLimited(ctx, GetMaxNotificationID());
			if(ni != null)
			{
				AddNotificationsAndSave(ctx, ni.getNotificationInfos());
			}
		}
		catch(Exception ex)
		{
			Log.e("RalraVex", "GetNewNotifications failed: " + ex.getMessage());
		}
	}

	/***
	 * Hinzufügen von Notifications an die bestehende Liste.
	 * @param nis
	 */
	private static synchronized void AddNotificationsAndSave(Context ctx, NotificationInfo[] nis)
	{
		// Merges the new notifications, taken from the end of the array backwards, with the saved
		// list, newest first as well. The result is sorted, saved with the limit and made the
		// pending cache.
		if(nis == null || nis.length == 0) return;

		// Maximale Anzahl beachten
		NotificationsInfo ri = new NotificationsInfo();

		// Die neuen reinnehmen
		for(int i=nis.length-1; i>=0; i--)
		{
			NotificationInfo n = nis[i];
			if(n == null) continue;

			ri.Add(n);

			// Nur so viele speichern, wie konfiguriert
			if(ri.getCount() > myMaxNotifications) break;
		}

		// maximum an ältere reinnehmen
		if(ri.getCount() < myMaxNotifications)
		{
			// Falls, dann die letzte Liste holen...
			NotificationsInfo lastRi = NotificationsInfo.Load(ctx);
			if(lastRi != null)
			{
				NotificationInfo[] lastNis = lastRi.getNotificationInfos();
				if(lastNis != null)
				{
					for(int i=lastNis.length-1; i>=0; i--)
					{
						ri.Add(lastNis[i]);

						// Nur so viele speichern, wie konfiguriert
						if(ri.getCount() > myMaxNotifications) break;
					}
				}
			}
		}

		// Sortieren nach dem Datum
		ri.Sort();

		// Jetzt alles in die Datei speichern...
		ri.Save(ctx, myMaxNotifications);

		// Als "aktuell ungelesene" abspeichern
		SetPendingNotifications(ri.getNotificationInfos());
	}

}
