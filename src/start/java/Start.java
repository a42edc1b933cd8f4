// The start: Robolectric is the app's host here. This starts the manifest's launcher activity as Android
// would and prints what its screen shows. With -Dmode=N it then checks mode N, prints the screen again,
// and starts the app anew to show what it remembered.

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ActivityController<? extends Activity> app = launch();
        String mode = System.getProperty("mode");
        if (mode == null) return;
        Activity main = app.get();
        // The radio group is looked up by its resource name "mode" through the app's resources,
        // and the mode number is the index of the child button to check.
        RadioGroup modes = main.findViewById(main.getResources().getIdentifier("mode", "id", main.getPackageName()));
        ((CompoundButton) modes.getChildAt(Integer.parseInt(mode))).setChecked(true);
        show("Mode " + mode + " checked", main);
        // The activity is taken through pause, stop and destroy first, so the relaunch is a new
        // instance that must rebuild its screen from what was stored.
        app.pause().stop().destroy();
        launch();
    }

    private static ActivityController<? extends Activity> launch() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        // The intent comes from the manifest's launcher entry; a package without one yields null
        // and the next line throws.
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> app = Robolectric.buildActivity(launcher, intent).setup();
        // Idles the main looper 100 ms of simulated time per round for 30 rounds, about 3 s in
        // all, while the 20 ms real sleeps let background threads post their results.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        show("Started " + launcher.getName(), app.get());
        return app;
    }

    private static void show(String heading, Activity activity) {
        StringBuilder out = new StringBuilder("== " + heading + "\n");
        dump(activity.getWindow().getDecorView(), out);
        // Dialogs have their own windows, so each one still showing is dumped after the activity's
        // tree under a dialog marker.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) dump(dialog.getWindow().getDecorView(), out.append("-- dialog\n"));
        }
        System.out.println(out);
    }

    private static void dump(View view, StringBuilder out) {
        // A hidden or gone view is skipped with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Spinners are ViewGroups too but print as leaves, listing every adapter item rather than
        // the one child they show.
        if (view instanceof ViewGroup && !(view instanceof Spinner)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), out);
            return;
        }
        // Resource ids are above 0xffffff, so generated ids and NO_ID get no name prefix.
        if (view.getId() > 0xffffff) out.append(view.getResources().getResourceEntryName(view.getId())).append(": ");
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            for (int i = 0; i < spinner.getCount(); i++) {
                View item = spinner.getAdapter().getView(i, null, spinner);
                // The selected item is marked, e.g. with three items and position 1 selected: "
                // A", "  > B", "    C", each on its own line.
                out.append(i == spinner.getSelectedItemPosition() ? "\n  > " : "\n    ").append(((TextView) item).getText());
            }
        } else if (view instanceof TextView) {
            // Checkable widgets get a "(x) " or "( ) " mark before their text.
            if (view instanceof CompoundButton) out.append(((CompoundButton) view).isChecked() ? "(x) " : "( ) ");
            out.append(((TextView) view).getText());
        }
        out.append('\n');
    }
}
