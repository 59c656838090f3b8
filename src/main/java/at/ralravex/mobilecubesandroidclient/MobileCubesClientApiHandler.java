package at.ralravex.mobilecubesandroidclient;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;

/**
 * Talks to the Cubes server. Every call goes to the Url setting plus "/" plus the call's name and
 * carries the user name and password as query parameters. Favorites, users and projects are kept
 * in private buffer files, the last time record settings in a private file of their own.
 */
public class MobileCubesClientApiHandler 
{
	private static final String FAVORITESBUFFERFILE = "FavoritesBuffer";
	private static final String USERBUFFERFILE = "UserBuffer";
	private static final String PROJECTSBUFFERFILE = "ProjectsBuffer";
	private static final String TIMERECORDSETTINGSFILE = "TimeRecordSettings";

	// Zeitlimit für Verbindungsaufbau und Lesen in Millisekunden
	private static final int TIMEOUT = 10000;

	// AES-Schlüssel (128 Bit) für die verschlüsselten Blobs, der Server kennt denselben
	private static final byte[] BLOBKEY = { 23, -109, -24, -105, -42, 104, 57, -4, 63, 40, -6, 113, 119, 127, -18, -110 };

	/***
	 * Holt die Notifications, die neuer als das übergebene Datum sind. Fehler des Servers stehen im Ergebnis (hasErrors).
	 */
	public static NotificationsInfo GetNewNotifications(Context ctx, Date since) throws Exception
	{
		SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMddHHmmss");
		fmt.setTimeZone(TimeZone.getTimeZone("UTC"));
		return NotificationsInfo.Load(new ByteArrayInputStream(Request(ctx, "notifications", "since", fmt.format(since))));
	}

	/***
	 * Holt höchstens 30 Notifications mit einer höheren ID als maxID.
	 */
	public static NotificationsInfo GetNewNotificationsLimited(Context ctx, long maxID) throws Exception
	{
		return NotificationsInfo.Load(new ByteArrayInputStream(Request(ctx, "notifications", "fromid", String.valueOf(maxID), "max", "30")));
	}

	public static void RefreshFavoritesBuffer(Context ctx) throws Exception
	{
		RefreshBuffer(ctx, FAVORITESBUFFERFILE, "favorites");
	}

	public static DataObjectInfoCollection GetFavoritesFromBuffer(Context ctx) throws Exception
	{
		return ReadBuffer(ctx, FAVORITESBUFFERFILE);
	}

	public static void RefreshUserBuffer(Context ctx) throws Exception
	{
		RefreshBuffer(ctx, USERBUFFERFILE, "users");
	}

	public static DataObjectInfoCollection GetCubeUsersFromBuffer(Context ctx) throws Exception
	{
		return ReadBuffer(ctx, USERBUFFERFILE);
	}

	/***
	 * Holt die buchbaren Projekte; Längen- und Breitengrad werden nur mitgeschickt, wenn sie nicht null sind.
	 */
	public static void RefreshProjectsFromLocationBuffer(Context ctx, String lng, String lat) throws Exception
	{
		RefreshBuffer(ctx, PROJECTSBUFFERFILE, "projects", "lng", lng, "lat", lat);
	}

	public static DataObjectInfoCollection GetProjectsFromLocationFromBuffer(Context ctx) throws Exception
	{
		return ReadBuffer(ctx, PROJECTSBUFFERFILE);
	}

	public static TimeRecordSettings RefreshTimeRecordSettings(Context ctx) throws Exception
	{
		return StoreTimeRecordSettings(ctx, Fetch(ctx, "timerecordsettings"));
	}

