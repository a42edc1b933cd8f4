package unnamed;

import android.app.Activity;
import android.util.Log;

/** Logs an uncaught exception and closes the screen that installed it, instead of leaving it broken. */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

    private final Activity activity;

    public CrashHandler(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable error) {
        Log.e("CrashHandler", "Uncaught in " + thread.getName(), error);
        activity.finish();
    }
}
