package unnamed;

import android.os.SystemClock;

/** Keeps the state of the connection's duration timer, shared with the screen that shows it. */
public class TimerManager {

    private static final TimerManager instance = new TimerManager();

    public static TimerManager getInstance() {
        return instance;
    }

    public TimerState createState() {
        return new TimerState();
    }

    public static class TimerState {

        public boolean running;
        public long startTime;

        public synchronized void start() {
            running = true;
            startTime = SystemClock.elapsedRealtime();
        }

        public synchronized void stop() {
            running = false;
        }
    }
}
