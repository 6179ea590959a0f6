/*
 * Shows a name list of transport destinations and passes the JSON object of each tapped row to the
 * attached activity. Attaching to a context that does not implement OnFragmentInteractionListener
 * throws.
 */
package torlalin.check.fragments;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import torlalin.check.R;

/**
 * Lists transport destinations (ID, CPID, Name) by name and reports the tapped destination.
 */
public class TransportListFragment extends NameListFragment {

    private OnFragmentInteractionListener mListener;

    public TransportListFragment() {
        super(R.layout.fragment_transport_list, R.id.transportList);
    }

    public static TransportListFragment newInstance(JSONArray list) {
        return withList(new TransportListFragment(), list);
    }

    @Override
    void onItemTapped(JSONObject destination) {
        // Taps that come after onDetach has cleared the listener are dropped without being
        // reported.
        if (mListener != null) {
            mListener.onFragmentInteraction(destination);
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
