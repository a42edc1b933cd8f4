/*
 * Base screen for the app's activities: before the usual onCreate it stores the application
 * context in ProfileRegistry, and it offers config loading and a long toast for errors.
 */
package unnamed;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.wolf.lbvipvpn.app.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so profile code run during creation finds it; the application
        // context outlives this activity.
        ProfileRegistry.context = getApplicationContext();
        super.onCreate(savedInstanceState);
    }

    /** The config that fetchConfig or an import wrote, else the default one shipped with the app. */
    public JSONObject getConfig() throws JSONException {
        File file = new File(getFilesDir(), StringDecryptor.decrypt(-2404739129408L));
        // A written file takes precedence over the raw resource; read errors become JSONException,
        // so callers handle one exception type.
        try (InputStream in = file.exists() ? new FileInputStream(file) : getResources().openRawResource(R.raw.config)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new JSONException(e.toString());
        }
    }

    public void showError(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
