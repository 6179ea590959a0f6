/*
 * Fills a temperature list row from a measure point JSON object: the name on the left, the raw
 * value on the right, and a blue or red value color when the reading falls below the lower or
 * above the upper limit. Reading stops at the first missing required key, so a row without the
 * alert fields keeps its name and value but gets no color.
 */
package torlalin.check.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import torlalin.check.R;

public class JSONArrayAdapter extends ArrayAdapter<JSONObject> {

    /**
     * Constructor context, used for the color resource lookups.
     */
    Context ctx;
    public JSONArrayAdapter(Context context, ArrayList<JSONObject> items) {
        super(context, 0, items);
        ctx = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get data item for this position
        JSONObject item = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_temperature, parent, false);
        }
        TextView tvLeft = (TextView) convertView.findViewById(R.id.left_text);
        TextView tvRight = (TextView) convertView.findViewById(R.id.right_text);

        try {
            // Name is required; a missing Name throws before either text is set, so a recycled
            // view keeps its earlier texts.
            tvLeft.setText(item.getString("Name"));
            if(item.has("Value")) {
                tvRight.setText(item.getString("Value"));
            } else {
                tvRight.setText("");
            }


            Boolean alertLowEnabled = item.getString("AlertLowEnabled").equals("1");
            Boolean alertUpEnabled = item.getString("AlertUpEnabled").equals("1");
            double lowerLimit = item.getDouble("LowerLimit");
            double upperLimit = item.getDouble("UpperLimit");

            // optDouble gives NaN when Value is missing or not numeric, which skips all coloring.
            double temperature = item.optDouble("Value");
            if(!Double.isNaN(temperature)) {
                // A non-zero limit enables the corresponding alert
                if(!alertLowEnabled && lowerLimit != 0) {
                    alertLowEnabled = true;
                }
                if(!alertUpEnabled && upperLimit != 0) {
                    alertUpEnabled = true;
                }

                // Low is tested first; with limits 2 and 8, a value of 1.5 turns blue, 9 turns
                // red, and 5 keeps the current color.
                if(alertLowEnabled && temperature < lowerLimit) {
                    tvRight.setTextColor(ctx.getResources().getColor(R.color.blue));
                } else if (alertUpEnabled && temperature > upperLimit) {
                    tvRight.setTextColor(ctx.getResources().getColor(R.color.red));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
