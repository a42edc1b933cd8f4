/*
 * Base for the Robolectric tests of Main: start builds Main through its full lifecycle and idles
 * the main looper, restart destroys that instance and starts a new one, and helpers read view
 * texts, spinner entries, dialog messages and started services. The controller, Main and the
 * application are shared fields that subclasses use after calling start. After each test the
 * injector is stopped if it still runs and its static running flag is reset, so no test inherits
 * the previous one's injector.
 */
package renz.javacodez.vpn.activities;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import renz.javacodez.vpn.core.InjectorService;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts Main as Android would and idles its main looper while background work lands. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    Application app = RuntimeEnvironment.getApplication();
    ActivityController<Main> controller;
    Main main;

    Main start() {
        controller = Robolectric.buildActivity(Main.class).setup();
        main = controller.get();
        idle();
        return main;
    }

    Main restart() {
        controller.pause().stop().destroy();
        return start();
    }

    static void idle() {
        // Runs the main-looper tasks that fall due within the next 200 ms of simulated time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times with a 50 ms real sleep and a looper idle each, about 5 s in all,
        // before the final assert fails.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /** The next service that was started, past the bare intents that bound one. */
    Intent startedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        while (intent.getAction() == null && intent.getExtras() == null) intent = shadowOf(app).getNextStartedService();
        return intent;
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static List<String> names(Spinner spinner) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < spinner.getCount(); i++) {
            names.add(((TextView) spinner.getAdapter().getView(i, null, spinner)).getText().toString());
        }
        return names;
    }

    static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    @After
    public void stopInjector() {
        // The running flag is static, so it is cleared either way to keep it from carrying into
        // the next test.
        if (main != null && main.injectorService != null && InjectorService.running) main.injectorService.stop();
        InjectorService.running = false;
    }
}
