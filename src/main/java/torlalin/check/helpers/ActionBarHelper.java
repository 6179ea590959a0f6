/*
 * Sets up a support action bar in the constructor so it shows the home area, the small logo and
 * the title, with Up navigation turned on.
 */
package torlalin.check.helpers;

import android.support.v7.app.ActionBar;

import torlalin.check.R;

public class ActionBarHelper {

    public ActionBarHelper(ActionBar actionBarCompat) {


        // A null argument fails this test, so nothing gets configured.
        if (actionBarCompat instanceof ActionBar) {
            ActionBar mActionBar = actionBarCompat;
            mActionBar.setDisplayShowHomeEnabled(true);
            mActionBar.setDisplayUseLogoEnabled(true);
            mActionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_USE_LOGO
                    | ActionBar.DISPLAY_SHOW_TITLE);
            mActionBar.setLogo(R.drawable.logo_small);
            // Enabling Up navigation
            mActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

}
