/*
 * Edits the sync settings: user name, password, server URL and a polling interval chosen from a
 * fixed list. onCreate fills the interval spinner and loads the stored MobileCubesSettings into
 * the fields; the menu either saves and closes, or saves and starts CheckConnectionTask to test
 * the connection. Intervals are stored in milliseconds and mapped to spinner positions through two
 * parallel arrays.
 */
package at.ralravex.mobilecubesandroidclient;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

public class SyncConfigActivity extends Activity {

    Spinner spinner;
    /**
     * Must keep the same length and order as intervals, since one spinner position indexes both.
     */
    String[] intervalLabels = {"5 Sekunden", "10 Sekunden", "30 Sekunden", "1 Minute", "3 Minuten", "5 Minuten",
            "10 Minuten", "30 Minuten", "1 Stunde", "3 Stunden", "5 Stunden"
    };
    /**
     * Milliseconds: 5000 is 5 seconds and 18000000 is 5 hours.
     */
    int[] intervals = {5000, 10000, 30000, 60000, 180000, 300000, 600000, 1800000, 3600000, 10800000, 18000000};

    EditText editTextUserName;
    EditText editTextPassword;
    EditText editTextUrl;

    /**
     * Kept from Load so Save can compare the old user name.
     */
    MobileCubesSettings mySettings;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_config);

        spinner = (Spinner) findViewById(R.id.spinnerIntervals);

        ArrayAdapter dataAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, intervalLabels);
        spinner.setAdapter(dataAdapter);

        editTextUserName = (EditText) findViewById(R.id.editTextUserName);
        editTextPassword = (EditText) findViewById(R.id.editTextPassword);
        editTextUrl = (EditText) findViewById(R.id.editTextUrl);

        Load();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.sync_config, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case R.id.action_savesettings:
                Save();
                // Save runs before finish, so the values are stored when the screen closes.
                finish();
                return true;
            case R.id.action_testsettings:
                TestConfig();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void Load() {
        mySettings = MobileCubesSettings.Load(this);
        editTextUserName.setText(mySettings.UserName);
        editTextPassword.setText(mySettings.Password);
        editTextUrl.setText(mySettings.Url);

        SetInterval(mySettings.Interval);

    }

    private void Save() {
        String userName = editTextUserName.getText().toString();
        if(mySettings == null) {
            mySettings = new MobileCubesSettings();
        } else {
            // A changed user name clears notifications before the new name is saved.
            if(!userName.equals(mySettings.UserName)) {
                // clear notifications
                CubesNotificationsService.Clear(this);
            }
        }
        mySettings.UserName = userName;
        mySettings.Password = editTextPassword.getText().toString();
        mySettings.Url = editTextUrl.getText().toString();
        mySettings.Interval = GetInterval();

        mySettings.Save(this);

    }

    private void SetInterval(int iInterval) {
        // falls back to the largest interval if none is large enough
        int iIndex = intervals.length - 1;
        for (int i = 0; i < intervals.length - 1; i++) {
            // Picks the first interval at least as long as the stored one: 45000 selects 60000,
            // while 20000000 finds none and keeps the last index. The loop skips the last entry,
            // which the fallback already covers.
            if (intervals[i] >= iInterval) {
                iIndex = i;
                break;
            }
        }
        spinner.setSelection(iIndex);
    }

    private int GetInterval() {
        // Relies on the adapter built from intervalLabels, so the spinner position indexes
        // intervals directly.
        return intervals[spinner.getSelectedItemPosition()];
    }


    private void TestConfig() {
        try {
            // Saving first makes the connection check use the values as typed.
            Save();
        } catch (Exception ex) {
            ShowMessage("Saving settings failed!");
            return;
        }

        CheckConnectionTask task = new CheckConnectionTask(this);
        task.execute();
    }

    private void ShowMessage(String sMessage) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(sMessage);
        builder.setTitle("Fehler");
        builder.setPositiveButton("OK", null);
        builder.setCancelable(true);
        builder.create().show();
        builder.setPositiveButton("Ok",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });
    }


}
