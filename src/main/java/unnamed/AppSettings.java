package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class AppSettings {

    public final SharedPreferences preferences;
    public final SharedPreferences.Editor editor;

    private AppSettings(Context context) {
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        editor = preferences.edit();
    }

    public static AppSettings getInstance(Context context) {
        return new AppSettings(context);
    }

    /** A new user starts in trial: connecting needs no account, and the trial time is counted. */
    public boolean isTrial() {
        return preferences.getBoolean("trial", true);
    }

    public void setActive(boolean active) {
        editor.putBoolean("active", active).apply();
    }

    public int getMode() {
        return preferences.getInt(StringDecryptor.decrypt(-26447966052416L), 0);
    }

    public String getUsername() {
        return decoded(StringDecryptor.decrypt(-25859555532864L));
    }

    public String getPassword() {
        return decoded(StringDecryptor.decrypt(-25906800173120L));
    }

    /** The host that the injector connects to first: the proxy for server modes 2 and 5 (encoded). */
    public void setServerAddress(String address) {
        editor.putString("server_address", address).apply();
    }

    public String getServerAddress() {
        return decoded("server_address");
    }

    public String getProfileName() {
        return preferences.getString(StringDecryptor.decrypt(-23682007113792L), "");
    }

    public String getServerName() {
        return preferences.getString(StringDecryptor.decrypt(-23488733585472L), "");
    }

    /** A value that Main stored through ConfigEncryptor.encrypt, decoded; "" when there is none. */
    public String decoded(String key) {
        return ConfigEncryptor.Decoder.decrypt(preferences.getString(key, ""));
    }
}
