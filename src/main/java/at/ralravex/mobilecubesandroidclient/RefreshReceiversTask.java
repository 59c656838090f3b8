package at.ralravex.mobilecubesandroidclient;

import android.os.AsyncTask;

/**
 * Refreshes the user buffer in the background, then the recipient spinner of the message screen.
 */
public class RefreshReceiversTask extends AsyncTask<Long, Void, Void> {

	private MessageActivity myActivity;

	public RefreshReceiversTask(MessageActivity activity) {
		myActivity = activity;
	}

	@Override
	protected Void doInBackground(Long... params) {
		try	{
			MobileCubesClientApiHandler.RefreshUserBuffer(myActivity);
		} catch	(Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		myActivity.RefreshUserControl();
	}
}
