/*
 * Tests the VPN from consent to stop: the current profile's server address is pointed at a
 * loopback socket, GrantPermissionsActivity gets an OK result, and the started OpenVpnService is
 * handed its start intent by hand and dials that address. With no VPN interface from the host, the
 * service ends disconnected and Main shows the reason, the status text and zeroed traffic.
 */
package renz.javacodez.vpn.activities;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import com.wolf.lbvipvpn.app.R;

import renz.openconnect.api.GrantPermissionsActivity;
import renz.openconnect.core.OpenVpnService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class VpnTest extends AppTest {

    @Test
    public void consentStartsTheVpnForMainsProfileWhichStopsWithItsReasonWhereTheHostGivesNoInterface() throws Exception {
        // Port 0 takes any free port; the 10 s accept timeout keeps a missing connection from
        // hanging the test.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.setSoTimeout(10000);
            start();
            main.currentProfile.prefs.edit().putString("server_address", "127.0.0.1:" + server.getLocalPort()).commit();
            main.requestVpnPermission();

            Intent grant = shadowOf(app).getNextStartedActivity();
            Activity consent = Robolectric.buildActivity(GrantPermissionsActivity.class, grant).setup().get();
            // Answers the system consent request with RESULT_OK, as the user accepting would,
            // which must finish the consent screen.
            shadowOf(consent).receiveResult(shadowOf(consent).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
            assertTrue(consent.isFinishing());
            Intent vpn = startedService();
            assertEquals(OpenVpnService.class.getName(), vpn.getComponent().getClassName());

            OpenVpnService service = main.vpnSession.service;
            service.onStartCommand(vpn, 0, 1);
            // The accept shows the service dialled the profile's address before it stopped.
            try (Socket connected = server.accept()) {
                waitFor(() -> latestDialog() != null && message(latestDialog()).contains("No VPN interface"));
            }
            assertEquals(OpenVpnService.STATE_DISCONNECTED, service.getConnectionState());
            assertEquals("-11346861039680", text(R.id.status));
            assertEquals("0 B/s, 0 B in all", text(R.id.bytes_in));
            // 1536 bytes / 1024 = 1.5 KB, and true adds the per-second suffix.
            assertEquals("1.5 KB/s", OpenVpnService.formatBytes(1536, true));
        }
    }
}
