/*
 * Reads the user name, trimmed, and the password from the login layout. If either is empty it
 * flags an error on the first empty field and stops. Otherwise it stores both Base64-encoded in
 * the default shared preferences, brings Main back to the top and closes itself.
 */
package renz.javacodez.vpn.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.wolf.lbvipvpn.app.R;

import unnamed.AppSettings;
import unnamed.BaseActivity;
import unnamed.ConfigEncryptor;
import unnamed.StringDecryptor;

/** Takes the account's user name and password, stores them where AppSettings reads them, and returns to Main. */
public class LoginActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
    }

    public void onLoginClick(View view) {
        EditText usernameView = findViewById(R.id.username);
        EditText passwordView = findViewById(R.id.password);
        String username = usernameView.getText().toString().trim();
        // The password is kept as typed, spaces included; only the user name is trimmed.
        String password = passwordView.getText().toString();
        if (username.isEmpty() || password.isEmpty()) {
            (username.isEmpty() ? usernameView : passwordView).setError("Required");
            return;
        }
        // The same keys are read back by AppSettings.getUsername and getPassword, which reverse
        // this encoding.
        AppSettings.getInstance(this).editor
                .putString(StringDecryptor.decrypt(-25859555532864L), ConfigEncryptor.encrypt(username))
                .putString(StringDecryptor.decrypt(-25906800173120L), ConfigEncryptor.encrypt(password))
                .apply();
        // CLEAR_TOP reuses a Main already in the task and closes screens above it, so finish
        // leaves Main showing.
        startActivity(new Intent(this, Main.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }
}
