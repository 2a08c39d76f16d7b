/*
 * Asks the user to rate the app and records the answer in the "UTILS_PREFERENCE" preferences. Each
 * of the three buttons clears STARTUP_RATE_REQUEST_ACTION. The rate and decline buttons set
 * STARTUP_RATE_DONE to true, while the later button sets it to false. Only the rate button then
 * calls openPlayStore, which targets the Google Play app when it can and otherwise opens the store
 * page in whatever handles web links.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.solnelix.tvlistings.R;

import java.util.List;

public class RateAppDialog extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.request_title);
            builder.setMessage(R.string.request_message)
                    .setPositiveButton(R.string.request_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // Preferences are written before the store is opened, so the answer is
                            // recorded even if opening it fails.
                            SharedPreferences settings = (getContext()).getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("STARTUP_RATE_REQUEST_ACTION", false); // already asked once
                            editor.putBoolean("STARTUP_RATE_DONE", true);
                            // apply() updates the in-memory values at once and writes to disk in
                            // the background.
                            editor.apply();

                            // getContext() is null once the fragment is detached, and
                            // startActivity throws ActivityNotFoundException when nothing can
                            // handle the intent; both end in this catch.
                            try {
                                Context currentContext = getContext();
                                String appPackageName = currentContext.getPackageName();
                                openPlayStore(currentContext, appPackageName);
                            }
                            catch(Exception ee) { ee.printStackTrace(); }

                            // Dismisses whether or not the store opened.
                            dialog.dismiss();
                        }

                             })
                    .setNegativeButton(R.string.request_cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences settings = (getContext()).getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = settings.edit();
                            editor.putBoolean("STARTUP_RATE_REQUEST_ACTION", false); // already asked once
                            editor.putBoolean("STARTUP_RATE_DONE", true);
                            editor.apply();

                            dialog.dismiss();
                        }
                             })
            .setNeutralButton(R.string.request_later, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    SharedPreferences settings = (getContext()).getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putBoolean("STARTUP_RATE_REQUEST_ACTION", false); // already asked once
                    // Unlike the other two buttons, this leaves STARTUP_RATE_DONE false.
                    editor.putBoolean("STARTUP_RATE_DONE", false);
                    editor.apply();
                    dialog.dismiss();
                }
            });
            // Create the AlertDialog object and return it
            return builder.create();
        }

        /**
         * Builds a view intent whose id parameter is the app's package name, then looks for a
         * resolving activity owned by the Play Store package.
         */
        public void openPlayStore(Context context, String appPackageName)
        {
            boolean marketFound = false;

            //find all applications able to handle our rateIntent
            final Intent rateIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+appPackageName));

            // Flags 0 returns every activity that can resolve the intent, without filtering to
            // default-category ones.
            final List<ResolveInfo> otherApps = context.getPackageManager()
                    .queryIntentActivities(rateIntent, 0);
            for (ResolveInfo otherApp: otherApps) {
                //look for Google Play application
                if (otherApp.activityInfo.applicationInfo.packageName
                        .equals("com.android.vending")) {

                    ActivityInfo otherAppActivity = otherApp.activityInfo;
                    // Pointing the intent at this exact component keeps any other store app from
                    // handling it.
                    ComponentName componentName = new ComponentName(
                            otherAppActivity.applicationInfo.packageName,
                            otherAppActivity.name
                    );
                    // open in a new task, reset the task if needed and clear activities above it
                    rateIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    // this make sure only the Google Play app is allowed to
                    // intercept the intent
                    rateIntent.setComponent(componentName);
                    context.startActivity(rateIntent);
                    // Only the first Play Store activity found is started; the flag skips the web
                    // fallback below.
                    marketFound = true;
                    break;

                }
            }

            //if GP not present on device, open web browser
            if (!marketFound) {
                // Reached when no resolving activity belongs to the Play Store package, including
                // when the list is empty; the same package name is appended to the web store
                // address.
                final Intent webIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                context.startActivity(webIntent);
            }

        }

        /**
         * No host callback is required, so nothing is attached here beyond the base behaviour.
         */
        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
        }
    }
