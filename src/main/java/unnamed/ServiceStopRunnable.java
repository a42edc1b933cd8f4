/*
 * Closes each Closeable in the injector service's shared sockets list and then empties the list,
 * all under the list's own lock.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;

import renz.javacodez.vpn.core.InjectorService;

/** Closes the injector's listening socket and every connection it relays. */
public class ServiceStopRunnable implements Runnable {

    private final InjectorService service;

    public ServiceStopRunnable(InjectorService service) {
        this.service = service;
    }

    @Override
    public void run() {
        synchronized (service.sockets) {
            for (Closeable socket : service.sockets) {
                try {
                    // A close that throws is ignored, so the loop still reaches the rest.
                    socket.close();
                } catch (IOException ignored) {
                }
            }
            service.sockets.clear();
        }
    }
}
