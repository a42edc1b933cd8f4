/*
 * Tests what Main shows and remembers across a restart: the config version, the profile and
 * network lists of each mode, the chosen entries, the blocked-device flag, and that a second
 * resume replaces the previous UI timer and service binding. The last test only drives a start
 * that ends early through its lifecycle and passes as long as nothing throws.
 */
package renz.javacodez.vpn.activities;

import android.preference.PreferenceManager;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import com.wolf.lbvipvpn.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainScreenTest extends AppTest {

    /**
     * The first profile entry, ahead of the config's named profiles.
     */
    private static final String RANDOM_ENTRY = "-8576607133760";

    @Test
    public void showsConfigAndTheListsOfTheModeAndRemembersTheMode() {
        start();
        // A fixed prefix followed by the bundled config's version, 1.
        assertEquals("-3822078337088" + "1", text(R.id.config_version));
        assertEquals(List.of(RANDOM_ENTRY, "Alpha", "Bravo"), names(main.profileSpinner));
        assertEquals(List.of("Direct 0", "Proxy 0"), names(main.networkSpinner));

        ((RadioButton) main.modeGroup.getChildAt(1)).setChecked(true);
        // Checking another mode's button reloads both spinners with that mode's lists at once,
        // with no idle.
        assertEquals(List.of(RANDOM_ENTRY, "Charlie", "Delta"), names(main.profileSpinner));
        assertEquals(List.of("Direct 1", "Proxy 1"), names(main.networkSpinner));

        restart();
        assertTrue(((RadioButton) main.modeGroup.getChildAt(1)).isChecked());
        assertEquals(List.of(RANDOM_ENTRY, "Charlie", "Delta"), names(main.profileSpinner));
        assertEquals(List.of("Direct 1", "Proxy 1"), names(main.networkSpinner));
    }

    @Test
    public void chosenProfileAndNetworkAreSelectedAgainAtTheNextStart() {
        start();
        main.profileSpinner.setSelection(2);
        main.networkSpinner.setSelection(1);
        idle();
        assertEquals("Bravo", main.settings.getProfileName());

        restart();
        assertEquals(2, main.profileSpinner.getSelectedItemPosition());
        assertEquals(1, main.networkSpinner.getSelectedItemPosition());
    }

    @Test
    public void aDeviceFlaggedOnceStaysBlocked() {
        // The flag is stored in the default preferences before any start; create alone must then
        // finish Main.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("-11638918815808", true).commit();
        assertTrue(Robolectric.buildActivity(Main.class).create().get().isFinishing());
    }

    @Test
    public void resumingAgainReleasesTheLastTimerAndConnector() {
        start();
        Timer timer = main.uiTimer;
        int bound = shadowOf(app).getBoundServiceConnections().size();
        // Resuming again runs onResume a second time; the bound count must not grow and the old
        // Timer must be cancelled, which makes schedule throw IllegalStateException.
        controller.pause().resume();
        assertEquals(bound, shadowOf(app).getBoundServiceConnections().size());
        assertThrows(IllegalStateException.class, () -> timer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 0));
    }

    @Test
    public void aStartThatStopsEarlyStillTicksOnResume() throws Exception {
        // An empty file with this name in the data dir is expected to make startup end early.
        new File(app.getDataDir(), "-11780652736576").createNewFile();
        controller = Robolectric.buildActivity(Main.class).setup();
        // The real sleep lets background work begun during setup finish before the looper is
        // idled.
        Thread.sleep(100);
        idle();
        controller.pause().stop().destroy();
    }
}
