/*
 * Base for fragments that list JSON objects. withList stores the array in the arguments as a JSON
 * string, onCreate parses it back into the parallel items and names lists, onCreateView binds
 * names to the ListView that listId finds in the subclass's layout, and a tap hands the matching
 * object to the subclass's onItemTapped.
 */
package torlalin.check.fragments;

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

/**
 * Lists the JSON objects it is given by their Name and hands the tapped one to
 * {@link #onItemTapped}; the layout holds one ListView.
 */
abstract class NameListFragment extends Fragment implements AdapterView.OnItemClickListener {

    private static final String ARG_LIST = "list";

    /**
     * Both are fixed by the subclass constructor.
     */
    private final int layout;
    private final int listId;
    private ArrayList<JSONObject> items = new ArrayList<>();
    private ArrayList<String> names = new ArrayList<>();

    NameListFragment(int layout, int listId) {
        this.layout = layout;
        this.listId = listId;
    }

    /**
     * Returns the fragment it was given, so a subclass factory can return the call directly; it
     * must be called before the fragment is added.
     */
    static <T extends NameListFragment> T withList(T fragment, JSONArray list) {
        Bundle args = new Bundle();
        args.putString(ARG_LIST, list.toString());
        fragment.setArguments(args);
        return fragment;
    }

    abstract void onItemTapped(JSONObject item);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            try {
                JSONArray list = new JSONArray(getArguments().getString(ARG_LIST));
                // A non-object element throws and ends the parse there; the items read before it
                // are kept, and items and names stay the same length.
                for (int i = 0, count = list.length(); i < count; i++) {
                    JSONObject item = list.getJSONObject(i);
                    items.add(item);
                    names.add(item.optString("Name"));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(layout, container, false);
        ListView listView = (ListView) view.findViewById(listId);
        listView.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, names));
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes items directly because the adapter shows names in the same order.
        onItemTapped(items.get(position));
    }
}
