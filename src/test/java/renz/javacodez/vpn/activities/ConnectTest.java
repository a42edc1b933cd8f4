/*
 * Tests the connect path end to end on loopback sockets. connect picks a profile and a network,
 * clicks the switch and hands the started InjectorService its start intent by hand; roundTrip
 * sends one line through the injector's listening port and reads the reply. serve runs a
 * one-connection server on a fixed port whose handler either echoes or acts as an HTTP CONNECT
 * proxy, and the proxy records its request line so a test can check which target the injector
 * asked for. The servers are closed by try-with-resources when each test ends.
 */
package renz.javacodez.vpn.activities;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import com.wolf.lbvipvpn.app.R;

import renz.javacodez.vpn.core.InjectorService;
import renz.openconnect.api.GrantPermissionsActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectTest extends AppTest {

    /**
     * Written by the proxy thread before it relays, and read by the test after the reply; holds
     * only the request line, without its CRLF.
     */
    private final StringBuilder proxyRequests = new StringBuilder();

    /** Switches connect on with a profile and network, and hands the started injector its start, as Android would. */
    private void connect(int profile, int network) {
        main.profileSpinner.setSelection(profile);
        main.networkSpinner.setSelection(network);
        // Idling lets the posted selection callbacks run before the switch is clicked.
        idle();
        main.connectSwitch.performClick();
        Intent started = startedService();
        assertEquals(InjectorService.class.getName(), started.getComponent().getClassName());
        // Robolectric does not call onStartCommand for a started service, so it is called here
        // with start id 1.
        main.injectorService.onStartCommand(started, 0, 1);
    }

    private String roundTrip() throws Exception {
        try (Socket local = new Socket(InetAddress.getLoopbackAddress(), main.injectorService.serverSocket.getLocalPort())) {
            local.getOutputStream().write("ping\n".getBytes(StandardCharsets.US_ASCII));
            // readLine returns the echoed "ping" without its newline.
            return new BufferedReader(new InputStreamReader(local.getInputStream())).readLine();
        }
    }

    @Test
    public void relaysStraightToTheServerAndStartsTheVpnWithTheProfilesCredentials() throws Exception {
        try (ServerSocket server = serve(18443, this::echo)) {
            start();
            // Profile entry 2 and network entry 0; the asserts below expect Bravo's username and
            // name in the settings.
            connect(2, 0);
            assertEquals("bravo", main.settings.getUsername());
            assertEquals("Bravo", main.settings.getProfileName());
            assertEquals("ping", roundTrip());
            assertEquals(GrantPermissionsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

            // Three seconds of simulated time let the duration timer tick; the wait then needs the
            // seconds to be between 01 and 09, e.g. "00h 00m 03s".
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            waitFor(() -> text(R.id.duration).startsWith("00h 00m 0") && !text(R.id.duration).endsWith("00s"));
        }
    }

    @Test
    public void relaysThroughTheProxyWithConnect() throws Exception {
        try (ServerSocket server = serve(18443, this::echo); ServerSocket proxy = serve(13128, this::proxy)) {
            start();
            connect(1, 1);
            assertEquals("ping", roundTrip());
            // The proxy saw the injector's CONNECT for the echo server's address and port.
            assertEquals("CONNECT 127.0.0.1:18443 HTTP/1.1", proxyRequests.toString());
        }
    }

    @Test
    public void aProfileWithoutCredentialsOutsideTheTrialOpensLogin() {
        start();
        // With the stored trial flag false, profile 1 is expected to open LoginActivity instead of
        // starting the injector.
        main.settings.editor.putBoolean("trial", false).commit();
        main.profileSpinner.setSelection(1);
        idle();
        main.connectSwitch.performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(InjectorService.running);
    }

    @Test
    public void trialTimeAddsUpAndTheAlarmStopsTheInjectorPast72Hours() throws Exception {
        start();
        // 72 * 3600 is 72 hours in seconds; both calls still return true, and only after the alarm
        // has stopped the injector does even checkTrialTime(0) return false.
        assertTrue(main.checkTrialTime(72 * 3600));
        assertTrue(main.checkTrialTime(3600));
        connect(1, 0);
        assertTrue(InjectorService.running);
        ServerSocket listening = main.injectorService.serverSocket;

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The alarm's PendingIntent is unwrapped to the intent it would send, which is handed to
        // the service as start id 2 in place of Android firing it.
        Intent tick = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        main.injectorService.onStartCommand(tick, 0, 2);
        assertFalse(InjectorService.running);
        // The socket may be closed after onStartCommand returns, so the test polls for it.
        waitFor(listening::isClosed);
        assertFalse(main.checkTrialTime(0));
    }

    private interface Handler {
        void handle(Socket socket) throws Exception;
    }

    private static ServerSocket serve(int port, Handler handler) throws Exception {
        // Backlog of 5, bound to loopback; if the fixed port is already taken the test fails here.
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
        // Accepts a single connection on a background thread and closes it when the handler
        // returns; handler errors are swallowed so only the test's asserts decide.
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                handler.handle(socket);
            } catch (Exception ignored) {
            }
        }).start();
        return server;
    }

    private void echo(Socket socket) throws Exception {
        // Copies every byte back until the peer ends its output.
        socket.getInputStream().transferTo(socket.getOutputStream());
    }

    /** An HTTP proxy that takes one CONNECT and relays it to the server. */
    private void proxy(Socket client) throws Exception {
        InputStream in = client.getInputStream();
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n")) head.append((char) in.read());
        String request = head.substring(0, head.indexOf("\r\n"));
        proxyRequests.append(request);
        String[] target = request.split(" ")[1].split(":");
        try (Socket server = new Socket(target[0], Integer.parseInt(target[1]))) {
            OutputStream out = client.getOutputStream();
            // The 200 reply goes out before any relaying so the client knows the tunnel is open.
            out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            // Server-to-client runs on its own thread while this thread copies client-to-server,
            // so both directions flow at once.
            new Thread(() -> {
                try {
                    server.getInputStream().transferTo(out);
                } catch (Exception ignored) {
                }
            }).start();
            in.transferTo(server.getOutputStream());
        }
    }
}
