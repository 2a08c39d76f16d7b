package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.solnelix.tvlistings.R;

/**
 * Single-choice picker for program sort order. It shows labels from sort_array, sends the matching
 * value from sort_array_values and reports through SortDialogListener.
 */
public class SortOrderDialog extends DialogFragment {
        String selectedSort = "";
        String[] sortOptions;

        /* The activity that creates an instance of this dialog fragment must
         * implement this interface in order to receive event callbacks. */
        public interface SortDialogListener {
            void onSortChanged(String newSort);
        }

        // Use this instance of the interface to deliver action events
        SortDialogListener listener;
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Keeps the uncommitted choice across recreation.
            outState.putString("currentValue", selectedSort);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String[] allcategories = getResources().getStringArray(R.array.sort_array);

            // An unknown current value falls back to the first option, the one shown checked.
            int selectedIndex = 0;
            for(int index =0 ; index < sortOptions.length; index ++) {
                if (selectedSort.equalsIgnoreCase(sortOptions[index])) {
                    selectedIndex = index;
                    break;
                }
            }
            selectedSort = sortOptions[selectedIndex];

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.program_sort);
            builder.setSingleChoiceItems(allcategories, selectedIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // If there are more labels than values, tapping an extra label keeps the
                    // previous value.
                    if( sortOptions.length > which )
                        selectedSort = sortOptions[which];
                }
            })
            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Send the positive button event back to the host activity
                    listener.onSortChanged(selectedSort);
                    dialog.dismiss();
                }
            })
            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                // Cancel notifies nobody, so the host keeps its current sort.
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            // Create the AlertDialog object and return it
            return builder.create();
        }

        @Override
        public void onAttach(Context context) {
            super.onAttach(context);
            // Verify that the host activity implements the callback interface
            try {
                // Instantiate the SortDialogListener so we can send events to the host
                listener = (SortDialogListener) context;
            } catch (ClassCastException e) {
                // The context doesn't implement the interface, throw exception
                throw new ClassCastException(context.toString()
                        + " must implement SortDialogListener");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // The order is saved state, then the "DIALOG_CURRENT_SORTING" argument, then
            // "stationOrder".
            if(savedInstanceState != null) {
                selectedSort = savedInstanceState.getString("currentValue");
            } else { // get latest from the caller
                Bundle bundle = getArguments();
                if(bundle == null) { // default value
                    selectedSort = "stationOrder";
                }
                else {
                    selectedSort = bundle.getString("DIALOG_CURRENT_SORTING", "stationOrder");
                }
            }
            // This is loaded here because onCreateDialog reads sortOptions.
            sortOptions =  getResources().getStringArray(R.array.sort_array_values);
        }
    }
