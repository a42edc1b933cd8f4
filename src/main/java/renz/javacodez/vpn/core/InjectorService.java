/*
 * Runs a local TCP relay. A start intent with the expected action first resets any earlier relay,
 * then reads host, port and server mode from the default preferences and opens a loopback
 * ServerSocket on a free port; its accept thread starts one relay thread per client. Each relay
 * opens the remote socket, performs an HTTP CONNECT handshake when a proxy is used, then copies
 * bytes both ways on two threads. The sockets list is shared by these threads under its own lock.
 * A repeating one-minute alarm re-enters onStartCommand with the tick action to charge trial time,
 * and stop cancels it.
 */
package renz.javacodez.vpn.core;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppSettings;
import unnamed.ServiceStopRunnable;
import unnamed.StringDecryptor;

/**
 * Listens on a local port and relays each local connection to the server of the connection settings
 * that Main wrote: straight, or for server modes 2 and 5 through the HTTP proxy with a CONNECT request.
 */
public class InjectorService extends Service {

    /**
     * Static, so it outlives any one instance; set only after the listener is open and cleared by
     * stop, and onDestroy checks it so stop runs once.
     */
    public static boolean running;

    /** What Main answers: start the VPN once the injector listens; count trial time on each alarm tick. */
    public interface StatusListener {

        /**
         * Called as the last step of a successful start, after the local port is open.
         */
        void requestVpnPermission();

        /**
         * Receives the tick's seconds; false means trial time ran out, and the service then stops.
         */
        boolean checkTrialTime(int time);
    }

    public class LocalBinder extends Binder {

        public InjectorService getService() {
            return InjectorService.this;
        }
    }

    /**
     * The tick action separates alarm deliveries from a start; TICK_SECONDS is both the alarm
     * period and the time charged per tick.
     */
    private static final String ACTION_TICK = "tick";
    private static final int TICK_SECONDS = 60;

    public PowerManager.WakeLock wakeLock;
    /**
     * 1 while relaying, 0 after stop.
     */
    public int state;
    /**
     * Set by the bound client; while null, ticks charge nothing and start requests no VPN
     * permission.
     */
    public StatusListener statusListener;
    public ServerSocket serverSocket;
    /** The listening socket and every relayed connection: what ServiceStopRunnable closes. */
    public final List<Closeable> sockets = new ArrayList<>();

