/*
 * Shows the channel request message with three buttons and records the answer in the
 * "UTILS_PREFERENCE" preferences. Every button clears STARTUP_REDUCE_CHANNEL_ACTION; OK and cancel
 * set STARTUP_REDUCE_CHANNEL_DONE to true, and the later button sets it to false. OK then opens a
 * settings screen through MainActivity, choosing CustomLineupSettingsActivity when
 * UTILS_IS_LINEUP_CUSTOM is true and StationSettingsActivity otherwise.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.solnelix.tvlistings.CustomLineupSettingsActivity;
import com.solnelix.tvlistings.MainActivity;
import com.solnelix.tvlistings.R;
import com.solnelix.tvlistings.StationSettingsActivity;

public class ReduceChannelsDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.channel_request_title);
        builder.setMessage(R.string.channel_request_message)
                .setPositiveButton(R.string.channel_request_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // requireContext() throws IllegalStateException rather than returning null
                        // if the fragment is detached.
                        SharedPreferences settings = requireContext().getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);

                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("STARTUP_REDUCE_CHANNEL_ACTION", false); // already asked once
                        editor.putBoolean("STARTUP_REDUCE_CHANNEL_DONE", true);
                        editor.apply();

                        // Read from the same preferences after the edit; the flag defaults to
                        // false, which picks StationSettingsActivity.
                        boolean isCustomLineup = settings.getBoolean("UTILS_IS_LINEUP_CUSTOM", false);
                        try {
                            Intent intent ;
                            MainActivity mainActivity;
                            // Both branches cast the same host; only the target activity class
                            // differs.
                            if(isCustomLineup) {
                                intent = new Intent(getActivity(), CustomLineupSettingsActivity.class);
                                // The host must be MainActivity; any other host throws
                                // ClassCastException, which the catch below only logs, and no
                                // screen opens.
                                mainActivity = (MainActivity)requireActivity();
                            }
                            else {
                                intent = new Intent(getActivity(), StationSettingsActivity.class);
                                mainActivity = (MainActivity)requireActivity();
                            }
                            // Starting the screen is left to MainActivity.launchStationSettings
                            // rather than calling startActivity here.
                            mainActivity.launchStationSettings(intent);
                        }
                        catch(Exception ee) { ee.printStackTrace(); }

                        // The dialog closes even when launching failed.
                        dialog.dismiss();
                    }

                })
                .setNegativeButton(R.string.channel_request_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Cancel records the same flags as OK but opens nothing.
                        SharedPreferences settings = (getContext()).getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("STARTUP_REDUCE_CHANNEL_ACTION", false); // already asked once
                        editor.putBoolean("STARTUP_REDUCE_CHANNEL_DONE", true);
                        editor.apply();

                        dialog.dismiss();
                    }
                })
                .setNeutralButton(R.string.channel_request_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        SharedPreferences settings = (getContext()).getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putBoolean("STARTUP_REDUCE_CHANNEL_ACTION", false); // already asked once
                        // Only the later button leaves STARTUP_REDUCE_CHANNEL_DONE false.
                        editor.putBoolean("STARTUP_REDUCE_CHANNEL_DONE", false);
                        editor.apply();
                        dialog.dismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
    /**
     * No listener is needed, since OK reaches the host through a cast instead.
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
