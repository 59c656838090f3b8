/*
 * Shows the notifications pending in CubesNotificationsService as a list, one row per non-null
 * entry with label, sender, description and timestamp. onCreate registers a receiver for
 * "NEW_CUBES_NOTIFICATION" broadcasts, seeds the service's pending list from saved
 * NotificationsInfo and starts the service if the settings are valid. onStart cancels the system
 * notification whose ID came with the launching intent, then re-reads the list; onStop empties it.
 * The receiver stays registered until onDestroy, so a broadcast can refill the list while stopped.
 * The options menu starts or stops the service, enabled by whether it is running, and opens the
 * other activities.
 */
package at.ralravex.mobilecubesandroidclient;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends ListActivity 
{
	/**
	 * Package versionCode as text, or "-1" if the package info could not be read; static, so
	 * getVersion returns null until onCreate has run initVersion once.
	 */
	private static String myVersion;
	/**
	 * Backing list of the adapter, which holds this same reference, so rows are changed in place
	 * and then notifyDataSetChanged is called.
	 */
	private ArrayList<Map<String, String>> myList = new ArrayList<Map<String, String>>();
	private SimpleAdapter adapter;
	private int myUnreadNotificationsCount = 0;
	private IntentFilter intentFilter;
	private boolean myStartup = true;	
	/**
	 * Only a broadcast that carries a "ralravex.NotificationInfos" array triggers a refresh. The
	 * array itself is not used; the list is re-read from the service's pending notifications.
	 */
	private BroadcastReceiver intentReceiver = new BroadcastReceiver() 
	{
		public void onReceive(Context c, Intent i)
		{
			Bundle b = i.getExtras();
			if(b != null)
			{
				Parcelable[] infos = b.getParcelableArray("ralravex.NotificationInfos");
				if(infos != null)
				{
					RefreshNotificationList();
				}
			}
		}
	};

	/**
	 * The ID is stored as a decimal string only so onListItemClick can parse it back; it is not
	 * bound to any row view.
	 */
	private HashMap<String, String> createMap(NotificationInfo info)
	{
	    HashMap<String, String> map = new HashMap<String, String>();
	    map.put("id", "" + info.getID());
	    map.put("from", info.getFrom());
	    map.put("label", info.getLabel());
	    map.put("description", info.getDescription());
	    map.put("timestamp", info.getFormatedTimeStampString());		    
	    return map;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initVersion();
		intentFilter = new IntentFilter();
		intentFilter.addAction("NEW_CUBES_NOTIFICATION");
		// Registered here and unregistered only in onDestroy, so broadcasts are handled also while
		// the activity is stopped.
		registerReceiver(intentReceiver, intentFilter);
		
		// The keys map by position to the views: label to textViewLabel, from to textViewFrom,
		// description to textViewDescription, timestamp to textViewTimestamp.
		adapter = new SimpleAdapter(getApplicationContext(), myList, R.layout.notification_list_row,
				new String[] { "label", "from", "description", "timestamp" }, new int[] { R.id.textViewLabel, R.id.textViewFrom,
						R.id.textViewDescription, R.id.textViewTimestamp });
		setListAdapter(adapter);
		// When nothing could be loaded, the service's pending list is left as it is.
		NotificationsInfo infos = NotificationsInfo.Load(getApplicationContext());
		if(infos != null)
		{
			CubesNotificationsService.SetPendingNotifications(infos.getNotificationInfos());
		}
		myStartup = true;
		// StartService only shows a toast and returns if the settings are missing or invalid.
		StartService();		
	}

	public static String getVersion()
	{
		return myVersion;
	}

	private void initVersion() 
	{
		myVersion = "-1";
	    PackageInfo pInfo;
		try 
		{
			pInfo = getBaseContext().getPackageManager().getPackageInfo(getBaseContext().getPackageName(), 0);
			if(pInfo != null)
			{
				myVersion = String.valueOf(pInfo.versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
	}

	private void ShowUnreadNotifications()
	{
		try 
		{
			MobileCubesClientApiHandler.ShowUnreadNotifications(this);
		} 
		catch (Exception e) 
		{
			ShowMessage(e.getMessage());
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
	    Bundle extras = getIntent().getExtras();
	    if(extras != null)
	    {
			NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// getInt yields 0 when the key is absent, so 0 is treated as no notification to
			// cancel.
			int notificationID = extras.getInt("ralravex.NotificationID");
			if(notificationID != 0)
			{
				notificationManager.cancel(notificationID);
				Log.d("RalraVex", "Canceling notification: " + String.valueOf(notificationID));
			}
	    }
	    RefreshNotificationList();
	    myStartup = false;
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		// Rows are dropped while hidden and rebuilt by RefreshNotificationList in onStart.
		myList.clear();
		adapter.notifyDataSetChanged();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}
	
	@Override
	protected void onDestroy() 
	{
	    super.onDestroy();
	    unregisterReceiver(intentReceiver);
	}	

	/**
	 * A null array from the service keeps the current rows; otherwise the list is replaced,
	 * skipping null entries, so [a, null, b] gives two rows.
	 */
	public void RefreshNotificationList()
	{
		
		NotificationInfo[] notifications = CubesNotificationsService.GetPendingNotifications();
		if(notifications != null)
		{
			myList.clear();
			for(int i = 0; i < notifications.length; i++)
			{
				if(notifications[i] != null)
				{
					myList.add(createMap(notifications[i]));
				}
			}
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) 
	{
		// Runs before the menu is shown, so Start is enabled only when the service is not running
		// and Stop only when it is.
		boolean isServiceRunning = IsServiceRunning(CubesNotificationsService.class.getName());
		MenuItem menuItemStart = menu.findItem(R.id.action_startservice);
		if(menuItemStart != null)
		{
			menuItemStart.setEnabled(!isServiceRunning);
		}
		MenuItem menuItemStop = menu.findItem(R.id.action_stopservice);
		if(menuItemStop != null)
		{
			menuItemStop.setEnabled(isServiceRunning);
		}		
			
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch(item.getItemId())
		{
		case R.id.action_refresh:
			new RefreshNotificationsTask(this).execute();
			return true;
		case R.id.action_showunreadnotifications:
    		BrowseNotifications();
    		return true;		
		case R.id.action_startservice:
			StartService();
			return true;
		case R.id.action_stopservice:
			StopService();
			return true;
		case R.id.action_timetracking:
			TimeTracking();
			return true;				
		case R.id.action_settings:
			EditSettings();
			return true;
		case R.id.action_sendmessage:
			SendMessage();
			return true;						
		case R.id.action_about:
			// DisplayAbout is static and takes a context, so it gets the base context here.
			DisplayAbout(this.getBaseContext());
			return true;		
		default:
            return super.onOptionsItemSelected(item);
		}
	}		
	
	private void StartService()
	{
		// The service is started only with loaded and valid settings; otherwise a toast shows the
		// reason, including ErrorHint for invalid values.
		MobileCubesSettings settings = MobileCubesSettings.Load(this);
		if(settings == null)
		{
			Toast.makeText(this, "Einstellungen konnten nicht geladen werden.", Toast.LENGTH_SHORT).show();
			return;
		}
		if(!settings.IsValid())
		{
			Toast.makeText(this, "Einige Einstellungen sind ungültig: " + settings.ErrorHint, Toast.LENGTH_SHORT).show();
			return;	
		}
		startService(new Intent(getBaseContext(), CubesNotificationsService.class));
	}
	
	private void StopService()
	{
		stopService(new Intent(getBaseContext(), CubesNotificationsService.class));
	}
	
	private void EditSettings()
	{
		Intent intent = new Intent(this, SyncConfigActivity.class);
		startActivity(intent);
	}
	
	private void TimeTracking()
	{
		Intent intent = new Intent(this, TimeClockActivity.class);
		startActivity(intent);		
	}
	
	private void SendMessage()
	{
		Intent intent = new Intent(this, MessageActivity.class);
		startActivity(intent);
	}
	
	private boolean IsServiceRunning(String serviceName)
	{
		ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		// Integer.MAX_VALUE asks for every running service; a match compares the fully qualified
		// class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if(serviceName.equals(service.service.getClassName()))
			{
				return true;
			}
		}
		return false;		
	}

	@Override 
    public void onListItemClick(ListView l, View v, int position, long id) 
	{
        // Position indexes myList directly, which matches the rows because the adapter was built
        // over this list.
        Map<String, String> map = myList.get(position);
        if(map != null)
        {
        	String sID = map.get("id");
        	if(sID != null)
        	{
        		MobileCubesClientApiHandler.ShowNotification(this, Long.parseLong(sID, 10));
        	}
        }
    }
	
	private void BrowseNotifications()
	{
		MobileCubesClientApiHandler.ShowUnreadNotifications(this);
	}
		
	/**
	 * Shows versionName with versionCode as build number, or "<unknown>" if the package info is
	 * not found.
	 */
	static void DisplayAbout(Context context)
	{
	    PackageInfo pInfo;
	    String sAppVersion = "<unknown>";
		try 
		{
			pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			if(pInfo != null)
			{
				sAppVersion = pInfo.versionName + " (Build: " + pInfo.versionCode + ")";
			}
		} catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
	    Toast.makeText(context, "SOL-IT - MobileCubesAndroid Client - Version " + sAppVersion, Toast.LENGTH_SHORT).show();	    	
	}
	
	private void ShowMessage(String text)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(text);
		builder.setTitle("Fehler");
		builder.setPositiveButton("OK", null);
		builder.setCancelable(true);
		builder.create().show();
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() 
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				finish();
			}
		});	
	}
}
