/*
 * Fetches the time-record settings on a background thread and hands them to the time clock screen
 * on the UI thread. The activity is reached only through a weak reference, which is checked in
 * both steps, so a closed or finishing screen is neither updated nor kept in memory. A failed
 * fetch is printed and leaves the settings null, which RefreshControls ignores.
 */
package at.ralravex.mobilecubesandroidclient;

import android.os.AsyncTask;

import java.lang.ref.WeakReference;

class RefreshTimeRecordSettingsTask extends AsyncTask<Long, Void, Void> {
    private final WeakReference<TimeClockActivity> timeClockActivity;

    /**
     * Written in doInBackground and read in onPostExecute, which AsyncTask runs in that order.
     */
    private TimeRecordSettings myTimeRecordSettings;

    RefreshTimeRecordSettingsTask(WeakReference<TimeClockActivity> timeClockActivity) {
        this.timeClockActivity = timeClockActivity;
    }


    @Override
    protected Void doInBackground(Long... args) {
        try {
            TimeClockActivity activity = timeClockActivity.get();
            if (activity == null || activity.isFinishing()) {
                return null;
            }
            myTimeRecordSettings = MobileCubesClientApiHandler.RefreshTimeRecordSettings(activity);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    @Override
    public void onPostExecute(Void result) {
        TimeClockActivity activity = timeClockActivity.get();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.RefreshControls(myTimeRecordSettings);
    }
}
