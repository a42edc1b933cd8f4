/*
 * Process-wide static preferences and editor, null until assigned.
 */
package unnamed;

import android.content.SharedPreferences;

public class AppPrefs {

    public static SharedPreferences preferences;
    public static SharedPreferences.Editor editor;
}
