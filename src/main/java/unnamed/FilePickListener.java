/*
 * Only the first picked path is read, Base64-decoded and parsed, and its version is compared with
 * the current config's through Main.isNewerVersion. A newer config is written to the app's files
 * directory, then Main's version label and both profile and server lists are reloaded for the
 * current mode. Any failure is shown as an error toast.
 */
package unnamed;

import com.github.angads25.filepicker.controller.DialogSelectionListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import renz.javacodez.vpn.activities.Main;

/** Imports the picked config file as fetchConfig does: decoded, taken when its version is newer. */
public class FilePickListener implements DialogSelectionListener {

    private final Main main;

    public FilePickListener(Main main) {
        this.main = main;
    }

    @Override
    public void onSelectedFilePaths(String[] files) {
        // An empty selection does nothing.
        if (files.length == 0) return;
        try (InputStream in = new FileInputStream(files[0])) {
            String decrypted = ConfigEncryptor.Decoder.decrypt(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            String version = new JSONObject(decrypted).getString(StringDecryptor.decrypt(-2494933442624L));
            String currentVer = main.getConfig().getString(StringDecryptor.decrypt(-2460573704256L));
            if (!Main.isNewerVersion(main, version, currentVer)) {
                // Not newer: the current version is shown and nothing is imported.
                main.showMessageDialog(currentVer);
                return;
            }
            // Overwrites the file that getConfig reads first, storing the decoded JSON rather than
            // the Base64 form.
            try (OutputStream output = new FileOutputStream(new File(main.getFilesDir(), StringDecryptor.decrypt(-2404739129408L)))) {
                output.write(decrypted.getBytes(StandardCharsets.UTF_8));
            }
            main.configVersionView.setText(StringDecryptor.decrypt(-2529293180992L) + main.getConfig().getString(StringDecryptor.decrypt(-2572242853952L)));
            main.loadProfiles(main.settings.getMode());
            main.loadServers(main.settings.getMode());
        } catch (Exception e) {
            main.showError(e.toString());
        }
    }
}
