/*
 * Shows one button per time-record stamp type and a text list of recent stamps. Settings arrive
 * from RefreshTimeRecordSettingsTask, started on creation and from the menu, or from storage
 * through RefreshFromStorage; both paths end in RefreshControls. A button click reads the type
 * from the button's tag and starts CreateTimeRecordStampTask for it.
 */
package at.ralravex.mobilecubesandroidclient;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class TimeClockActivity extends Activity {


    private double myLatitude;
    private double myLongitude;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_clock);

        myLongitude = 0;
        myLatitude = 0;

        LinearLayout layoutButtons = (LinearLayout) findViewById(R.id.layoutButtons);
        // The fetch is skipped when the layout has no button area.
        if (layoutButtons != null) {
            RefreshTimeRecordSetting();
        }

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_time_clock, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.action_savesettings:
                return true;

            case R.id.action_refresh_timerecordsettings:
                RefreshTimeRecordSetting();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Runs the stamp request in a task given this activity and the chosen type.
     */
    public void CreateTimeRecordStamp(TimeRecordSettings.EnumerationInfo stampType) {
        CreateTimeRecordStampTask task = new CreateTimeRecordStampTask(this, stampType);
        task.execute();
    }


    /**
     * Passes a weak reference so a running fetch doesn't keep a closed screen in memory, and the
     * task skips the update once the screen is finishing.
     */
    public void RefreshTimeRecordSetting() {
        RefreshTimeRecordSettingsTask task = new RefreshTimeRecordSettingsTask(new WeakReference<TimeClockActivity>(this));
        task.execute();
    }

    /**
     * Shows the stored settings without a server call; nothing in storage leaves the screen
     * unchanged.
     */
    void RefreshFromStorage() {
        TimeRecordSettings timeRecordSettings = MobileCubesClientApiHandler.GetTimeRecordSettingsFromStorage(this);
        if (timeRecordSettings != null) {
            RefreshControls(timeRecordSettings);
            RefreshRecentList(timeRecordSettings);
        }
    }


    /**
     * Null settings leave the screen unchanged. Every call hides the earlier buttons and adds a
     * new button per type.
     */
    public void RefreshControls(TimeRecordSettings settings) {
        if (settings == null) {
            return;
        }
        LinearLayout layout = (LinearLayout) findViewById(R.id.layoutButtons);
        if (layout != null) {
            List<TimeRecordSettings.EnumerationInfo> types = settings.getTimeRecordStampTypes();
            if (types != null) {

                // hide the earlier buttons
                for (View view : layout.getTouchables()) {
                    view.setVisibility(View.GONE);
                }

                // add buttons
                for (TimeRecordSettings.EnumerationInfo type : types) {
                    if (type != null) {
                        Button newButton = new Button(this);
                        newButton.setText(type.getLabel());
                        // The tag ties each button to its type; the click handler reads it back.
                        newButton.setTag(type);
                        layout.addView(newButton);

                        newButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Object enumInfoObj = v.getTag();
                                if (enumInfoObj != null) {
                                    TimeRecordSettings.EnumerationInfo enInfo = (TimeRecordSettings.EnumerationInfo) enumInfoObj;
                                    CreateTimeRecordStamp(enInfo);
                                }
                            }
                        });
                    }
                }
            }
        }

        // Runs even when there is no layout or type list, so the recent list is still updated.
        RefreshRecentList(settings.getRecentTimeRecordStamps());
    }

    void RefreshRecentList(TimeRecordSettings settings) {
        if (settings != null) {
            RefreshRecentList(settings.getRecentTimeRecordStamps());
        }
    }

    /**
     * A null list or missing view leaves the old text. Each non-null stamp becomes one line of
     * start, end and label, as "dd-MM-yy HH:mm - dd-MM-yy HH:mm  label", ending in CRLF.
     */
    void RefreshRecentList(List<TimeRecordSettings.TimeRecordStamp> stamps) {
        TextView recentList = (TextView) findViewById(R.id.textViewRecent);
        if (recentList == null || stamps == null) {
            return;
        }

        StringBuilder recentSb = new StringBuilder();
        for (int i = 0; i < stamps.size(); i++) {
            TimeRecordSettings.TimeRecordStamp stamp = stamps.get(i);
            if (stamp != null) {
                recentSb.append(GetDateAsString(stamp.getTimeStamp()));
                recentSb.append(" - ");
                recentSb.append(GetDateAsString(stamp.getEndTime()));
                recentSb.append("  ");
                recentSb.append(stamp.getLabel());
                recentSb.append("\r\n");
            }
        }
        recentList.setText(recentSb.toString());
    }

    private String GetDateAsString(Date date) {
        // A null date prints a placeholder of the same shape; real dates use two-digit years and a
        // 24-hour clock in the device's time zone.
        if (date == null) {
            return "__-__-__ __:__";
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yy HH:mm");
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date);
    }
}
