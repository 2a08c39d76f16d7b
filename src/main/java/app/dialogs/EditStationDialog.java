/*
 * Lets the user change a station's channel number and call sign in an OK/Cancel dialog. onAttach
 * casts the host activity to StationEditListener, onCreate reads the Station from the
 * "DIALOG_STATION_OBJECT" argument, and onCreateDialog prefills two fields from it. OK writes the
 * parsed number, the trimmed name and the edited flag straight into that Station object without
 * saving it anywhere, then notifies the host, which receives only this fragment.
 */
package app.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.solnelix.models.Station;
import com.solnelix.tvlistings.R;

public class EditStationDialog extends DialogFragment {

    StationEditListener listener;
    Station station =  null;

    /**
     * The callback carries the fragment, not the station, so the edited values live only in the
     * fragment's station object.
     */
    public interface StationEditListener {
        public void onStationEdited(DialogFragment dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // A null station yields a dialog with no title, fields or buttons.
        if ( station != null ) {
            View view = inflater.inflate(R.layout.dialog_edit_station, null);
            final EditText channelNumberInput = view.findViewById(R.id.cme_number);
            final EditText stationNameInput = view.findViewById(R.id.cme_name);

            channelNumberInput.setText(String.valueOf(station.getStationNumber()));
            stationNameInput.setText(station.getCallSign());

            builder.setTitle(station.getStationFullName());
            // Add the buttons
            builder.setView(view)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    double cNumber;
                                    try {
                                        // Trimmed text such as " 12 " parses to 12.0; empty or
                                        // non-numeric input is caught and replaced by 0.0.
                                        cNumber = Double.parseDouble( channelNumberInput.getText().toString().trim() );
                                    } catch(Exception ee) {
                                        cNumber = 0.0;
                                        ee.printStackTrace();
                                    }
                                    station.setStationNumber(cNumber);
                                    // The call sign is trimmed but not checked, so an empty field
                                    // stores an empty name.
                                    station.setCallSign(stationNameInput.getText().toString().trim());
                                    station.setEdited(true);

                                    // send the action back to host activity
                                    listener.onStationEdited(EditStationDialog.this);
                                }
                            }
                    ).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Cancels through the fragment's dialog; no listener method is called, so the
                    // station stays unchanged.
                    EditStationDialog.this.getDialog().cancel();
                }
            });

        }

        // Create the AlertDialog
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the StationEditListener so we can send events to the host
            listener = (StationEditListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement StationEditListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires an arguments bundle; without the key the station stays null and the dialog
        // comes up empty.
        station = (Station)getArguments().getSerializable("DIALOG_STATION_OBJECT");
    }
}
