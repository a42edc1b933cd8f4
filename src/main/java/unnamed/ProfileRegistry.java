package unnamed;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** The VPN profiles of this process by uuid; BaseActivity sets the context that their preferences live in. */
public class ProfileRegistry {

    public static Context context;
    public static final Map<String, VpnProfile> profiles = new HashMap<>();

    public static String makeName(String server, int index) {
        return index == 0 ? server : server + " (" + index + ")";
    }

    public static VpnProfile findByName(String name) {
        for (VpnProfile profile : profiles.values()) {
            if (profile.name.equals(name)) return profile;
        }
        return null;
    }
}
