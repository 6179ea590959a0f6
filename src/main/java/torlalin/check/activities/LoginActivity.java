/*
 * Shows the login form, fills and locks its fields from the default shared preferences, and sends
 * the entered credentials to the backend. onCreate loads the preferences, the Api instance and the
 * view references once; onResume then refreshes the fields on every return, including after
 * SettingsActivity changes the preferences. A submit click is debounced, checked for empty fields,
 * and then passed to Api.auth, whose callback either opens ScanActivity or shows the server's
 * error message.
 */
package torlalin.check.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.markushi.ui.CircleButton;

import org.json.JSONException;
import org.json.JSONObject;

import torlalin.check.R;
import torlalin.check.backend.Api;
import torlalin.check.backend.ResponseHandler;

public class LoginActivity extends Activity {

    private static final String TAG = "LoginActivity";

    private CircleButton submitButton;
    private ProgressBar progressBar;
    private EditText userIdEditText;
    private EditText userNameEditText;
    private EditText passwordEditText;
    private TextView info;
    /**
     * Set in onCreate, which always runs before the first onResume, so onResume can read it
     * without a null check.
     */
    SharedPreferences sharedPref;
    private static Api api;
    /**
     * Time of the last accepted click, from SystemClock.elapsedRealtime(). It starts at 0, so the
     * first click after boot-time plus one second is never blocked.
     */
    private long mLastClickTime = 0;

    @Override
    public void onResume() {
        super.onResume();

        Log.i(TAG, "onResume");
        api = Api.getInstance();

        // Missing keys fall back to these defaults, so with no stored settings the client field is
        // locked (FixClient defaults to true) and the password keyboard is for text.
        String client = sharedPref.getString("Client", "");
        String username = sharedPref.getString("Username", "");
        Boolean mobilePin = sharedPref.getBoolean("MobilePin", false);
        Boolean demoMode = sharedPref.getBoolean("DemoMode", false);
        Boolean fixClient = sharedPref.getBoolean("FixClient", true);

        userIdEditText.setText(client);
        userNameEditText.setText(username);

        // Demo mode fills a fixed password or PIN and disables all three fields, so the demo login
        // cannot be edited; the client and user come from the preferences as in normal mode.
        if (demoMode) {
            if (mobilePin) {
                passwordEditText.setText("<DEMO_PIN>");
            }
            else {
                passwordEditText.setText("<DEMO_PASSWORD>");
            }
            userIdEditText.setEnabled(false);
            userNameEditText.setEnabled(false);
            passwordEditText.setEnabled(false);

        } else {
            userNameEditText.setEnabled(true);
            passwordEditText.setEnabled(true);
            // Outside demo mode only the client field depends on a setting; user name and password
            // are always editable.
            if (fixClient) {
                userIdEditText.setEnabled(false);
            }
            else {
                userIdEditText.setEnabled(true);
            }
        }

        // A mobile PIN gets a number keyboard. The transformation method is set again afterwards
        // so the characters stay masked, and the cursor is moved to the end of the prefilled text.
        passwordEditText.setInputType(mobilePin ? InputType.TYPE_CLASS_NUMBER
                : InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        passwordEditText.setTransformationMethod(PasswordTransformationMethod.getInstance());
        passwordEditText.setSelection(passwordEditText.getText().length());

        // The label ends with Api.SERVERCODE, so the screen shows which server the app talks to.
        info.setText("VERSION 1.0.10 / BUILD 14 / " + Api.SERVERCODE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i(TAG, "onCreate");
        setContentView(R.layout.activity_login);

        sharedPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        api = Api.getInstance(getApplicationContext());

        setViews();
        setSubmitButtonListener();
    }

    private void setViews() {
        progressBar = (ProgressBar) findViewById(R.id.loginProgressBar);
        userIdEditText = (EditText) findViewById(R.id.user_id);
        userNameEditText = (EditText) findViewById(R.id.user_name);
        passwordEditText = (EditText) findViewById(R.id.password);

        info = (TextView) findViewById(R.id.info);
    }

    public void openSettings(View view) {
        Intent intent = new Intent(getBaseContext(), SettingsActivity.class);
        startActivity(intent);
    }

    // Login Button Listener
    private void setSubmitButtonListener() {
        submitButton = (CircleButton) findViewById(R.id.submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // ignore clicks within one second of the previous one
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                Log.i("LOGIN", "onClick");
                String id = userIdEditText.getText().toString();
                String user = userNameEditText.getText().toString();
                String password = passwordEditText.getText().toString();
                String alertString = null;
                // Each check overwrites the previous message, so only the last empty field is
                // reported: with id and password both empty, the password message is shown.
                if (id.equals("")) {
                    alertString = "Sie haben keine id eingeben.";
                }
                if (user.equals("")) {
                    alertString = "Sie haben keinen Benutzernamen einegeben.";
                }
                if (password.equals("")) {
                    alertString = "Sie haben kein Passwort eingeben.";
                }

                if (alertString != null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                    builder.setTitle(R.string.info);
                    builder.setMessage(alertString);
                    builder.setPositiveButton("Ok",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                    AlertDialog alert = builder.create();
                    alert.show();
                }
                else {
                    // The button is hidden while the request runs, which also blocks a second
                    // submit until a callback shows it again.
                    submitButton.setVisibility(View.INVISIBLE);
                    progressBar.setVisibility(View.VISIBLE);

                    // Client id and user name are joined with no separator: id "12" and user "xy"
                    // are sent as "12xy".
                    api.auth(id + user, password, new ResponseHandler("Login") {
                        @Override
                        public void onSuccess(JSONObject jsonObject) {
                            try {
                                // toString(2) can throw JSONException, which is why the success
                                // path is wrapped in a try block.
                                Log.i("LOGIN", "succ: " + jsonObject.toString(2));

                                Intent intent = new Intent(getBaseContext(), ScanActivity.class);
                                startActivity(intent);

                                progressBar.setVisibility(View.GONE);

                                // The button returns only 3000 ms after ScanActivity is started,
                                // so it stays hidden while the new screen opens.
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        submitButton.setVisibility(View.VISIBLE);
                                    }
                                }, 3000);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailure(JSONObject jsonObject) throws JSONException {
                            // The progress bar and button are restored first, so the form can be
                            // used again even if logging the response throws.
                            progressBar.setVisibility(View.GONE);
                            submitButton.setVisibility(View.VISIBLE);
                            try {
                                Log.i(TAG, "fail: " + jsonObject.toString(2));

                                // optString gives an empty string when "Description" is missing,
                                // and in that case the generic network error text is shown
                                // instead.
                                String errorMessage = jsonObject.optString("Description");
                                if (errorMessage.equals("")) {
                                    errorMessage = getResources().getString(R.string.networkError);
                                }
                                Log.i(TAG, "errorMessage: " + errorMessage);

                                new AlertDialog.Builder(LoginActivity.this)
                                        .setTitle(R.string.error)
                                        .setMessage(errorMessage)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
    }
}
