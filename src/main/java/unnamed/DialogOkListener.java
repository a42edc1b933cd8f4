package unnamed;

import android.app.Activity;

/** OK on the licence notice closes the app. */
public class DialogOkListener extends CancelClickListener {

    public DialogOkListener(Activity activity) {
        super(activity);
    }
}
