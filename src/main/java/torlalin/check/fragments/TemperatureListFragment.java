/*
 * Carries a JSON array of measuring points from newInstance to the screen. newInstance stores the
 * array as text in the arguments, onCreate parses it into mps, and onCreateView binds mps to the
 * list view. onItemClick hands the tapped entry and its row position to the attached activity.
 * That activity must implement OnFragmentInteractionListener, or onAttach throws.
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
import torlalin.check.adapters.JSONArrayAdapter;

/**
 * Lists the measuring points of a checkpoint with JSONArrayAdapter. A tap reports the point and
 * its position in the array. The list is fixed; TemperatureListActivity shows new values by
 * replacing this fragment with a new instance.
 */
public class TemperatureListFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Key under which the serialized array is kept in the fragment's arguments Bundle.
     */
    private static final String ARG_MPS = "mps";

    private OnFragmentInteractionListener mListener;
    /**
     * Filled once in onCreate and then read by both the adapter and onItemClick, so its order is
     * the row order.
     */
    private ArrayList<JSONObject> mps = new ArrayList<>();

    public TemperatureListFragment() {
    }

    public static TemperatureListFragment newInstance(JSONArray mps) {
        TemperatureListFragment fragment = new TemperatureListFragment();
        Bundle args = new Bundle();
        // The array is stored as JSON text because a Bundle cannot hold a JSONArray; onCreate
        // parses it back.
        args.putString(ARG_MPS, mps.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When the fragment was not made by newInstance there are no arguments, so mps stays empty
        // and the list shows no rows.
        if (getArguments() != null) {
            try {
                JSONArray list = new JSONArray(getArguments().getString(ARG_MPS));
                // Every entry is a measuring point, so a row's position is its index in the array.
                for (int i = 0, count = list.length(); i < count; i++) {
                    mps.add(list.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_temperature_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.temperatureList);
        listView.setAdapter(new JSONArrayAdapter(getActivity(), mps));
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListener != null) {
            // position can index mps directly because the adapter was built from this same list.
            mListener.onFragmentInteraction(mps.get(position), position);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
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
        void onFragmentInteraction(JSONObject mp, int index);
    }
}
