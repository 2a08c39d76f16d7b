package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.solnelix.tvlistings.R;

/**
 * The same save/discard prompt as SaveChangesDialog, but hosts implement
 * SaveChangesConfirmListener, which is separate from SaveChangesDialog's listener.
 */
public class SaveChangesConfirmDialog extends DialogFragment {

    /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks.
     * Each method passes the DialogFragment in case the host needs to query it. */
    public interface SaveChangesConfirmListener {
        /**
         * Called from the Save button. onDiscard is called from the Discard button.
         */
        void onSave(DialogFragment dialog);
        void onDiscard(DialogFragment dialog);
    }

    // Use this instance of the interface to deliver action events
    SaveChangesConfirmListener listener;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage("Do you want to save your changes?")
               .setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                   // The host callback runs first and the dialog is dismissed afterwards.
                   public void onClick(DialogInterface dialog, int id) {
                       // Send the positive button event back to the host activity
                       listener.onSave(SaveChangesConfirmDialog.this);
                       dialog.dismiss();
                   }
               })
               .setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       // Send the negative button event back to the host activity
                       listener.onDiscard(SaveChangesConfirmDialog.this);
                       dialog.dismiss();
                   }
               });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        // Casting here fails at attach time, not at the first button press.
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the SaveChangesConfirmListener so we can send events to the host
            listener = (SaveChangesConfirmListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement SaveChangesConfirmListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
