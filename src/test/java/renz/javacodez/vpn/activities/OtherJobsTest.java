/*
 * Tests Main's remaining jobs: the terms and licence dialogs, the notice, importing a config
 * through the menu and the file picker, logging out into LoginActivity, ad reloads with the reward
 * toast, and the crash handler. Dialogs are found among the shown ones by their positive button's
 * text, and menu items are clicked by calling the popup's listener directly. importFile writes a
 * file to external storage, answers the permission request that the import item makes, and picks
 * that file in the picker dialog.
 */
package renz.javacodez.vpn.activities;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import androidx.appcompat.app.AlertDialog;

import com.github.angads25.filepicker.model.FileListItem;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.wolf.lbvipvpn.app.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import unnamed.AppSettings;
import unnamed.ConfigEncryptor;
import unnamed.RewardAdCallback;
import unnamed.RewardEarnedListener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OtherJobsTest extends AppTest {

    /**
     * Positive-button texts by which the terms dialog and the licence notice are found.
     */
    private static final String TERMS_ACCEPT = "-4736906371136";
    private static final String LICENCE_OK = "-9259506933824";

    private static AlertDialog dialogWithButton(String text) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing count, so a dismissed one with the same button text is
            // passed over; null means none is open.
            if (dialog instanceof AlertDialog && dialog.isShowing()
                    && ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString().equals(text)) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void termsCancelledCloseAndAcceptedAreNotShownAgain() {
        start();
        // Declining the terms must finish Main.
        dialogWithButton(TERMS_ACCEPT).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(main.isFinishing());

        restart();
        // The terms come back on the restart after the decline; once accepted, the next restart
        // opens none.
        dialogWithButton(TERMS_ACCEPT).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        restart();
        assertNull(dialogWithButton(TERMS_ACCEPT));
    }

    @Test
    public void licenceCheckEndsInTheNoticeWithItsReasonAndOkCloses() throws Exception {
        start();
        // The licence check ends asynchronously, so the test polls until its notice opens.
        waitFor(() -> dialogWithButton(LICENCE_OK) != null);
        AlertDialog notice = dialogWithButton(LICENCE_OK);
        assertFalse(message(notice).isEmpty());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void noticeShowsTheConfigsMessage() throws Exception {
        start();
        main.findViewById(R.id.show_notif).performClick();
        // The notice's text must equal the config's value under this key.
        assertEquals(main.getConfig().getString("-4865755390016"), message(latestDialog()));
    }

    private void menu(int item) {
        main.findViewById(R.id.menu_btn).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup is not shown on screen here; its click listener gets the menu item directly.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
    }

    /** Picks a file in the file picker that the import menu item opened, as a user would. */
    private void importFile(String content) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "picked.conf");
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        menu(R.id.import_config);
        // The import item first requests storage permission with request code 0; granting it and
        // answering with PERMISSION_GRANTED is what opens the picker.
        assertEquals(0, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        main.onRequestPermissionsResult(0, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Dialog picker = latestDialog();
        ListView files = picker.findViewById(com.github.angads25.filepicker.R.id.fileList);
        // Clicks the entry whose name matches to mark it; the select button then hands the marked
        // file to Main.
        for (int i = 0; i < files.getCount(); i++) {
            if (((FileListItem) files.getAdapter().getItem(i)).getFilename().equals(file.getName())) {
                files.performItemClick(files.getAdapter().getView(i, null, files), i, i);
            }
        }
        picker.findViewById(com.github.angads25.filepicker.R.id.select).performClick();
    }

    @Test
    public void importTakesANewerConfigFileAndRefusesOneThatIsNot() throws Exception {
        start();
        importFile("not a config");
        // Text that is no config is refused with a toast and leaves the version at 1.
        assertTrue(ShadowToast.getTextOfLatestToast().length() > 0);
        assertEquals("-38220783370881", text(R.id.config_version));

        JSONObject config = main.getConfig();
        // Sets each of the four version keys to "2" so the copy counts as newer, and renames the
        // first profile so the import can be seen.
        for (String version : new String[]{"-2494933442624", "-2460573704256", "-2572242853952", "-3865028010048"}) config.put(version, "2");
        config.getJSONArray("-11475710058560").getJSONObject(0).put("-8555132297280", "Imported");
        // The import reads the same encrypted form that ConfigEncryptor writes.
        importFile(ConfigEncryptor.encrypt(config.toString()));
        // Right after an import the label differs from the one shown at start; after the restart
        // the usual label shows version 2, so the import was kept.
        assertEquals("-2529293180992" + "2", text(R.id.config_version));
        // Index 1 because index 0 is the fixed first entry.
        assertEquals("Imported", names(main.profileSpinner).get(1));
        restart();
        assertEquals("-3822078337088" + "2", text(R.id.config_version));
    }

    @Test
    public void logOutOpensLoginWhichRefusesAnEmptyFieldAndStoresTheAccount() {
        start();
        menu(R.id.logout);
        assertTrue(main.isFinishing());
        // Logging out started LoginActivity, which is built here from that very intent.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("user");
        login.findViewById(R.id.login).performClick();
        // With the password empty, an error is set on its field and the screen stays open.
        assertNotNull(((EditText) login.findViewById(R.id.password)).getError());
        assertFalse(login.isFinishing());

        ((EditText) login.findViewById(R.id.password)).setText("secret");
        login.findViewById(R.id.login).performClick();
        assertTrue(login.isFinishing());
        assertEquals(Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // The account is read back from the shared AppSettings instance.
        AppSettings settings = AppSettings.getInstance(app);
        assertEquals("user", settings.getUsername());
        assertEquals("secret", settings.getPassword());
    }

    @Test
    public void closedAdsLoadTheNextAndTheRewardIsAnswered() {
        start();
        InterstitialAd interstitial = main.interstitialAd;
        // Showing the interstitial must leave Main holding a different, non-null one.
        interstitial.show(main);
        assertNotNull(main.interstitialAd);
        assertNotSame(interstitial, main.interstitialAd);

        RewardedAd rewarded = main.rewardedAd;
        // RewardAdCallback is attached by hand; show then hands the reward to
        // RewardEarnedListener, whose toast joins amount 1 and type "reward".
        rewarded.setFullScreenContentCallback(new RewardAdCallback(main));
        rewarded.show(main, new RewardEarnedListener(main));
        assertEquals("1 reward", ShadowToast.getTextOfLatestToast());
        assertNotSame(rewarded, main.rewardedAd);
    }

    @Test
    public void crashHandlerClosesMain() {
        start();
        // The default uncaught-exception handler in place after start is called directly, and Main
        // must finish.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException());
        assertTrue(main.isFinishing());
    }
}
