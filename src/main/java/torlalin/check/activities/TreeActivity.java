/*
 * Opens a TreeFragment in the content frame and passes it the checkpoint ID from the cpId intent
 * extra through the fragment's arguments.
 */
package torlalin.check.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;

import torlalin.check.R;
import torlalin.check.fragments.TreeFragment;
import torlalin.check.helpers.ActionBarHelper;

public class TreeActivity extends AppCompatActivity {

    private String cpId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tree);

        ActionBarHelper ab = new ActionBarHelper(getSupportActionBar());

        Intent intent = getIntent();
        this.cpId = intent.getStringExtra("cpId");

        TreeFragment fragment = new TreeFragment();

        // The fragment reads cpId from these arguments, not from the intent.
        Bundle args = new Bundle();
        args.putString("cpId",cpId);

        fragment.setArguments(args);


        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.beginTransaction().replace(R.id.content_frame, fragment).commit();

    }

}
