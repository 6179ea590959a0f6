/*
 * Host is a bare FragmentActivity that implements the fragment's listener and keeps the last point
 * and index it receives. The test adds the fragment built by newInstance into android.R.id.content
 * with commitNow, so its list exists at once. It then taps the second row and checks what reached
 * the host.
 */
package torlalin.check.fragments;

import android.support.v4.app.FragmentActivity;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import torlalin.check.R;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class TemperatureListFragmentTest {

    public static class Host extends FragmentActivity implements TemperatureListFragment.OnFragmentInteractionListener {
        JSONObject mp;
        /**
         * Starts at -1 so that a tap that never arrives fails the index assertion instead of
         * matching a valid row.
         */
        int index = -1;

        @Override
        public void onFragmentInteraction(JSONObject mp, int index) {
            this.mp = mp;
            this.index = index;
        }
    }

    @Test
    public void aTapHandsOverThePointAndItsIndex() throws Exception {
        // Only the second point has a Value key, so reading "-18.5" back shows that the tapped
        // row's own JSON object reached the host.
        JSONArray mps = new JSONArray("[{\"ID\":\"7\",\"Name\":\"Fridge\",\"AlertLowEnabled\":\"1\",\"AlertUpEnabled\":\"1\",\"LowerLimit\":\"2\",\"UpperLimit\":\"7\"},"
                + "{\"ID\":\"8\",\"Name\":\"Freezer\",\"AlertLowEnabled\":\"0\",\"AlertUpEnabled\":\"0\",\"LowerLimit\":\"0\",\"UpperLimit\":\"0\",\"Value\":\"-18.5\"}]");
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, TemperatureListFragment.newInstance(mps)).commitNow();

        ListView list = (ListView) host.findViewById(R.id.temperatureList);
        // The row view for position 1 comes from the list's adapter and is passed with position 1
        // and id 1.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        assertEquals(1, host.index);
        assertEquals("8", host.mp.getString("ID"));
        assertEquals("-18.5", host.mp.getString("Value"));
    }
}
