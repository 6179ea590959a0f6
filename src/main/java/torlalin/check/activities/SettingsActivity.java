/*
 * Edits the app settings that the other screens read from the default shared preferences: the
 * login fields (Client, Username, MobilePin, DemoMode, FixClient), the server choice (Debug, or
 * ServerUrl when set), the hierarchy start and tab, shutter pairing and the USB probe. The
 * preferences are declared in res/xml/preferences.xml and shown by a PreferenceFragment; every
 * change is stored at once, and the callers read it on their next resume.
 */
package torlalin.check.activities;

import android.os.Bundle;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import torlalin.check.R;
import torlalin.check.helpers.ActionBarHelper;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new ActionBarHelper(getSupportActionBar());

        getFragmentManager().beginTransaction()
                .replace(android.R.id.content, new SettingsFragment())
                .commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
        }
    }
}
