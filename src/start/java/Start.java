// The start: Robolectric is the app's host here. This runs the manifest's launcher activity as Android
// would start it, and prints what its screen shows. With -Dmode=N it then checks mode N's button, prints
// the screen again, and starts the app anew to show what it remembered.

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
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        ActivityController<? extends Activity> app = launch();
        String mode = System.getProperty("mode");
        if (mode != null) {
            RadioGroup modes = app.get().findViewById(app.get().getResources().getIdentifier("mode", "id", app.get().getPackageName()));
            ((CompoundButton) modes.getChildAt(Integer.parseInt(mode))).setChecked(true);
            show("After choosing mode " + mode, app.get());
            app.pause().stop().destroy();
            launch();
        }
    }

    private static ActivityController<? extends Activity> launch() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> app = Robolectric.buildActivity(launcher, intent).setup();
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        show("Started " + launcher.getName(), app.get());
        return app;
    }

    private static void show(String heading, Activity activity) {
        StringBuilder out = new StringBuilder("== " + heading + "\n");
        dump(activity.getWindow().getDecorView(), out, "");
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (!dialog.isShowing()) continue;
            out.append("-- dialog\n");
            dump(dialog.getWindow().getDecorView(), out, "");
        }
        if (ShadowToast.getTextOfLatestToast() != null) out.append("-- toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        System.out.println(out);
    }

    private static void dump(View view, StringBuilder out, String indent) {
        if (view.getVisibility() != View.VISIBLE) return;
        String name = view.getId() >>> 24 != 0 ? safeName(view) : null;
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            out.append(indent).append(name).append(":\n");
            for (int i = 0; i < spinner.getCount(); i++) {
                View item = spinner.getAdapter().getView(i, null, spinner);
                out.append(indent).append(i == spinner.getSelectedItemPosition() ? "  > " : "    ")
                        .append(((TextView) item).getText()).append('\n');
            }
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(indent);
            if (name != null) out.append(name).append(": ");
            if (view instanceof CompoundButton) out.append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ");
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) dump(((ViewGroup) view).getChildAt(i), out, indent);
        }
    }

    private static String safeName(View view) {
        try {
            return view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException notNamed) {
            return null;
        }
    }
}
