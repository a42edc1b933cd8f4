package unnamed;

import android.content.Context;

import org.json.JSONObject;

import java.util.List;

/** A spinner's adapter over the servers of the config, each shown by its name. */
public class ServerAdapter extends ProfileAdapter {

    public ServerAdapter(Context context, List<JSONObject> items) {
        super(context, items, StringDecryptor.decrypt(-5424101138496L));
    }
}
