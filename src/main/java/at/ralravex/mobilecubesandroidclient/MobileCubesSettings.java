package at.ralravex.mobilecubesandroidclient;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The connection settings: user name, password, server URL and polling interval. They are kept
 * in the app's private shared preferences.
 */
public class MobileCubesSettings 
{
	private static final String SHAREDPREFERENCESNAME = "mcacsettings";

	public String UserName = "";
	public String Password = "";
	public String Url = "";

	/**
	 * Milliseconds; five minutes while nothing is saved.
	 */
	public int Interval = 60 * 5 * 1000;

	/**
	 * Says why IsValid() returned false.
	 */
	public String ErrorHint = "";

	/***
	 * Lädt die gespeicherten Einstellungen, oder die Vorgaben, wenn noch nichts gespeichert wurde
	 * @param ctx
	 * @return null, wenn das Lesen fehlschlägt
	 */
	public static MobileCubesSettings Load(Context ctx)
	{
		try
		{
			SharedPreferences prefs = ctx.getSharedPreferences(SHAREDPREFERENCESNAME, Context.MODE_PRIVATE);
			MobileCubesSettings settings = new MobileCubesSettings();
			settings.UserName = prefs.getString("username", settings.UserName);
			settings.Password = prefs.getString("password", settings.Password);
			settings.Url = prefs.getString("url", settings.Url);
			settings.Interval = prefs.getInt("interval", settings.Interval);
			return settings;
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	public void Save(Context ctx)
	{
		SharedPreferences.Editor ed = ctx.getSharedPreferences(SHAREDPREFERENCESNAME, Context.MODE_PRIVATE).edit();
		ed.putString("username", UserName);
		ed.putString("password", Password);
		ed.putString("url", Url);
		ed.putInt("interval", Interval);
		ed.commit();
	}

	public boolean IsValid()
	{
		ErrorHint = "";
		if(UserName == null || UserName.trim().length() == 0)
		{
			ErrorHint = "Benutzername fehlt.";
		}
		else if(Url == null || Url.trim().length() == 0)
		{
			ErrorHint = "URL fehlt.";
		}
		else if(!Url.startsWith("http://") && !Url.startsWith("https://"))
		{
			ErrorHint = "URL muss mit http:// oder https:// beginnen.";
		}
		return ErrorHint.length() == 0;
	}
}
