/*
 * Lists the pending notifications as rows and opens a notification when its row is tapped. On
 * creation it first cancels the system notification that launched it. It then copies each non-null
 * pending notification into a string map, and the adapter binds the map's keys to the row's text
 * views. The list of maps feeds both the adapter and click handling, so row positions index it
 * directly. The list's empty view is a button that asks for unread notifications.
 */
package at.ralravex.mobilecubesandroidclient;

import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class NotificationView extends ListActivity {

	private ArrayList<Map<String, String>> myList = new ArrayList<Map<String, String>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_notification_view);

		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
		{
			NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			// The ID arrives as an int extra under this key; an intent that has extras but lacks
			// this key yields 0.
			int id = bundle.getInt("ralravex.NotificationID");
			mgr.cancel(id);
			Log.d("RalraVex", "Canceling notification: " + String.valueOf(id));
		}
		
		NotificationInfo[] notifications = CubesNotificationsService.GetPendingNotifications();
		for (int i=0; i<notifications.length; i++) {
			NotificationInfo notificationInfo = notifications[i];
			// Null entries are skipped, so row positions follow myList rather than the source
			// array.
			if (notificationInfo != null) {
				myList.add(createMap(notificationInfo));
			}
		}

		SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), myList,
				R.layout.notification_list_row, new String[] { "label", "from",
						"description", "timestamp" }, new int[] { R.id.textViewLabel,
						R.id.textViewFrom, R.id.textViewDescription, R.id.textViewTimestamp });
		setListAdapter(adapter);
		adapter.notifyDataSetChanged();
		
		// The layout's empty view must be a Button, or this cast throws.
		Button emptyButton = (Button)getListView().getEmptyView();
		emptyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ShowUnreadNotifications();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.notification_view, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {	
		return true;
	}

    @Override 
    public boolean onOptionsItemSelected(MenuItem item) { 
        // Handle item selection 
        switch (item.getItemId()) { 
        case R.id.action_settings: 
            EditSettings(); 
            return true; 
        case R.id.action_about:
        	MainActivity.DisplayAbout(this.getBaseContext());
        	return true;
        default: 
            return super.onOptionsItemSelected(item); 
        } 
    }     		
    
    private void EditSettings() {
        Intent myIntent = new Intent(this, SyncConfigActivity.class);
        this.startActivity(myIntent);
    }
    
	private void ShowUnreadNotifications() {
		MobileCubesClientApiHandler.ShowUnreadNotifications(this);
	}

	private HashMap<String, String> createMap(NotificationInfo info) {
		HashMap<String, String> map = new HashMap<String, String>();
		// The id is bound to no view; it is kept only so onListItemClick can recover the
		// notification's ID.
		map.put("id", String.valueOf(info.getID()));
        map.put("from", info.getFrom());
        map.put("label", info.getLabel());
        map.put("description", info.getDescription());
        map.put("timestamp", info.getFormatedTimeStampString());
		return map;
	}
	
	@Override
	public void onListItemClick(ListView sender, View row, int position, long id) {
		Map<String, String> map = myList.get(position);
		if (map != null) {
			String sID = map.get("id");
			if (sID != null) {
				// The decimal string that createMap stored is parsed back into the long ID.
				MobileCubesClientApiHandler.ShowNotification(this, Long.parseLong(sID, 10));
			}
		}
	}
	

}