	/***
	 * Liefert die zuletzt vom Server geholten Einstellungen, null wenn keine gespeichert sind oder das Lesen fehlschlägt.
	 */
	public static TimeRecordSettings GetTimeRecordSettingsFromStorage(Context ctx)
	{
		try
		{
			if(!ctx.getFileStreamPath(TIMERECORDSETTINGSFILE).isFile())
			{
				return null;
			}
			return TimeRecordSettings.FromXml(new ByteArrayInputStream(ReadAll(ctx.openFileInput(TIMERECORDSETTINGSFILE))));
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	public static TimeRecordSettings CreateTimeRecordStamp(Context ctx, long typeID, double latitude, double longitude) throws Exception
	{
		return StoreTimeRecordSettings(ctx, Fetch(ctx, "timerecordstamp", "type", String.valueOf(typeID),
				"lat", String.valueOf(latitude), "lng", String.valueOf(longitude)));
	}

	public static void CreateProjectActivity(Context ctx, long projectID, double latitude, double longitude, String action) throws Exception
	{
		Fetch(ctx, "projectactivity", "project", String.valueOf(projectID),
				"lat", String.valueOf(latitude), "lng", String.valueOf(longitude), "action", action);
	}

	public static String GetUploadUrl(Context ctx, String filename, long parentID, long userID) throws UnsupportedEncodingException
	{
		return BuildUrl(MobileCubesSettings.Load(ctx), "upload", "filename", filename,
				"parent", String.valueOf(parentID), "receiver", String.valueOf(userID));
	}

	public static String GetSendBlobUrl(Context ctx, int typeID)
	{
		return BuildUrlUTF8(ctx, "blob", "type", String.valueOf(typeID));
	}

	/***
	 * Verschlüsselt mit AES/CBC/PKCS5Padding; der zufällige IV (16 Bytes) steht vor dem verschlüsselten Text.
	 * @return null, wenn die Verschlüsselung fehlschlägt
	 */
	public static byte[] EncryptBlob(byte[] data)
	{
		try
		{
			byte[] iv = new byte[16];
			new SecureRandom().nextBytes(iv);
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(BLOBKEY, "AES"), new IvParameterSpec(iv));
			byte[] encrypted = cipher.doFinal(data);
			byte[] blob = new byte[iv.length + encrypted.length];
			System.arraycopy(iv, 0, blob, 0, iv.length);
			System.arraycopy(encrypted, 0, blob, iv.length, encrypted.length);
			return blob;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	/***
	 * Öffnet die Notification im Browser.
	 */
	public static void ShowNotification(Activity activity, long id)
	{
		Browse(activity, BuildUrlUTF8(activity, "shownotification", "id", String.valueOf(id)));
	}

	/***
	 * Öffnet die noch nicht angezeigten Notifications im Browser.
	 */
	public static void ShowUnreadNotifications(Activity activity)
	{
		Browse(activity, BuildUrlUTF8(activity, "unreadnotifications"));
	}

	private static void Browse(Activity activity, String url)
	{
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/***
	 * Baut die URL eines Aufrufs; params sind Name und Wert abwechselnd, ein Parameter ohne Wert (null) wird weggelassen.
	 */
	private static String BuildUrl(MobileCubesSettings settings, String call, String... params) throws UnsupportedEncodingException
	{
		StringBuilder url = new StringBuilder(settings.Url + "/" + call);
		url.append("?user=").append(URLEncoder.encode(settings.UserName, "UTF-8"));
		url.append("&password=").append(URLEncoder.encode(settings.Password, "UTF-8"));
		for(int i = 0; i + 1 < params.length; i += 2)
		{
			if(params[i + 1] != null)
			{
				url.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
			}
		}
		return url.toString();
	}

	/***
	 * BuildUrl für Aufrufer ohne Fehlerbehandlung: UTF-8 gibt es immer.
	 */
	private static String BuildUrlUTF8(Context ctx, String call, String... params)
	{
		try
		{
			return BuildUrl(MobileCubesSettings.Load(ctx), call, params);
		}
		catch(UnsupportedEncodingException ex)
		{
			throw new IllegalStateException(ex);
		}
	}

	/***
	 * Führt einen GET-Aufruf aus und liefert die Antwort. Ungültige Einstellungen, ein Verbindungsfehler
	 * oder ein anderer Status als 200 werfen eine Exception.
	 */
	private static byte[] Request(Context ctx, String call, String... params) throws Exception
	{
		MobileCubesSettings settings = MobileCubesSettings.Load(ctx);
		if(settings == null)
		{
			throw new Exception("Einstellungen konnten nicht geladen werden.");
		}
		if(!settings.IsValid())
		{
			throw new Exception("Einige Einstellungen sind ungültig: " + settings.ErrorHint);
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(BuildUrl(settings, call, params)).openConnection();
		if(connection instanceof HttpsURLConnection)
		{
			((HttpsURLConnection) connection).setHostnameVerifier(new NullHostNameVerifier());
		}
		connection.setConnectTimeout(TIMEOUT);
		connection.setReadTimeout(TIMEOUT);
		try
		{
			int status = connection.getResponseCode();
			byte[] body = ReadAll(status < 400 ? connection.getInputStream() : connection.getErrorStream());
			if(status != HttpURLConnection.HTTP_OK)
			{
				NotificationsInfo answer = NotificationsInfo.Load(new ByteArrayInputStream(body));
				throw new Exception("HTTP " + status + (answer.hasErrors() ? ": " + answer.getErrors() : ""));
			}
			return body;
		}
		finally
		{
			connection.disconnect();
		}
	}

	/***
	 * Wie Request, aber auch ein exception-Element in der Antwort wirft eine Exception mit dessen Text.
	 */
	private static byte[] Fetch(Context ctx, String call, String... params) throws Exception
	{
		byte[] body = Request(ctx, call, params);
		NotificationsInfo answer = NotificationsInfo.Load(new ByteArrayInputStream(body));
		if(answer.hasErrors())
		{
			throw new Exception(answer.getErrors());
		}
		return body;
	}

	private static void RefreshBuffer(Context ctx, String filename, String call, String... params) throws Exception
	{
		DataObjectInfoCollection.FromXml(new ByteArrayInputStream(Fetch(ctx, call, params))).ToXmlFile(ctx, filename);
	}

	/***
	 * Liest eine Puffer-Datei, null wenn es sie noch nicht gibt.
	 */
	private static DataObjectInfoCollection ReadBuffer(Context ctx, String filename) throws Exception
	{
		if(!ctx.getFileStreamPath(filename).isFile())
		{
			return null;
		}
		return DataObjectInfoCollection.FromXml(new ByteArrayInputStream(ReadAll(ctx.openFileInput(filename))));
	}

	private static TimeRecordSettings StoreTimeRecordSettings(Context ctx, byte[] body) throws Exception
	{
		TimeRecordSettings settings = TimeRecordSettings.FromXml(new ByteArrayInputStream(body));
		FileOutputStream out = ctx.openFileOutput(TIMERECORDSETTINGSFILE, Context.MODE_PRIVATE);
		try
		{
			out.write(body);
		}
		finally
		{
			out.close();
		}
		return settings;
	}

	/***
	 * Liest den Stream ganz und schließt ihn; null gibt ein leeres Array.
	 */
	private static byte[] ReadAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if(in != null)
		{
			try
			{
				byte[] buffer = new byte[4096];
				int size;
				while((size = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, size);
				}
			}
			finally
			{
				in.close();
			}
		}
		return out.toByteArray();
	}
}