    /** Message 1 carries a log line. */
    public final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) Log.i("InjectorService", String.valueOf(msg.obj));
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    /**
     * Same request code, intent and flags on every call, so the PendingIntent that stop cancels
     * matches the one start scheduled.
     */
    public PendingIntent getAlarmIntent() {
        Intent tick = new Intent(this, InjectorService.class).setAction(ACTION_TICK);
        return PendingIntent.getService(this, 0, tick, PendingIntent.FLAG_IMMUTABLE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or an unknown action does nothing.
        if (intent != null && ACTION_TICK.equals(intent.getAction())) {
            // Only trial users are charged, and only while a listener is set.
            if (AppSettings.getInstance(this).isTrial() && statusListener != null
                    && !statusListener.checkTrialTime(TICK_SECONDS)) {
                stop();
            }
        } else if (intent != null && StringDecryptor.decrypt(-10032601047104L).equals(intent.getAction())) {
            start();
        }
        return START_NOT_STICKY;
    }

    private void start() {
        // Runs synchronously before anything opens, closing the tracked sockets of any earlier
        // start so two listeners never coexist.
        new ServiceStopRunnable(this).run();
        AppSettings settings = AppSettings.getInstance(this);
        // The host is stored Base64-encoded; decoded reverses it.
        String host = settings.decoded(StringDecryptor.decrypt(-25696346775616L));
        int mode = settings.preferences.getInt(StringDecryptor.decrypt(-25318389653568L), 0);
        // Only modes 2 and 5 use the proxy; a null proxyHost selects a direct connection
        // everywhere below.
        String proxyHost = mode == 2 || mode == 5 ? settings.getServerAddress() : null;
        try {
            // An empty or non-numeric port throws NumberFormatException, caught below as a
            // RuntimeException, so the service stops instead of crashing.
            int port = Integer.parseInt(settings.preferences.getString(StringDecryptor.decrypt(-25735001481280L), ""));
            // The proxy port is read only when a proxy is used; otherwise 0 stands unused.
            int proxyPort = proxyHost == null ? 0
                    : Integer.parseInt(settings.preferences.getString(StringDecryptor.decrypt(-25649102135360L), ""));
            // Port 0 lets the system pick a free port, with a backlog of 50, bound to loopback so
            // only this device can connect.
            ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            // Tracked before the accept thread starts, so a stop that races this start still
            // closes it.
            track(server);
            serverSocket = server;
            // accept blocks, so it runs on its own thread.
            new Thread(() -> accept(server, host, port, proxyHost, proxyPort)).start();
        } catch (IOException | RuntimeException e) {
            log("Cannot start: " + e);
            stopSelf();
            return;
        }
        // Reached only with the listener open; a failure returns before any wake lock or alarm is
        // set.
        running = true;
        state = 1;
        // The wake lock is reused across starts, and acquire is skipped when it is already held,
        // so the single release in stop balances it.
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "injector:relay");
        }
        if (!wakeLock.isHeld()) wakeLock.acquire();
        // 60 × 1000 = 60000 ms; the first tick comes one interval from now, and
        // ELAPSED_REALTIME_WAKEUP wakes the device for it.
        long interval = TICK_SECONDS * 1000L;
        ((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + interval, interval, getAlarmIntent());
        log("Listening on port " + serverSocket.getLocalPort() + " for " + host);
        if (statusListener != null) statusListener.requestVpnPermission();
    }

    /** Stops as Main's stopInjector does: alarm, wake lock, sockets, service. */
    public void stop() {
        ((AlarmManager) getSystemService(ALARM_SERVICE)).cancel(getAlarmIntent());
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        state = 0;
        // Sockets are closed on a new thread, off the caller's thread.
        new Thread(new ServiceStopRunnable(this)).start();
        stopForeground(true);
        running = false;
        stopSelf();
    }

    @Override
    public void onDestroy() {
        // stop clears running before its stopSelf brings the service here, so stop does not run
        // twice.
        if (running) stop();
        super.onDestroy();
    }

    private void accept(ServerSocket server, String host, int port, String proxyHost, int proxyPort) {
        // Closing the server socket makes accept throw, which ends this loop.
        while (!server.isClosed()) {
            try {
                Socket local = server.accept();
                new Thread(() -> relay(local, host, port, proxyHost, proxyPort)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void relay(Socket local, String host, int port, String proxyHost, int proxyPort) {
        // Tracked so a stop can close it while the relay is blocked.
        track(local);
        // try-with-resources closes remote once pipe(local, remote) returns.
        try (Socket remote = proxyHost == null ? new Socket(host, port) : new Socket(proxyHost, proxyPort)) {
            track(remote);
            // With a proxy, the socket reaches the proxy, and CONNECT asks it to open host:port,
            // e.g. "CONNECT example.com:443 HTTP/1.1".
            if (proxyHost != null) connectThroughProxy(remote, host + ":" + port);
            // Server-to-client copying runs on a second thread while this thread copies client to
            // server.
            new Thread(() -> pipe(remote, local)).start();
            pipe(local, remote);
        } catch (IOException e) {
            log("Relay to " + host + ":" + port + " failed: " + e);
        } finally {
            // close also drops local from sockets; on the failure paths no pipe has run, so this
            // is where local is released.
            close(local);
        }
    }

    private static void connectThroughProxy(Socket proxy, String target) throws IOException {
        OutputStream out = proxy.getOutputStream();
        // The request line, a Host header and a blank line that ends the request.
        out.write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
        InputStream in = proxy.getInputStream();
        StringBuilder head = new StringBuilder();
        // Reads one byte at a time so nothing past the response head is consumed; later bytes
        // belong to the tunnel.
        while (!head.toString().endsWith("\r\n\r\n")) {
            int b = in.read();
            // End of stream before the blank line means the proxy hung up; the partial head goes
            // into the message.
            if (b < 0) throw new IOException("Proxy closed: " + head);
            head.append((char) b);
        }
        // The status line runs up to the first CRLF, e.g. "HTTP/1.1 200 Connection established".
        String status = head.substring(0, head.indexOf("\r\n"));
        // Any 2xx with a one-digit major and minor version passes; a 407 or 5xx throws, and relay
        // logs it.
        if (!status.matches("HTTP/\\d\\.\\d 2\\d\\d.*")) throw new IOException("Proxy refused: " + status);
    }

    /** Copies one direction until it ends, then closes both sides. */
    private void pipe(Socket from, Socket to) {
        try {
            // transferTo blocks until end of stream or an error; either way both sockets close,
            // which also ends the copy in the other direction.
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (IOException ignored) {
        } finally {
            close(from);
            close(to);
        }
    }

    private void track(Closeable socket) {
        // The accept, relay and pipe threads all change sockets, so additions and removals hold
        // its lock.
        synchronized (sockets) {
            sockets.add(socket);
        }
    }

    private void close(Closeable socket) {
        try {
            // Close errors are ignored; the socket is untracked regardless.
            socket.close();
        } catch (IOException ignored) {
        }
        synchronized (sockets) {
            sockets.remove(socket);
        }
    }

    private void log(String line) {
        // Lines are handed to the main looper, so worker threads never log directly.
        handler.sendMessage(handler.obtainMessage(1, line));
    }
}
