/*
 * Sets a fixed flag to true through Main's preferences editor when the dialog button is pressed;
 * apply writes it asynchronously, so the dialog closes without waiting.
 */
package unnamed;

import android.content.DialogInterface;

import renz.javacodez.vpn.activities.Main;

/** The first-run terms accepted: they are not shown again. */
public class AcceptClickListener implements DialogInterface.OnClickListener {

    private final Main main;

    public AcceptClickListener(Main main) {
        this.main = main;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        main.prefsEditor.putBoolean(StringDecryptor.decrypt(-3942337421376L), true).apply();
    }
}
