/*
 * Renders one alarm JSON object per list row: the measure point name looked up through the Api
 * singleton for the checkpoint given at construction, the alarm value in degrees Celsius colored
 * by alarm type, and the alarm time reformatted for display. Rows reuse recycled views, and a
 * JSONException while reading any field stops filling the rest of that row.
 */
package torlalin.check.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import torlalin.check.R;
import torlalin.check.backend.Api;

public class AlarmAdapter extends ArrayAdapter<JSONObject> {

    /**
     * Checkpoint id passed with every measure point lookup, so all rows resolve names within this
     * one checkpoint.
     */
    private String cpId;
    private Api api;

    public AlarmAdapter(Context context, ArrayList<JSONObject> alarms, String checkpointId) {
        super(context, 0, alarms);
        cpId = checkpointId;
        api = Api.getInstance();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get data item for this position
        JSONObject item = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_alarm, parent, false);
        }
        TextView tvLeft = (TextView) convertView.findViewById(R.id.left_text);
        TextView tvSubLeft = (TextView) convertView.findViewById(R.id.left_sub_text);
        TextView tvRight = (TextView) convertView.findViewById(R.id.right_text);

        try {

            JSONObject mp = null;
            // Without a MeasurepointID, or when the lookup returns null or an object without Name,
            // the left text is blanked.
            if(item.has("MeasurepointID")) {
                String mpId = item.getString("MeasurepointID");
                mp = api.getMPbyId(cpId, mpId);
            }
            if(mp!=null && mp.has("Name")) {
                tvLeft.setText(mp.getString("Name"));
            } else {
                tvLeft.setText("");
            }

            if(item.has("Value")) {
                // AlarmType "0" colors the value blue and any other value red; with no AlarmType
                // the recycled view keeps its previous color.
                if(item.has("AlarmType")) {
                    if(item.getString("AlarmType").equals("0")) {
                        tvRight.setTextColor(getContext().getResources().getColor(R.color.blue));
                    } else {
                        tvRight.setTextColor(getContext().getResources().getColor(R.color.red));
                    }
                }

                // The value string is shown as is, so "4.5" becomes "4.5 °C".
                tvRight.setText(item.getString("Value") + " \u00B0C");
            }

            if(item.has("AlarmTS")) {

                // Expects a numeric zone offset after the seconds, such as +0100; another shape
                // throws ParseException, leaves date null and keeps the sub text unchanged.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                String dateString = item.getString("AlarmTS");
                Date date = null;
                try {
                    date = df.parse(dateString);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (date != null) {
                    // Re-renders in the device's default time zone as day.month.year hours:minutes
                    // on a 24-hour clock.
                    String formattedDate = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(date);
                    tvSubLeft.setText(formattedDate);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }

}
