/*
 * Uploads one local file as the body of an HTTP POST on a background thread. The request can carry
 * a target e-mail address and a subject in custom headers. doInBackground reads both fields while
 * it builds the request, so callers set them through the setters before execute. The response body
 * is only logged, and the local file is removed once the attempt ends.
 */
package at.ralravex.mobilecubesandroidclient;

import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.FileEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class MobileCubesUploadTask extends AsyncTask<String, Void, Void> {

	String		mySubject;
	void		setSubject(String v) { mySubject = v; }

	String		myEMailAddress;
	void		setEMailAddress(String v) { myEMailAddress = v; }

	@Override
	protected Void doInBackground(String... params) {
		// Arguments by position: 0 is the target URI, 1 the local path of the file to send, 2 a
		// file name, and an optional 3 replaces the default Content-Type header value.
		String uri = params[0];
		String file = params[1];

		String responseString = null;
		String filename = params[2];
		String mimetype = "application/octet-stream";
		if (params.length > 3)
			mimetype = params[3];
		
		// The finally block releases the connections and deletes this file whether the upload
		// succeeds, fails or throws, so callers must pass a file they no longer need.
		File fileToUpload = new File(file);
		HttpClient httpClient = new DefaultHttpClient();
		try	{
			HttpParams httpParams = httpClient.getParams();
			// Both the connect and the read timeout are 5000 ms, so a stalled server ends the
			// attempt through the IOException branch.
			HttpConnectionParams.setConnectionTimeout(httpParams, 5000);
			HttpConnectionParams.setSoTimeout(httpParams, 5000);
			HttpPost httpPost = new HttpPost(uri);
			httpPost.addHeader("Content-Type", mimetype);
			// A header is added only for a non-empty value, and the value is Base64-encoded first;
			// for example "abc" is sent as "YWJj".
			if (myEMailAddress != null && !myEMailAddress.isEmpty())
				httpPost.addHeader("X-TargetEMailAddress", ToBase64(myEMailAddress));
			if (mySubject != null && !mySubject.isEmpty())
				httpPost.addHeader("X-MessageSubject", ToBase64(mySubject));
			httpPost.setEntity(new FileEntity(fileToUpload, "application/octet-stream"));

			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			try {
				// BasicResponseHandler returns the body as a string. For statuses of 300 and above
				// it throws HttpResponseException, a ClientProtocolException, so those responses
				// land in the first catch.
				responseString = httpClient.execute(httpPost, responseHandler);
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
				return null;
			} catch (IOException e1) {
				e1.printStackTrace();
				Log.e("Sol-IT", Log.getStackTraceString(e1));
				return null;
			}

			Log.i("Sol-IT", String.valueOf(responseString));
		} finally	{
			httpClient.getConnectionManager().shutdown();
			fileToUpload.delete();
		}

		return null;
	}

	private String ToBase64(String v) {
		// NO_WRAP keeps the encoded value on a single line, as a header value requires; getBytes
		// uses the platform default charset.
		return Base64.encodeToString(v.getBytes(), Base64.NO_WRAP);
	}
	
	@Override
	protected void onPreExecute() {
	}
	
	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
	}
}
