/*
 * Lets the user pick a recipient from a spinner of cube users and send a text message. Users come
 * from a buffered collection through MobileCubesClientApiHandler; the menu hands a reload to
 * RefreshReceiversTask. The last chosen recipient ID is kept in shared preferences under
 * ShareWithActivity's keys and preselected, so it must be loaded before the spinner is filled.
 * Sending checks recipient and text, saves the recipient, builds an XML document with the Base64
 * text, encrypts it, starts an upload of type 1 and closes the activity.
 */
package at.ralravex.mobilecubesandroidclient;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class MessageActivity extends Activity 
{
	private List<DataObjectInfo> myUsers = null;
	/**
	 * -1 means no saved recipient; set from preferences in onCreate and after a valid send.
	 */
	long myLastUserID = -1;	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_message);
		Button buttonSend = (Button)findViewById(R.id.btnSend);
		buttonSend.setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v) 
			{
				SendMessage();					
			}
		});	
		
		// Must run before RefreshUserControl, which uses myLastUserID to choose the preselected
		// entry.
		loadLastSelectedIDs();
		RefreshUserControl();		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		getMenuInflater().inflate(R.menu.menu_message, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
        switch (item.getItemId()) 
        {	
            case R.id.action_refreshreceivers:
            	RefreshUsers();
            	return true;
            default:
            	return super.onOptionsItemSelected(item);
        }	
	}
	
	private void RefreshUsers()
	{
		new RefreshReceiversTask(this).execute();
	}
	
	void RefreshUserControl()
	{
		// Reset first, so a failed or empty load leaves no stale user list for GetSelectedUserID.
		myUsers = null;
		DataObjectInfoCollection cubeUsers = null;
		
		try
		{
			cubeUsers = MobileCubesClientApiHandler.GetCubeUsersFromBuffer(this);			
			if(cubeUsers == null)
			{
				Log.d("Sol-IT", "CubeUser-Collection is null");
				return;
			}
			
			myUsers = cubeUsers.getItems();
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			return;
		}
		
		if(myUsers == null || myUsers.size() == 0)
		{
			Log.d("Sol-IT", "User-Items = null or length = 0");
			return;
		}

		Spinner usersControl = (Spinner) findViewById(R.id.spinnerUsers);
		if(usersControl != null)
		{
			int lastUserPosition = -1;
			List<String> userLabels = new ArrayList<String>();
			for(DataObjectInfo user: myUsers)
			{
				if(user == null)
				{
					continue;
				}
				// The position counts only labels already added, so null users do not shift it:
				// for users [A(5), null, B(7)] and saved ID 7 the labels are [A, B, ""] and
				// position 1 is selected.
				if(this.myLastUserID == user.getID())
				{
					lastUserPosition = userLabels.size();
				}
				userLabels.add(user.getLabel());
			}
			// A trailing empty entry, selected when no saved recipient matches.
			userLabels.add("");
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, userLabels);
			usersControl.setAdapter(adapter);			
			if(lastUserPosition >= 0)
			{
				usersControl.setSelection(lastUserPosition);
			}
			else
			{
				// The count is at least one here because of the empty entry.
				if(usersControl.getCount() > 0)
				{
					usersControl.setSelection(usersControl.getCount() - 1);
				}
			}
		}
	}	

	// ################## Lese und Speichere vorherigen Auswahl ##################
	
	private void loadLastSelectedIDs()
	{
		this.myLastUserID = -1;		
		try
		{
			// Keys from ShareWithActivity, so both activities read and write the same saved
			// recipient.
			SharedPreferences prefs = getSharedPreferences(ShareWithActivity.SHAREDPREFERENCESNAME, MODE_PRIVATE);
			this.myLastUserID = prefs.getLong(ShareWithActivity.PREFVALUE_PRESELECTEDUSERID, -1);
			
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	private void saveLastSelectedIDs() 
	{
		try
		{
			SharedPreferences prefs = getSharedPreferences(ShareWithActivity.SHAREDPREFERENCESNAME, MODE_PRIVATE);
			if(prefs != null)
			{
				SharedPreferences.Editor ed = prefs.edit();
				ed.putLong(ShareWithActivity.PREFVALUE_PRESELECTEDUSERID, this.myLastUserID);				
				ed.commit();
			}
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
		}		
    }	
	
	private long GetSelectedUserID()
	{
		return ShareWithActivity.GetSelectedID(this.findViewById(R.id.spinnerUsers), myUsers);
	}
	
	private void SendMessage()
	{
		long userID = GetSelectedUserID();
		// An ID of zero or less is treated as no recipient chosen.
		if(userID <= 0)
		{
			Toast.makeText(this, "Bitte zuerst einen Empfänger auswählen!", Toast.LENGTH_SHORT).show();
			return;			
		}
		
		String message = null;
		EditText txt = (EditText) findViewById(R.id.editTextBody);
		if(txt != null)
		{
			message = txt.getText().toString();
		}
		// Text made only of whitespace is rejected as well.
		if(message == null || message.length() <= 0 || message.trim().length() <= 0)
		{
			Toast.makeText(this, "Bitte verschicken Sie keine leeren Nachrichten!", Toast.LENGTH_SHORT).show();
			return;			
		}
		
		// The recipient is saved only after both checks have passed.
		myLastUserID = userID;
		saveLastSelectedIDs();
		
		byte[] blob = null;
		if(message != null )
		{
			blob = CreateBlob(message, userID);
			SendBlob(blob, 1);
			Log.d("Sol-IT", "AsyncTask MobilCubesUploadTask startet.");
			Toast.makeText(this, "Nachricht wird versendet!", Toast.LENGTH_SHORT).show();
			// The activity closes right away; the upload goes on in MobileCubesUploadBlobTask.
			this.finish();
		}
		else
		{
			Toast.makeText(this, "Error - Nothing to send!", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * For "Hi" to recipient 42 the body becomes Base64 "SGk=" with a trailing line break from
	 * Base64.DEFAULT inside the message element, recipient="42"; the XML is encoded as UTF-8 and
	 * passed to EncryptBlob.
	 */
	private byte[] CreateBlob(String message, long id)
	{
		byte[] data = null;
		try 
		{
			data = message.getBytes("UTF-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
		}	
		// Base64 keeps characters such as < or & in the message from breaking the XML.
		String base64 = new String(Base64.encode(data, Base64.DEFAULT));
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><croco version=\"1\" name=\"CubesMessage\">" + 
				"<cubesmessage recipient=\"" + id + "\">" +
				"<message>" + base64  + "</message>" +
				"</cubesmessage>" +
				"</croco>";
		try 
		{
			data = xml.getBytes("UTF-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			e.printStackTrace();
			return null;
		}
		return MobileCubesClientApiHandler.EncryptBlob(data);		
	}	
	
	private void SendBlob(byte[] blob, int typeID)
	{
		// A null or empty blob, for example when CreateBlob returned null, is dropped without an
		// upload or a message.
		if(blob == null || blob.length == 0)
		{
			return;
		}

		// The target URL is chosen by typeID, which is 1 for these messages.
		String url =  MobileCubesClientApiHandler.GetSendBlobUrl(this, typeID);	
		Log.d("Sol-IT", "SendBlob: Url = " + url);	

		MobileCubesUploadBlobTask task = new MobileCubesUploadBlobTask();
		task.setBlob(blob);		
		task.execute(url);				
	}
}
