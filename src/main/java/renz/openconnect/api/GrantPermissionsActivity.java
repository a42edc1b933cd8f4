/*
 * VpnService.prepare returns null when consent already exists, so onActivityResult is called
 * directly with RESULT_OK; otherwise the system dialog's result arrives there. On consent, the
 * profile extra, keyed by package name plus a suffix, is copied from the starting intent to
 * OpenVpnService; either way the activity finishes.
 */
package renz.openconnect.api;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

import renz.openconnect.core.OpenVpnService;
import unnamed.StringDecryptor;

/** Asks the user's consent to the VPN, then starts OpenVpnService for the profile that Main named. */
public class GrantPermissionsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent consent = VpnService.prepare(this);
        if (consent == null) {
            onActivityResult(0, RESULT_OK, null);
        } else {
            startActivityForResult(consent, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            String key = getPackageName() + StringDecryptor.decrypt(-10414853136448L);
            startService(new Intent(this, OpenVpnService.class).putExtra(key, getIntent().getStringExtra(key)));
        }
        finish();
    }
}
