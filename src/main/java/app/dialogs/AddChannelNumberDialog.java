/*
 * The host activity becomes the listener in onAttach, onCreate then takes the Station from the
 * "DIALOG_STATION_OBJECT" argument, and onCreateDialog builds the view around that station. That
 * lifecycle order (attach, create, create-dialog) is what fills both fields before any click. The
 * OK handler edits that same Station object in place, persists it through a fresh StationDao,
 * shows a toast and finally passes the object to the host.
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
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import app.data2.StationDao;

import com.solnelix.models.Station;
import com.solnelix.tvlistings.R;

/**
 * Asks for a station's channel number, saves the station at the top of StationDao and then
 * reports it to the host.
 */
public class AddChannelNumberDialog extends DialogFragment {

    /**
     * Set only in onAttach; the OK handler calls it without a null check.
     */
    StationInfoDialogListener listener;
    Station station =  null;

    public interface StationInfoDialogListener {
        public void onStationNumberSet(Station selectedStation);
    }

    /**
     * Opens a new DAO for each save and closes it right after the insert, so no connection is held
     * between dialogs.
     */
    private void saveStation(Station selectedStation) {
        StationDao db = new StationDao(getContext(), true);
        db.open();
        db.insertStationAtTop(selectedStation);
        db.close();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        // Without a station the builder gets no title, view or buttons, so an empty dialog is
        // returned.
        if ( station != null ) {
            View view = inflater.inflate(R.layout.dialog_number_edittext, null);
            final EditText channelNumberInput = view.findViewById(R.id.cme_number);

            channelNumberInput.setText(String.valueOf(station.getStationNumber()));

            builder.setTitle("Add channel number for " + station.getCallSign());
            // Add the button
            builder.setView(view)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                    double cNumber;
                                    try {
                                        // Surrounding spaces are trimmed first, so " 7.1 " becomes
                                        // 7.1; empty or non-numeric text throws and falls to 0.0
                                        // below, and 0.0 is then stored.
                                        cNumber = Double.parseDouble( channelNumberInput.getText().toString().trim() );
                                    } catch(Exception ee) {
                                        cNumber = 0.0;
                                        ee.printStackTrace();
                                    }

                                    station.setStationNumber(cNumber);
                                    station.setEdited(true);
                                    saveStation(station);

                                    Toast.makeText(getContext(), station.getCallSign() + " is added successfully to your lineup!", Toast.LENGTH_LONG).show();

                                    listener.onStationNumberSet(station);
                                }
                            }
                    );
        }

        // Create the AlertDialog
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the StationInfoDialogListener so we can send events to the host
            listener = (StationInfoDialogListener) context;
        } catch (ClassCastException e) {
            // The context doesn't implement the interface, throw exception
            throw new ClassCastException(context.toString()
                    + " must implement StationInfoDialogListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null here or this throws NullPointerException; a missing key
        // leaves station null.
        station = (Station)getArguments().getSerializable("DIALOG_STATION_OBJECT");
    }
}
