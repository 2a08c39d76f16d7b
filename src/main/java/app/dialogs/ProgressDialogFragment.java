/*
 * Wraps a ProgressDialog that shows the "dialogMessage" argument, or "Processing" when it is
 * absent, and that the user cannot dismiss.
 */
package app.dialogs;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
    String message = "Processing";
    ProgressDialog progressDialog;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(message);
            // Back presses and outside touches are ignored, so only the code that showed the
            // fragment can close it.
            setCancelable(false);
            return progressDialog;
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // A null arguments bundle makes the next line throw.
            Bundle bundle = getArguments();
            message = bundle.getString("dialogMessage", "Processing");
        }
    }
