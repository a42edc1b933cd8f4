/*
 * onStartCommand looks up the profile named by the intent extra in ProfileRegistry, stops any
 * running session and starts a worker thread. The worker connects a protected socket and builds
 * the interface with a fixed address, a default route and up to two DNS servers from the stored
 * settings. It then copies packets: a second thread sends each interface packet as a two-byte
 * length followed by its bytes, while the worker writes each length-prefixed packet from the
 * server to the interface. State changes and stop reasons are posted to the main thread for every
 * registered VpnConnector.
 */
package renz.openconnect.core;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.AppSettings;
import unnamed.ProfileRegistry;
import unnamed.StringDecryptor;
import unnamed.VpnProfile;
import unnamed.VpnStateListener;

/**
 * The VPN: connects to the profile's server_address, sets up the interface and relays packets between
 * the two, counting bytes each way. The OpenConnect protocol library is native and not here: each packet
 * crosses the connection as it is, after its length.
 */
public class OpenVpnService extends VpnService {

    /**
     * These codes index stateNames; no code here uses 3, hence the empty name there.
     */
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONFIGURING = 2;
    public static final int STATE_CONNECTED = 4;
    public static final int STATE_DISCONNECTED = 5;

    public final String[] stateNames = {"", "CONNECTING", "CONFIGURING", "", "CONNECTED", "DISCONNECTED"};

    /** Waits for the main screen with the reason why the VPN stopped; boundActivity is the screen that took it. */
    public VpnStateListener stateListener;
    public Activity boundActivity;

    /**
     * tx is written only by the sending thread and rx only by the worker; VpnConnector reads both
     * from the main thread, and volatile keeps those reads current.
     */
    volatile long txBytes;
    volatile long rxBytes;
    /**
     * CopyOnWriteArrayList lets connectors add or remove themselves while a posted update
     * iterates.
     */
    final List<VpnConnector> connectors = new CopyOnWriteArrayList<>();

    private volatile int state = STATE_DISCONNECTED;
    /**
     * Identifies the current session's thread; stopVpn clears it so a thread that ends afterwards
     * knows it was stopped on purpose.
     */
    private volatile Thread worker;
    private Socket socket;
    private ParcelFileDescriptor tun;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public class LocalBinder extends Binder {

        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The system binds with SERVICE_INTERFACE and gets VpnService's own binder; any other
        // bind, such as VpnConnector's, gets LocalBinder.
        return SERVICE_INTERFACE.equals(intent.getAction()) ? super.onBind(intent) : new LocalBinder();
    }

    public int getConnectionState() {
        return state;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String key = getPackageName() + StringDecryptor.decrypt(-10414853136448L);
        // A missing intent or an unknown key gives a null profile.
        VpnProfile profile = intent == null ? null : ProfileRegistry.profiles.get(intent.getStringExtra(key));
        // Stops first so two sessions never share socket and tun.
        stopVpn();
        if (profile == null) {
            stop("No such VPN profile");
        } else {
            Thread thread = new Thread(() -> run(profile));
            worker = thread;
            thread.start();
        }
        return START_NOT_STICKY;
    }

    private void run(VpnProfile profile) {
        try {
            setState(STATE_CONNECTING);
            // The "//" prefix makes URI parse server_address as host[:port]:
            // "vpn.example.com:8443" gives port 8443, while with no port getPort is -1 and 443 is
            // used.
            URI server = URI.create("//" + profile.prefs.getString("server_address", ""));
            Socket socket = new Socket();
            this.socket = socket;
            // protect keeps this socket's traffic outside the VPN, so it does not loop back into
            // the interface being built.
            protect(socket);
            // The connect gives up after 15 seconds.
            socket.connect(new InetSocketAddress(server.getHost(), server.getPort() < 0 ? 443 : server.getPort()), 15000);

            setState(STATE_CONFIGURING);
            Builder builder = new Builder().setSession(profile.name)
                    .addAddress(InetAddress.getByName("10.0.0.2"), 32)
                    .addRoute(InetAddress.getByName("0.0.0.0"), 0);
            AppSettings settings = AppSettings.getInstance(this);
            for (long dnsKey : new long[]{-25249670176832L, -25546022920256L}) {
                String dns = settings.decoded(StringDecryptor.decrypt(dnsKey));
                // Empty settings add no DNS server.
                if (!dns.isEmpty()) builder.addDnsServer(InetAddress.getByName(dns));
            }
            ParcelFileDescriptor tun = builder.establish();
            // establish returns null when the app lacks VPN consent; throwing ends the session
            // with this message as the reason.
            if (tun == null) throw new IOException("No VPN interface: this host gave none");
            this.tun = tun;

            setState(STATE_CONNECTED);
            DataOutputStream toServer = new DataOutputStream(socket.getOutputStream());
            new Thread(() -> {
                // 32767 keeps every length positive as a short, so the receiving side reads it
                // back unchanged.
                byte[] packet = new byte[32767];
                try (FileInputStream in = new FileInputStream(tun.getFileDescriptor())) {
                    // read returns -1 once the interface is closed, ending this thread, as does an
                    // IOException from the closed socket.
                    for (int n; (n = in.read(packet)) >= 0; txBytes += n) {
                        toServer.writeShort(n);
                        toServer.write(packet, 0, n);
                    }
                } catch (IOException ignored) {
                }
            }).start();
            DataInputStream fromServer = new DataInputStream(socket.getInputStream());
            // 65535 is the largest value readUnsignedShort returns, so any announced length fits.
            byte[] packet = new byte[65535];
            try (FileOutputStream out = new FileOutputStream(tun.getFileDescriptor())) {
                while (true) {
                    int n = fromServer.readUnsignedShort();
                    // readFully blocks until all n bytes arrive, keeping packet boundaries; end of
                    // stream throws EOFException into the catch.
                    fromServer.readFully(packet, 0, n);
                    out.write(packet, 0, n);
                    rxBytes += n;
                }
            }
        } catch (Exception e) {
            // a connection that stopVpn ended stops without a reason
            if (worker == Thread.currentThread()) stop(e.toString());
        }
    }

    /** Stops with a reason that waits for the main screen. */
    private void stop(String reason) {
        synchronized (this) {
            // Clearing boundActivity means no screen has taken this reason yet.
            stateListener = new VpnStateListener(reason);
            boundActivity = null;
        }
        // Connectors are notified on the main thread.
        mainHandler.post(() -> {
            for (VpnConnector connector : connectors) connector.onMessage(reason);
        });
        stopVpn();
    }

    public void stopVpn() {
        // Cleared first, so the worker's exception from the closed socket counts as a deliberate
        // stop and gives no reason.
        worker = null;
        // Closing the socket and the interface unblocks both copy threads.
        for (Closeable open : new Closeable[]{socket, tun}) {
            try {
                if (open != null) open.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
        tun = null;
        setState(STATE_DISCONNECTED);
    }

    @Override
    public void onDestroy() {
        stopVpn();
        super.onDestroy();
    }

    private void setState(int state) {
        this.state = state;
        mainHandler.post(() -> {
            for (VpnConnector connector : connectors) connector.update();
        });
    }

    /**
     * Divides by 1024 until below 1024 or at TB: 1536 gives "1.5 KB", 500 gives "500 B" with no
     * decimals, and perSecond appends "/s".
     */
    public static String formatBytes(long bytes, boolean perSecond) {
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = 0;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, unit == 0 ? "%.0f %s%s" : "%.1f %s%s", value, units[unit], perSecond ? "/s" : "");
    }
}
