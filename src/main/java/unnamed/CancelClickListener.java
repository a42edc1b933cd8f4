/*
 * A dialog button listener holding the activity it finishes; the button and dialog are ignored, so
 * any button bound to it closes the screen.
 */
package unnamed;

import android.app.Activity;
import android.content.DialogInterface;

/** Closes the screen: the first-run terms refused. */
public class CancelClickListener implements DialogInterface.OnClickListener {

    private final Activity activity;

    public CancelClickListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
