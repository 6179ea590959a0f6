package torlalin.check.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torlalin.check.R;

/**
 * Lists transport destinations (ID, CPID, Name) by name and reports the tapped destination.
 */
public class TransportListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String ARG_LIST = "list";

    private OnFragmentInteractionListener mListener;
    private ArrayList<JSONObject> destinations = new ArrayList<>();
    private ArrayList<String> names = new ArrayList<>();

    public TransportListFragment() {
    }

    public static TransportListFragment newInstance(JSONArray list) {
        TransportListFragment fragment = new TransportListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_LIST, list.toString());
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            try {
                JSONArray list = new JSONArray(getArguments().getString(ARG_LIST));
                for (int i = 0, count = list.length(); i < count; i++) {
                    JSONObject destination = list.getJSONObject(i);
                    destinations.add(destination);
                    names.add(destination.optString("Name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_transport_list, container, false);
        ListView listView = (ListView) view.findViewById(R.id.transportList);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListener != null) {
            mListener.onFragmentInteraction(destinations.get(position));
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
        void onFragmentInteraction(JSONObject destination);
    }
}
