/*
 * Dispatches the popup menu's item ids to Main: update fetches the config, import first asks for
 * storage read permission, and logout and exit call Main's click handlers with a null view.
 * Returning true marks the click handled; an unknown id returns false so the menu can pass it on.
 */
package unnamed;

import android.Manifest;
import android.view.MenuItem;
import android.widget.PopupMenu;

import androidx.core.app.ActivityCompat;

import com.wolf.lbvipvpn.app.R;

import renz.javacodez.vpn.activities.Main;

/** main_menu: each item reaches a job of Main. */
public class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

    private final Main main;

    public MenuItemClickListener(Main main) {
        this.main = main;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.update_config:
                main.fetchConfig();
                return true;
            case R.id.import_config:
                // Main.onRequestPermissionsResult opens the file picker for request 0
                ActivityCompat.requestPermissions(main, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 0);
                return true;
            case R.id.logout:
                main.onLogoutClick(null);
                return true;
            case R.id.exit:
                main.onExitClick(null);
                return true;
        }
        return false;
    }
}
