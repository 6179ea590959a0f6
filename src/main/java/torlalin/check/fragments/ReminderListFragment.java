/*
 * Shows correction reminders in a list and reports a tapped one, with its position, to the hosting
 * activity. That activity must implement OnFragmentInteractionListener. Data arrives either as a
 * JSON string in the arguments from newInstance or later through loadData. Both fill the items
 * list that ReminderAdapter reads, and loadData refreshes the adapter once the view exists.
 */
package torlalin.check.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torlalin.check.R;
import torlalin.check.adapters.ReminderAdapter;

/**
 * Lists the correction reminders with ReminderAdapter. loadData replaces the shown list and may
 * be called before the view exists; the list is then shown once the view is created.
 */
public class ReminderListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String ARG_LIST = "list";

    private OnFragmentInteractionListener mListener;
    /**
     * Null until data arrives, through the arguments or through loadData.
     */
    private JSONArray list = null;
    /**
     * Shared with the adapter; loadData changes it in place rather than replacing it, so the
     * adapter sees the new rows.
     */
    private ArrayList<JSONObject> items = new ArrayList<>();
    private ReminderAdapter adapter = null;

    public ReminderListFragment() {
    }

    public static ReminderListFragment newInstance(JSONArray list) {
        ReminderListFragment fragment = new ReminderListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LIST, list.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Data handed to loadData before this point is newer than the arguments.
        if (list == null && getArguments() != null) {
            try {
                loadData(new JSONArray(getArguments().getString(ARG_LIST)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_reminder_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.reminderList);
        // Built on the same items list, so any data loaded before the view existed shows at once.
        adapter = new ReminderAdapter(getActivity(), items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        return view;
    }

    public void loadData(JSONArray list) {
        this.list = list;
        items.clear();
        // Elements that are not objects are dropped, so positions index items, not the array. For
        // example, [obj, 5, obj] gives two rows, and row 1 is element 2.
        for (int i = 0, count = list.length(); i < count; i++) {
            JSONObject item = list.optJSONObject(i);
            if (item != null) {
                items.add(item);
            }
        }
        // The adapter is null before onCreateView; the new items are picked up when it is built.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // mListener is null after onDetach, and taps are then ignored.
        if (mListener != null) {
            mListener.onFragmentInteraction(items.get(position), position);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host that does not implement the listener throws at once rather than
        // failing later on a tap.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(JSONObject item, int index);
    }
}
