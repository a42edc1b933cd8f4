/*
 * Adapts a list of JSON profiles to a spinner: ArrayAdapter inflates its stock text views, and
 * both the closed and drop-down views get the item's value under nameKey as their text. The public
 * constructor uses a fixed name key; subclasses pass another key to show a different field.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.json.JSONObject;

import java.util.List;

/** A spinner's adapter over the profiles of the config, each shown by its name. */
public class ProfileAdapter extends ArrayAdapter<JSONObject> {

    private final String nameKey;

    public ProfileAdapter(Context context, List<JSONObject> items) {
        this(context, items, StringDecryptor.decrypt(-8555132297280L));
    }

    protected ProfileAdapter(Context context, List<JSONObject> items, String nameKey) {
        super(context, android.R.layout.simple_spinner_item, items);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        this.nameKey = nameKey;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return named(super.getView(position, convertView, parent), position);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return named(super.getDropDownView(position, convertView, parent), position);
    }

    private View named(View view, int position) {
        ((TextView) view).setText(getItem(position).optString(nameKey));
        return view;
    }
}
