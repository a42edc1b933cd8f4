package renz.javacodez.vpn.activities;

import android.preference.PreferenceManager;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;

import com.wolf.lbvipvpn.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class MainScreenTest extends AppTest {

    private static final String RANDOM_ENTRY = "-8576607133760";

    @Test
    public void showsConfigAndTheListsOfTheModeAndRemembersTheMode() {
        start();
        assertEquals("-3822078337088" + "1", text(R.id.config_version));
        assertEquals(List.of(RANDOM_ENTRY, "Alpha", "Bravo"), names(main.profileSpinner));
        assertEquals(List.of("Direct 0", "Proxy 0"), names(main.networkSpinner));

        ((RadioButton) main.modeGroup.getChildAt(1)).setChecked(true);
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
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("-11638918815808", true).commit();
        assertTrue(Robolectric.buildActivity(Main.class).create().get().isFinishing());
    }
}
