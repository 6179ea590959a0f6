/*
 * Renders one reminder per list row: its name, the last measured value in degrees Celsius, and the
 * last action time. The value is colored by comparing it with the upper limit of its measure
 * point, fetched from the Api singleton by MeasurepointID. A JSONException at any step ends
 * filling of that row, so later fields, including the timestamp, stay as they were.
 */
package torlalin.check.adapters;

import android.content.Context;
import android.util.Log;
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

public class ReminderAdapter extends ArrayAdapter<JSONObject> {
    /**
     * Log tag for the constructor's instance message.
     */
    static final String TAG = "ReminderAdapter";

    Context ctx;
    public ReminderAdapter(Context context, ArrayList<JSONObject> reminders) {
        super(context, 0, reminders);
        ctx = context;
        Log.i(TAG, "new instance");
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Get data item for this position
        JSONObject item = getItem(position);
        // Check if an existing view is being reused, otherwise inflate the view
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_reminder, parent, false);
        }
        TextView tvLeft = (TextView) convertView.findViewById(R.id.left_text);
        TextView tvLeftSub = (TextView) convertView.findViewById(R.id.left_sub_text);
        TextView tvRight = (TextView) convertView.findViewById(R.id.right_text);

        try {

            if(item.has("Name")) {
                tvLeft.setText(item.getString("Name"));
            }

            if (item.has("LastMeasurement")) {
                tvRight.setText(item.getString("LastMeasurement") + " \u00B0C");
                // A non-numeric value throws and skips the timestamp below.
                double lastMeasurement = item.getDouble("LastMeasurement");
                // MeasurepointID is required once LastMeasurement exists; without it the lookup,
                // the coloring and the timestamp are skipped.
                String mpId = item.getString("MeasurepointID");
                Api api = Api.getInstance();
                JSONObject mp = api.getMPbyId(mpId);
                // -1 marks no known limit: a null measure point leaves the color unchanged, and a
                // stored limit of exactly -1 does the same.
                double upperLimit = -1;
                if(mp!=null) {
                    upperLimit = mp.getDouble("UpperLimit");
                }

                if(upperLimit != -1) {
                    // Above the limit is red, otherwise blue: with UpperLimit 8, a reading of 9 is
                    // red while 8 or 7.2 is blue.
                    if(lastMeasurement > upperLimit) {
                        tvRight.setTextColor(ctx.getResources().getColor(R.color.red));
                    } else {
                        tvRight.setTextColor(ctx.getResources().getColor(R.color.blue));
                    }
                }
            } else {
                tvRight.setText("");
            }

            if(item.has("LastActionTS")) {

                // Expects date, time and a numeric zone offset; a ParseException leaves the sub
                // text unchanged.
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
                String dateString = item.getString("LastActionTS");
                try {
                    Date date = df.parse(dateString);
                    String formattedDate = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY).format(date);
                    tvLeftSub.setText(formattedDate);
                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return convertView;
    }
}
