/*
 * Hosts the app settings screen. A SettingsFragment is added on first launch and recovered from
 * the saved state on recreation, and backup actions from layout buttons go to a
 * BackupRestoreFragment found by the tag "fragmentTransfer". A non-cancelable progress dialog
 * shown during restore is later closed by dismissProcessingDialog, which finds it by the same tag
 * it was shown with. The result code returned on finish starts as cancelled and changes only
 * through setResultCode.
 */
package com.solnelix.tvlistings;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.dialogs.ProgressDialogFragment;
import app.fragments.BackupRestoreFragment;
import app.fragments.SettingsFragment;

public class SettingsActivity extends AppCompatActivity {
    SettingsFragment settingsFragment;
    int resultCode = Activity.RESULT_CANCELED;
    private ProgressDialogFragment processingDialog;

    private void setupActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Looking the dialog up by tag, not through processingDialog, also finds a dialog the fragment
     * manager restored after recreation; nothing happens when none is showing.
     */
    public void dismissProcessingDialog() {
        Fragment prev = getSupportFragmentManager().findFragmentByTag("ProcessingDialogFragment");
        if (prev != null) {
            ((DialogFragment) prev).dismiss();
        }
    }

    public void showRestoreProgress() {
        processingDialog = new ProgressDialogFragment();
        // Not cancelable, so the user can't dismiss it while the restore runs; it stays until
        // dismissProcessingDialog is called.
        processingDialog.setCancelable(false);
        Bundle bundle = new Bundle();
        bundle.putString("dialogMessage", "Restoring from backup...");
        processingDialog.setArguments(bundle);
        processingDialog.show(getSupportFragmentManager(), "ProcessingDialogFragment");
    }

    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    /**
     * Called from a layout button; it does nothing when no fragment with that tag is attached.
     * createBackup and restoreBackup use the same lookup.
     */
    public void browseBackup(View view) {
        BackupRestoreFragment fragmentTransfer = (BackupRestoreFragment) getSupportFragmentManager().findFragmentByTag("fragmentTransfer");
        if (fragmentTransfer != null) {
            fragmentTransfer.openBackupFilePicker();
        }
    }

    public void createBackup(View view) {
        BackupRestoreFragment fragmentTransfer = (BackupRestoreFragment) getSupportFragmentManager().findFragmentByTag("fragmentTransfer");
        if (fragmentTransfer != null) {
            fragmentTransfer.startBackup();
        }
    }

    public void finish() {
        setResult(resultCode);
        super.finish();
        overridePendingTransition(R.anim.no_animation, R.anim.slide_in_right);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        if (savedInstanceState == null) {
            settingsFragment = new SettingsFragment();
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, this.settingsFragment).commit();
            getSupportFragmentManager().executePendingTransactions();
        } else {
            settingsFragment = (SettingsFragment) getSupportFragmentManager().getFragment(savedInstanceState, "fragmentSettings");
        }

        setupActionBar();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only request code 4031 is handled here. An empty grantResults, which happens when the
        // request is interrupted, counts as denied and shows the same warning.
        if (requestCode != 4031) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            Toast.makeText(this, "Read external storage denied! Reminder (notifications) and Backup feature may not work properly!", Toast.LENGTH_LONG).show();
        }
    }

    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one onCreate reads back when savedInstanceState is not null.
        getSupportFragmentManager().putFragment(outState, "fragmentSettings", this.settingsFragment);
    }

    public void restoreBackup(View view) {
        BackupRestoreFragment fragmentTransfer = (BackupRestoreFragment) getSupportFragmentManager().findFragmentByTag("fragmentTransfer");
        if (fragmentTransfer != null) {
            fragmentTransfer.showRestoreConfirmation();
        }
    }
}
