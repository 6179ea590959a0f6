/*
 * Tests the login screen against a backend from LoggedIn.serve(). First, the launcher intent
 * resolves to the screen, which shows a locked ID field and a password-type input. Second, the
 * Client preference set on the settings screen fills the ID field once login resumes. Third, a
 * wrong sign-in shows the server's error dialog and a right one opens the scan screen. Submits go
 * through submit(), which first moves the main looper's clock on by a second because the button
 * drops taps that come too soon.
 */
package torlalin.check.activities;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.TextView;

import host.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import torlalin.check.LoggedIn;
import torlalin.check.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static torlalin.check.WaitFor.await;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    /**
     * The Robolectric application supplies the package manager and the default shared preferences
     * used below.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = LoggedIn.serve();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void theLauncherOpensTheLoginScreenWithItsFields() {
        // The launch intent comes from the package manager, so the class-name assert below checks
        // which activity the manifest declares as the launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();

        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());
        assertFalse(login.findViewById(R.id.user_id).isEnabled());
        assertNotNull(login.findViewById(R.id.user_name));
        // The input type must equal exactly text plus the password variation, so any extra flag on
        // the field fails this assert.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD,
                ((EditText) login.findViewById(R.id.password)).getInputType());
        assertNotNull(login.findViewById(R.id.submit_button));
    }

    @Test
    public void theClientSetInSettingsFillsAndLocksTheIdField() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
        // The started intent is taken from the login shadow and then used to build the real
        // settings screen.
        login.get().findViewById(R.id.settings_button).performClick();
        Intent next = shadowOf(login.get()).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, next).setup().get();
        // The settings screen puts a PreferenceFragment in the content view. setText on its Client
        // preference stores the value as a user edit would.
        PreferenceFragment screen = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        ((EditTextPreference) screen.findPreference("Client")).setText("100");
        // Pausing and resuming is when the login screen rereads the preference; only after that
        // does the ID field hold 100 and stay disabled.
        login.pause().resume();

        EditText id = login.get().findViewById(R.id.user_id);
        assertEquals("100", id.getText().toString());
        assertFalse(id.isEnabled());
    }

    @Test
    public void aWrongPasswordShowsTheServersMessageAndTheRightOneOpensTheScanScreen() throws Exception {
        // commit writes the preference at once, so it is stored before the activity is built and
        // reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("Client", "100").commit();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.user_name)).setText("anna");
        ((EditText) login.findViewById(R.id.password)).setText("falsch");
        submit(login);
        // The server answers off the test thread, so the test waits for the dialog instead of
        // checking right after the click.
        await(() -> ShadowDialog.getLatestDialog() != null);
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Benutzername oder Passwort falsch", message.getText().toString());

        // The old dialog is dismissed before the second submit, so getLatestDialog cannot hand
        // back the error again.
        ShadowDialog.getLatestDialog().dismiss();
        ((EditText) login.findViewById(R.id.password)).setText("kuehl");
        submit(login);
        // A one-element array lets the lambda keep the intent it finds. getNextStartedActivity
        // removes each intent it returns, so the value must be saved on the poll that finds it.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(login).getNextStartedActivity()) != null);
        assertEquals(ScanActivity.class.getName(), next[0].getComponent().getClassName());
    }

    /** The button ignores taps within a second of the last one (and of boot). */
    private static void submit(LoginActivity login) {
        // Idling the main looper for one second moves Robolectric's clock past the button's
        // one-second gap before the click.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        login.findViewById(R.id.submit_button).performClick();
    }
}
