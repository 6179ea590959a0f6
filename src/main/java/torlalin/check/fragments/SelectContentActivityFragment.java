/*
 * Shows a name list of contents and passes the JSON object of each tapped row to the attached
 * activity. Attaching to a context that does not implement OnFragmentInteractionListener throws,
 * so the host activity must implement it.
 */
package torlalin.check.fragments;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import torlalin.check.R;

/**
 * Lists the contents (ID, Type, Name) on offer by name and reports the tapped content.
 */
public class SelectContentActivityFragment extends NameListFragment {

    private OnFragmentInteractionListener mListener;

    public SelectContentActivityFragment() {
        super(R.layout.fragment_select_content, R.id.contentList);
    }

    public static SelectContentActivityFragment newInstance(JSONArray list) {
        return withList(new SelectContentActivityFragment(), list);
    }

    @Override
    void onItemTapped(JSONObject content) {
        // Taps that come after onDetach has cleared the listener are dropped without being
        // reported.
        if (mListener != null) {
            mListener.onFragmentInteraction(content);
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
