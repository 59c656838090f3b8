/*
 * Lets the user pick a project and record an arrival or departure for it. onCreate wires the two
 * buttons and starts a RefreshProjectsFromLocationTask. RefreshProjectsControl loads the buffered
 * project list into myProjects and fills the spinner with the project labels.
 * CreateProjectActivity maps the selected label back to a project id and starts a
 * CreateProjectActivityTask with the stored coordinates and the action text. The two methods share
 * myProjects: until a refresh has stored a non-empty list, every button press only shows a toast.
 */
package at.ralravex.mobilecubesandroidclient;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class TimeTrackingActivity extends Activity {
    /**
     * Passed as-is to CreateProjectActivityTask; within this class they keep their default of 0.
     */
    private double myLatitude;
    private double myLongitude;
    private List<DataObjectInfo> myProjects = null;
    private String provider;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time_tracking);

        Button buttonArrive = (Button) findViewById(R.id.btnArrive);
        buttonArrive.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CreateProjectActivity("Arrival");
            }
        });

        Button buttonLeave = (Button) findViewById(R.id.btnLeave);
        buttonLeave.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                CreateProjectActivity("Departure");
            }
        });

        // Runs asynchronously, so right after onCreate myProjects is still null and button presses
        // are rejected.
        RefreshProjectsFromLocation();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_time_tracking, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // Consumes the settings item without any further action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void RefreshProjectsFromLocation() {
        // The two null arguments are passed through to the task unchanged.
        new RefreshProjectsFromLocationTask(this, null, null).execute();
    }

    void RefreshProjectsControl() {
        // Cleared first, so any early return below leaves no projects and CreateProjectActivity
        // refuses to run. The spinner keeps whatever adapter it had before.
        myProjects = null;

        //
        // Get projects from buffer
        //
        try {
            final DataObjectInfoCollection projects = MobileCubesClientApiHandler.GetProjectsFromLocationFromBuffer(this);
            if (projects == null) {
                Log.d("Sol-IT", "Favorites is null");
                return;
            }

            this.myProjects = projects.getItems();
        } catch (Exception ex) {
            ex.printStackTrace();
            return;
        }

        if (this.myProjects == null || this.myProjects.size() == 0) {
            Log.d("Sol-IT", "Favorite-Items = null or length = 0");
            return;
        }

        //
        // Fill Spinner with items
        //
        final Spinner spinnerProjects = (Spinner) findViewById(R.id.spinnerProjects);
        if (spinnerProjects != null) {
            List<String> labelList = new ArrayList<String>();
            // Null entries are skipped, so spinner positions need not match list indices.
            // CreateProjectActivity therefore looks projects up by label, not by position.
            for (final DataObjectInfo projectInfo : this.myProjects) {
                if (projectInfo != null) {
                    labelList.add(projectInfo.getLabel());
                }
            }
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(TimeTrackingActivity.this,
                    android.R.layout.simple_spinner_dropdown_item, labelList);
            spinnerProjects.setAdapter(adapter);
        }
    }

    public void CreateProjectActivity(String action) {
        // Check if projects are loaded
        long projectId = -1;
        if (myProjects != null && myProjects.size() > 0) {
            final Spinner spinnerProjects = (Spinner) findViewById(R.id.spinnerProjects);
            if (spinnerProjects != null) {
                Object selectedItem = spinnerProjects.getSelectedItem();
                if (selectedItem != null) {
                    String selectedProjectLabel = selectedItem.toString();
                    // The loop does not stop at the first match, so when labels repeat, the last
                    // matching entry sets projectId.
                    for (DataObjectInfo dataObjectInfo : myProjects) {
                        if (dataObjectInfo != null && dataObjectInfo.getLabel() == selectedProjectLabel) {
                            projectId = dataObjectInfo.getID();
                        }
                    }
                }
            }
        }

        // Catches both the initial -1, which means nothing was matched or no projects are loaded,
        // and any id of 0 or below, which the settings parser uses for a missing id.
        if (projectId <= 0) {
            Toast.makeText(this, "Bitte ein Projekt auswählen und wiederholen.", Toast.LENGTH_SHORT).show();
            return;
        }

        new CreateProjectActivityTask(this, projectId, myLatitude, myLongitude, action).execute();
    }
}
