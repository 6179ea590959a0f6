/*
 * Runs the scanning screen: it first loads server parameters, retrying on failure, and only then
 * builds a pager with a scanner tab, a reminder list tab and an optional hierarchy tab. Decoded QR
 * codes are routed in one of two ways. A locally known checkpoint opens the activity for its
 * feature. Any other ID is checked with the device action request and may open the device action
 * screen. Two fields are shared across callbacks: qrCodeResult suppresses repeated scans of the
 * same code until it is cleared, and correctionList caches the reminder data handed to the list
 * fragment.
 */
package torlalin.check.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import torlalin.check.R;
import torlalin.check.backend.Api;
import torlalin.check.backend.ResponseHandler;
import torlalin.check.fragments.QRCodeFragment;
import torlalin.check.fragments.ReminderListFragment;
import torlalin.check.fragments.TreeFragment;
import torlalin.check.helpers.ActionBarHelper;

public class ScanActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, QRCodeFragment.QRCodeListener, ReminderListFragment.OnFragmentInteractionListener {
    private static String TAG = "ScanActivity";
    /**
     * Static and reassigned in every onCreate from Api.getInstance(); it must be set before
     * getParameters runs, because that method calls api.parameter immediately.
     */
    private static Api api;
    /**
     * The pager adapter creates these fragments lazily and keeps them here, so onPageSelected and
     * the correction callback reach the same instances that are on screen.
     */
    ReminderListFragment reminderListFragment = null;
    QRCodeFragment qrCodeFragment = null;
    QRCodeFragment scanFragment = null;
    ViewPager pager;

    SharedPreferences sharedPref;
    ProgressDialog progress;
    /**
     * Text of the last QR code handled. A scan with equal text is ignored until this is reset to
     * null, which happens in onResume, after error dialogs and in the device callbacks.
     */
    private String qrCodeResult = null;
    /**
     * Null until the first successful fetch; after that always a JSONArray, even when the server
     * sent a single object.
     */
    private JSONArray correctionList = null;
    /**
     * Counts consecutive failed parameter requests; reset on success and capped in onFailure so
     * retries stop after five attempts.
     */
    private int unsuccessfulParameterRequests=0;

    boolean parametersLoaded = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new ActionBarHelper(getSupportActionBar());
        setContentView(R.layout.activity_scan);


        pager = (ViewPager) findViewById(R.id.viewPager);

