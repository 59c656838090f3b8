/*
 * Sends a byte array as the body of one HTTP POST on a background thread. Call setBlob before
 * execute, because doInBackground wraps myBlob in the request entity and takes the target URL from
 * the first argument given to execute. The response body, or the stack trace of an IOException,
 * goes to the log, and the client's connection manager is shut down either way.
 */
package at.ralravex.mobilecubesandroidclient;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Posts the bytes set with setBlob to the URL given to execute, like MobileCubesUploadTask does
 * with a file.
 */
public class MobileCubesUploadBlobTask extends AsyncTask<String, Void, Void> {

	byte[]		myBlob;
	void		setBlob(byte[] v) { myBlob = v; }

	@Override
	protected Void doInBackground(String... params) {
		HttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParams = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
		HttpConnectionParams.setSoTimeout(httpParams, 5000);
		HttpPost httpPost = new HttpPost(params[0]);
		ByteArrayEntity entity = new ByteArrayEntity(myBlob);
		entity.setContentType("application/octet-stream");
		httpPost.setEntity(entity);
		try {
			// BasicResponseHandler throws for a status of 300 or more, and its exception is an
			// IOException, so such answers are logged by the catch below.
			Log.i("Sol-IT", String.valueOf(httpClient.execute(httpPost, new BasicResponseHandler())));
		} catch (IOException e) {
			Log.e("Sol-IT", Log.getStackTraceString(e));
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}
}
