/*
 * Shows a one-button message dialog whose text and optional title come from the "dialogMessage"
 * and "dialogTitle" arguments read in onCreate.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class MessageDialog extends DialogFragment {

    String message = "";
    String title = "";

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // An empty title, including one from a missing argument, leaves the dialog without a
            // title.
            if(!"".equals(title)) {
                builder.setTitle(title);
            }
            builder.setMessage(message)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Only dismisses; nothing is reported back to the host.
                    dialog.dismiss();
                }
            });

            return builder.create();
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Arguments must be set before showing, since a null bundle makes the next line throw.
            Bundle bundle = getArguments();
            message = bundle.getString("dialogMessage", "");
            title = bundle.getString("dialogTitle", "");
        }
    }
