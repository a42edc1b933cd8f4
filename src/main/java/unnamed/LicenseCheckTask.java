package unnamed;

import android.os.AsyncTask;

import java.net.HttpURLConnection;
import java.net.URL;

import renz.javacodez.vpn.activities.Main;

/**
 * Asks the licence server at {@link #url}. Its protocol is not known here and no licence server is,
 * so the check never passes: it always ends in the notice, with the server's answer or the error as the reason.
 */
public class LicenseCheckTask extends AsyncTask<String, Void, String> {

    /** The licence server: a setting, pointing at this machine. */
    public static String url = "http://localhost:8079/license";

    public LicenseCallback licenseCallback;

    public LicenseCheckTask(Main main) {
    }

    @Override
    protected String doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            try {
                return connection.getResponseCode() + " " + connection.getResponseMessage();
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return e.toString();
        }
    }

    @Override
    protected void onPostExecute(String reason) {
        if (licenseCallback != null) licenseCallback.onLicenseChecked(true, reason);
    }

    public interface LicenseCallback {

        void onLicenseChecked(boolean showNotice, String reason);
    }
}
