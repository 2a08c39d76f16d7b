package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.solnelix.tvlistings.R;
import com.solnelix.tvlistings.TVListingsApplication;

/**
 * Single-choice genre picker. It shows labels from category_array but keeps the value at the same
 * index in category_array_values.
 */
public class CategoryDialog extends DialogFragment {

    /**
     * This holds a value string, never a label. It comes from saved state or from
     * application.statusLabel.
     */
    String selectedCategory = "";
    String[] categories;

        /* The activity that creates an instance of this dialog fragment must
         * implement this interface in order to receive event callbacks.
         * Each method passes the DialogFragment in case the host needs to query it. */
        public interface CategoryDialogListener {
            void onCategoryChosen(DialogFragment dialog);
        }

        // Use this instance of the interface to deliver action events
        CategoryDialogListener listener;
        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);
            // Saves the pending choice, so a recreated dialog reselects what the user tapped
            // rather than the committed status.
            outState.putString("currentCategory", selectedCategory);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final String[] allcategories = getResources().getStringArray(R.array.category_array);

            // Index 0 is used when selectedCategory matches no value. Matching ignores case, so
            // "News" matches "news".
            int selectedIndex = 0;
            // The label and value arrays must line up index by index, because the same index
            // selects from both.
            for(int index =0 ; index < categories.length; index ++)
                if(selectedCategory.equalsIgnoreCase(categories[index])) {
                    selectedIndex = index;
                    break;
                }

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.genre_channels);
            builder.setSingleChoiceItems(allcategories, selectedIndex, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // The 'which' argument contains the index position
                    // of the selected item
                    if( categories.length > which )
                        selectedCategory = categories[which];
                }
                         })
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            try {
                                TVListingsApplication application = (TVListingsApplication) getActivity().getApplication();
                                // The chosen value is written to statusLabel before the host is
                                // notified. A failed cast is only logged, and the host is still
                                // called.
                                application.statusLabel = selectedCategory;
                            }
                            catch(Exception ee) { ee.printStackTrace(); }


                            // Send the positive button event back to the host activity
                            listener.onCategoryChosen(CategoryDialog.this);
                            dialog.dismiss();
                        }

                             })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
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
                // Instantiate the CategoryDialogListener so we can send events to the host
                listener = (CategoryDialogListener) context;
            } catch (ClassCastException e) {
                // The context doesn't implement the interface, throw exception
                throw new ClassCastException(context.toString()
                        + " must implement CategoryDialogListener");
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Saved state takes priority over statusLabel, so an uncommitted choice survives
            // recreation.
            if(savedInstanceState != null) {
                selectedCategory = savedInstanceState.getString("currentCategory");
            } else {
                try {
                    TVListingsApplication application = (TVListingsApplication) getActivity().getApplication();
                    selectedCategory = application.statusLabel;
                }
                catch(Exception ee) { ee.printStackTrace(); }
            }
            // This is loaded in onCreate because onCreateDialog runs later and reads categories.
            categories =  getResources().getStringArray(R.array.category_array_values);
        }
    }
