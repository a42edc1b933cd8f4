/*
 * Holds a profile's preferences store with its uuid and name, all fixed at construction.
 */
package unnamed;

import android.content.SharedPreferences;

public class VpnProfile {

    public final SharedPreferences prefs;
    public final String uuid;
    public final String name;

    public VpnProfile(SharedPreferences prefs, String uuid, String name) {
        this.prefs = prefs;
        this.uuid = uuid;
        this.name = name;
    }
}
