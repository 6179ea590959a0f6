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
 * Lists the contents (ID, Type, Name) on offer by name and reports the tapped content.
 */
public class SelectContentActivityFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String ARG_LIST = "list";

    private OnFragmentInteractionListener mListener;
    private ArrayList<JSONObject> contents = new ArrayList<>();
    private ArrayList<String> names = new ArrayList<>();

    public SelectContentActivityFragment() {
    }

    public static SelectContentActivityFragment newInstance(JSONArray list) {
        SelectContentActivityFragment fragment = new SelectContentActivityFragment();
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
                    JSONObject content = list.getJSONObject(i);
                    contents.add(content);
                    names.add(content.optString("Name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_content, container, false);
        ListView listView = (ListView) view.findViewById(R.id.contentList);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (mListener != null) {
            mListener.onFragmentInteraction(contents.get(position));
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
        void onFragmentInteraction(JSONObject content);
    }
}
