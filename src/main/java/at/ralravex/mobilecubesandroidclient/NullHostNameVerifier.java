/*
 * Checks HTTPS host names by delegating to the platform's default verifier, captured once when the
 * class loads. It logs each host that is accepted and returns the platform's verdict unchanged.
 */
package at.ralravex.mobilecubesandroidclient;

import android.util.Log;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

public class NullHostNameVerifier implements HostnameVerifier {

    private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();
 
    public boolean verify(String hostname, SSLSession session) {
        boolean accepted = PLATFORM_VERIFIER.verify(hostname, session);
        if (accepted)
            Log.i("RalraVex", "Zertifikate accepted: " + hostname);
        return accepted;
    }
}
