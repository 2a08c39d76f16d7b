/*
 * Hosts the help screens: onCreate places an overview fragment in the center container, and
 * showHelpDetails stacks a details fragment over whatever is shown there, so back and the
 * toolbar's up arrow return to the earlier view. Public methods let other code set the toolbar
 * texts or show a retry panel whose button hides the panel and runs a supplied Callable. The
 * overview fragment reference is saved under "help_overview_fragment" in onSaveInstanceState and
 * read back under the same key when the activity is recreated.
 */
package com.solnelix.tvlistings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import app.fragments.HelpFragment;
import app.fragments.HelpDetailsFragment;

import java.util.concurrent.Callable;

public class HelpJSONActivity extends AppCompatActivity
{
    private HelpFragment overviewFragment;


    /**
     * Makes the retry panel visible and fills its title and message for error code 1 or 2; any
     * other code leaves the texts as they were. With a null callback no listener is set, so a
     * listener from an earlier call stays on the button.
     */
    public void showRetryPanel(int iError, Callable callback) {
        RelativeLayout retryPanel = (RelativeLayout) findViewById(R.id.helpRetryPanel);
        Button btnRetry = (Button) findViewById(R.id.btnHelpRetry);
        retryPanel.setVisibility(View.VISIBLE);

        TextView textRetryTitle = (TextView) retryPanel.findViewById(R.id.helpRetryTitle);
        TextView textRetryMsg = (TextView) retryPanel.findViewById(R.id.helpRetryMsg);

        if (iError == 1) {
            textRetryTitle.setText(getResources().getText(R.string.help_retry_title1));
            textRetryMsg.setText(getResources().getText(R.string.help_retry_msg1));
        } else if (iError == 2) {
            textRetryTitle.setText(getResources().getText(R.string.help_retry_title2));
            textRetryMsg.setText(getResources().getText(R.string.help_retry_msg2));
        }

        if (callback != null) {
            btnRetry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The panel is hidden before the callback runs, so a callback that fails again
                    // can call showRetryPanel to show it anew; exceptions thrown by the callback
                    // are only printed.
                    try {
                        retryPanel.setVisibility(View.GONE);
                        callback.call();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }


    /**
     * Does nothing when the center container holds no fragment. The current fragment is hidden
     * rather than replaced, and the transaction goes on the back stack, so back reveals it again
     * with its state intact; the id reaches the details fragment as the "id" argument.
     */
    public void showHelpDetails(String id) {
        Fragment f = getSupportFragmentManager().findFragmentById(R.id.fragmentContainerCenter);

        if (f != null) {
            HelpDetailsFragment detailsFragment = new HelpDetailsFragment();
            Bundle args = new Bundle();
            args.putString("id", id);
            detailsFragment.setArguments(args);

            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.card_flip_right_in, R.anim.card_flip_right_out, R.anim.card_flip_left_in, R.anim.card_flip_left_out)
                    .hide(f)
                    .add(R.id.fragmentContainerCenter, detailsFragment, "fragmentHelpDetails")
                    .addToBackStack(null)
                    .commit();
            // Runs the transaction at once instead of later on the main thread, so the details
            // fragment is attached when this method returns.
            getSupportFragmentManager().executePendingTransactions();
        }
    }


    /**
     * A null title or subtitle leaves that text unchanged.
     */
    public void setActionBarTexts(String title, String subtitle) {
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            if (title != null) {
                actionBar.setTitle(title);
            }
            if (subtitle != null) {
                actionBar.setSubtitle(subtitle);
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar_1);
        setSupportActionBar(toolbar);

        // On recreation the fragment manager restores its fragments itself, so the overview is
        // added only on first creation; adding it again would put a second copy in the container.
        if (savedInstanceState == null) {
            overviewFragment = new HelpFragment();

            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragmentContainerCenter, overviewFragment, "help_overview_fragment")
                    .commit();
        }
        else {
            // Gets back the instance that onSaveInstanceState stored under this key.
            overviewFragment = (HelpFragment) getSupportFragmentManager().getFragment(savedInstanceState, "help_overview_fragment");
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Returns true without inflating any items, so the toolbar shows no menu entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The up arrow acts like back: it pops a stacked details fragment if there is one,
        // otherwise leaves the activity.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        getSupportFragmentManager().putFragment(outState, "help_overview_fragment", overviewFragment);
    }

}
