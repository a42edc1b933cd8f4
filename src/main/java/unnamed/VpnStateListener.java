package unnamed;

import renz.javacodez.vpn.activities.Main;

/** A message of the VPN service that waits for the main screen, such as why the VPN stopped. */
public class VpnStateListener {

    private final String message;

    public VpnStateListener(String message) {
        this.message = message;
    }

    public void attach(Main main) {
        main.showMessageDialog(message);
    }
}