        api = Api.getInstance();
        getParameters();
        Log.i(TAG, "onCreate");

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    }

    /**
     * Called only from the parameter success callback. Each call sets a fresh adapter and adds
     * this activity as another page change listener.
     */
    private void initViews() {
        pager.setAdapter(new MyPagerAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(this);
        // swiping between tabs is disabled
        pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return true;
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabLayout);
        // setupWithViewPager reads the adapter's count and titles, so the adapter has to be set
        // first.
        tabLayout.setupWithViewPager(pager);
    }

    @Override
    public void onFragmentInteraction(JSONObject measurepoint, int requestCode) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // pauses camera if user switches tabs
        if(position == 0){
            if(qrCodeFragment != null) {
                qrCodeFragment.onResume();
            }
        } else if(position == 1) {
            if (qrCodeFragment != null) {
                qrCodeFragment.onPause();
            }
            // load corretion list
            if (correctionList instanceof JSONArray && reminderListFragment != null) {
                // use cached list
                reminderListFragment.loadData(correctionList);
            } else {
                // load new list
                getCorrectionList();
            }
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * FragmentPagerAdapter asks getItem only the first time a position is needed and afterwards
     * reuses the fragment held by the FragmentManager, so the branches below mostly run once per
     * position.
     */
    private class MyPagerAdapter extends FragmentPagerAdapter {
        public MyPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            // Stays null for any position other than 0, 1 or 2.
            Fragment selectedFragment = null;
            Log.i(TAG, "getItem: pos = " + Integer.toString(pos));
            switch (pos){
                case 0:
                    if( qrCodeFragment != null){
                        selectedFragment = qrCodeFragment;
                    } else {
                        qrCodeFragment = QRCodeFragment.newInstance();
                        selectedFragment = qrCodeFragment;
                    }
                    break;
                case 1:
                    // Always starts a server refresh, even when a cache exists. The page is shown
                    // immediately with the cached list or an empty array, and the callback loads
                    // newer data into reminderListFragment once it arrives.
                    getCorrectionList();
                    // use cached values
                    if(correctionList instanceof JSONArray && reminderListFragment != null){
                        reminderListFragment.loadData(correctionList);
                    } else if (correctionList instanceof JSONArray){
                        reminderListFragment = ReminderListFragment.newInstance(correctionList);
                    } else{
                        reminderListFragment = ReminderListFragment.newInstance(new JSONArray());
                    }
                    selectedFragment = reminderListFragment;
                    break;

                case 2:
                    // A new TreeFragment is created each time. Its start checkpoint comes from the
                    // HierarchyStart preference, falling back to the fixed default ID, and the
                    // staticTree flag is always true.
                    TreeFragment f = new TreeFragment();
                    selectedFragment = f;
                    Bundle args = new Bundle();
                    String hierarchyStart = sharedPref.getString("HierarchyStart", "ZZ00022287");
                    args.putString("cpId", hierarchyStart);
                    args.putBoolean("staticTree", true); // make tree "static"
                    selectedFragment.setArguments(args);
                    break;
            }
            return selectedFragment;
        }

        /**
         * A fragment the FragmentManager restored, e.g. after a rotation, comes back without
         * getItem, so the fields are set from what this returns.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int pos) {
            Object item = super.instantiateItem(container, pos);
            if (item instanceof QRCodeFragment) {
                qrCodeFragment = (QRCodeFragment) item;
            } else if (item instanceof ReminderListFragment) {
                reminderListFragment = (ReminderListFragment) item;
            }
            return item;
        }

        @Override
        public int getCount() {
            // Must agree with getPageTitle, which reads the same preference. For example,
            // HierarchyShortcut false gives a count of 2 and the titles actions and reminders;
            // true gives 3 and adds the hierarchy title.
            int count = 2;
            Boolean hierarchyShortcutEnabled = sharedPref.getBoolean("HierarchyShortcut", false);
            if(hierarchyShortcutEnabled){
                count = 3;
            }
            return count;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            List<String> tabTitles = new ArrayList<>();
            tabTitles.add(ScanActivity.this.getResources().getString(R.string.tab_actions));
            tabTitles.add(ScanActivity.this.getResources().getString(R.string.tab_reminders));

            Boolean hierarchyShortcutEnabled = sharedPref.getBoolean("HierarchyShortcut", false);
            if(hierarchyShortcutEnabled){
                tabTitles.add(ScanActivity.this.getResources().getString(R.string.tab_hierarchy));
            }

            // Position stays within the list only while getCount and this method read the same
            // HierarchyShortcut value; otherwise get throws IndexOutOfBoundsException.
            return tabTitles.get(position);
        }
    }

    /**
     * Sends {"ID":"0"} and walks GetCorrectionListResult, then Data, then Correction. It
     * normalises Correction to an array, adds a Name to each entry from api.mpNameById, stores the
     * result in correctionList and pushes it to the fragment if one exists. Failures leave the
     * previous cache untouched.
     */
    private void getCorrectionList() {
        JSONObject payload = new JSONObject();
        try {
            payload.put("ID", "0");
            api.getCorrectionList(payload, new ResponseHandler(null) {
                @Override
                public void onSuccess(JSONObject jsonObject) {
                    try {
                        JSONObject result = jsonObject.optJSONObject("GetCorrectionListResult");
                        if (result != null) {
                            JSONObject data = result.optJSONObject("Data");
                            if (data != null){
                                // data.get("Correction") abhängig vom Typ setzen
                                if (data.get("Correction") instanceof JSONArray) {
                                    correctionList = data.optJSONArray("Correction");
                                } else if (data.get("Correction") instanceof JSONObject) {
                                    JSONObject correction = data.optJSONObject("Correction");
                                    correctionList = new JSONArray();
                                    if(correction != null) {
                                        correctionList.put(correction);
                                    }
                                }

                                // If Correction was neither an array nor an object, correctionList
                                // keeps its earlier value, and that list is enriched and reloaded
                                // again.
                                if(correctionList != null) {
                                    // Für jedes Korrekturobjekt in der Liste den Namen hinzufügen.

                                    int correctionListCount = correctionList.length();
                                    for (int i = 0; i < correctionListCount; i++) {
                                        JSONObject item = correctionList.getJSONObject(i);
                                        // Entries without MeasurepointID are kept as they are and
                                        // get no Name.
                                        if (item.has("MeasurepointID")) {
                                            String mpId = item.getString("MeasurepointID");

                                            String mpName = api.mpNameById(mpId);
                                            // instanceof is false for a null lookup, so
                                            // measurepoints unknown to api get no Name and the
                                            // code only logs.
                                            if (mpName instanceof String) {
                                                item.put("Name", mpName);
                                            } else {
                                                Log.i(TAG, "what up");

                                            }
                                        }
                                    }

                                    // Prüfen, ob Fragment schon existiert
                                    if (reminderListFragment != null) {
                                        reminderListFragment.loadData(correctionList);
                                    }
                                }
                            }
                        } else {
                            Log.i(TAG, "result == null");
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void onFailure(JSONObject jsonObject) throws JSONException {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the loading views and requests parameters. Success hides them, shows the pager, builds
     * the tabs and then calls api.uploadDB. Failure retries by calling this method again, which
     * re-shows the same loading views.
     */
    private void getParameters(){
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
        final TextView loading = (TextView) findViewById(R.id.loading);
        loading.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
        api.parameter(new ResponseHandler("Parameter") {
            @Override
            public void onSuccess(JSONObject jsonObject) {
                try {
                    Log.i(TAG, "parameters: " + jsonObject.toString(2));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Resetting here gives any later failure run the full retry budget.
                unsuccessfulParameterRequests = 0;
                pager.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                loading.setVisibility(View.GONE);
                ScanActivity.this.initViews();
                try {
                    // Runs after the tabs are built; a JSONException from it is only logged and
                    // does not undo the view setup.
                    api.uploadDB(null);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(JSONObject jsonObject) throws JSONException {
                Log.i(TAG, "Parameter fail: " + jsonObject.toString(3));
                unsuccessfulParameterRequests++;

                // With the counter starting at 0, failures raise it to 1, 2, 3 and 4 with a retry
                // each time; the fifth failure makes it 5, which ends the retries. That makes five
                // attempts in total.
                if(unsuccessfulParameterRequests < 5){
                    getParameters();
                } else {
                    // show netzwerkproblem
                    new AlertDialog.Builder(ScanActivity.this)
                            .setTitle(R.string.error)
                            .setMessage(R.string.networkError)

                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                }

            }
        });
    }
    @Override
    public void qrCodeResult(String qrCode) {
        Log.i(TAG, "qrCode: " + qrCode);

        if(qrCodeResult == null || !qrCodeResult.equals(qrCode)) {
            qrCodeResult = qrCode;
            String id = api.extractIDFromQRCode(qrCode);
            Log.i(TAG, "id: " + id);

            // check if ID is a known checkpoint
            JSONObject cp = api.checkID(id);

            // A non-null result means the ID matched a checkpoint known to api; anything else is
            // treated as a device and checked with the server.
            if (cp != null) {
                // case: is cp
                try {
                    Log.i(TAG, "cp: " + cp.toString(2));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A checkpoint with several features goes to ActionActivity, which receives the
                // whole checkpoint JSON as a string under "CP".
                Boolean multiFeature = api.hasMultipleFeatures(cp);
                if (multiFeature) {
                    Log.i(TAG, "multiFeature");
                    // open activity with CP in bundle
                    Intent intent = new Intent(getBaseContext(), ActionActivity.class);
                    Bundle bundle = new Bundle();
                    // add "CP" JSON Object to the bundle object
                    bundle.putString("CP", cp.toString());
                    intent.putExtras(bundle);
                    startActivity(intent);

                } else {
                    // at this point we are sure the CP has only one feature set
                    // so we check which feature is set with the following if else construct
                    try {
                        // Flags are tested in order Temperature, Hygiene, Transport, and the first
                        // one equal to 1 wins; each target gets the checkpoint ID as cpId. A
                        // missing flag makes getInt throw JSONException, which is logged and ends
                        // handling with qrCodeResult still set.
                        if (cp.getInt("TemperatureEnabled") == 1) {
                            Log.i(TAG, "TemperatureEnabled");
                            // this bundle object will conatin all additional parameters needed to actually make the request
                            Intent intent = new Intent(getBaseContext(), TemperatureListActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("cpId", cp.getString("ID"));
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else if (cp.getInt("HygieneEnabled") == 1) {
                            Log.i(TAG, "HygieneEnabled");
                            // this bundle object will conatin all additional parameters needed to actually make the request
                            Intent intent = new Intent(getBaseContext(), HygieneActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("cpId", cp.getString("ID"));
                            intent.putExtras(bundle);
                            startActivity(intent);
                        } else if (cp.getInt("TransportEnabled") == 1) {
                            Intent intent = new Intent(getBaseContext(), TransportActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("cpId", cp.getString("ID"));
                            intent.putExtras(bundle);
                            startActivity(intent);
                            Log.i(TAG, "TransportEnabled");
                        } else {
                            // mp has no services
                            new AlertDialog.Builder(this)
                                    .setTitle("Fehler")
                                    .setMessage("Diesem Checkpoint ist kein bekannter Dienst zugewiesen")
                                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .show();
                            // Cleared so that scanning the same checkpoint again shows the dialog
                            // again.
                            qrCodeResult = null;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // case: is device --> new device scan API
                JSONObject payload = new JSONObject();
                try {
                    payload.put("ID", id);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                try {
                    // The request is asynchronous; id is captured by the handler. A DeviceStatus
                    // of "1" opens DeviceActionActivity and any other status shows the
                    // wrong-checkpoint dialog. Both paths clear qrCodeResult, but a response
                    // without Result leaves it set.
                    api.deviceActionPossible(payload, new ResponseHandler("DeviceActionPossibleResult") {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            Log.i(TAG, "actionPossible Succ: " + jsonObject);
                            JSONObject result = jsonObject.optJSONObject("Result");
                            if(result != null) {

                                if(result.optString("DeviceStatus").equals("1")) {
                                    // open DeviceActionView

                                    Intent intent = new Intent(getBaseContext(), DeviceActionActivity.class);
                                    Bundle bundle = new Bundle();
                                    Log.i(TAG, "beforeDeviceAction: " + id);
                                    bundle.putString("cpId", id);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                    qrCodeResult = null;
                                } else {
                                    // wrong position...
                                    new AlertDialog.Builder(ScanActivity.this)
                                            .setTitle("Fehler")
                                            .setMessage(R.string.falsecheckpoint)
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                    qrCodeResult = null;
                                }
                            }
                        }
                        @Override
                        public void onFailure(JSONObject jsonObject) throws JSONException {
                            Log.i(TAG, "actionPossible Fail: " + jsonObject);
                            // Cleared so that the same code can be retried after a failed request.
                            qrCodeResult = null;
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        switch( item.getItemId() ){
            case android.R.id.home:
                finish();// close this activity and return to previous activity

                return true;
            default:
                return super.onOptionsItemSelected( item );
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        qrCodeResult = null;
    }
}
