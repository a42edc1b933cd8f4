/*
 * Each instance binds to OpenVpnService on creation and, once connected, adds itself to the
 * service's connectors so each state change calls update. update copies the service's byte
 * counters into totalStats and passes the service to onUpdate; the optional one-second tick first
 * sets deltaStats to the growth since the last update. unbind stops the tick, deregisters and
 * releases the binding.
 */
package renz.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/** Binds to OpenVpnService and reports its state and byte counts: on each change and, if asked, each second. */
public abstract class VpnConnector {

    public static class Stats {

        public long txBytes;
        public long rxBytes;
    }

    public OpenVpnService service;
    /** Bytes in the last second, and in all. */
    public final Stats deltaStats = new Stats();
    public final Stats totalStats = new Stats();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (service != null) {
                // Measured against totalStats, which every update resets, tick or state change:
                // counts of 5000 then 7048 bytes give a delta of 2048.
                deltaStats.txBytes = service.txBytes - totalStats.txBytes;
                deltaStats.rxBytes = service.rxBytes - totalStats.rxBytes;
                update();
            }
            // Reposts itself every second until unbind removes it, even while no service is bound.
            handler.postDelayed(this, 1000);
        }
    };

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((OpenVpnService.LocalBinder) binder).getService();
            service.connectors.add(VpnConnector.this);
            update();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    public VpnConnector(Context context, boolean eachSecond) {
        this.context = context;
        context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
        if (eachSecond) handler.postDelayed(tick, 1000);
    }

    void update() {
        if (service == null) return;
        totalStats.txBytes = service.txBytes;
        totalStats.rxBytes = service.rxBytes;
        onUpdate(service);
    }

    public void unbind() {
        handler.removeCallbacks(tick);
        // Removed from the list first so the service no longer calls this connector.
        if (service != null) service.connectors.remove(this);
        context.unbindService(connection);
    }

    public abstract void onUpdate(OpenVpnService service);

    public abstract void onMessage(String message);
}
