/*
 * Shows the stations in LineupChangeReviewActivity.addedStations as a selectable list under a
 * count summary, with a submit button whose click calls confirmLineupChanges on the host activity.
 * The view is inflated once and kept in rootView, so later onCreateView calls return the same view
 * with its wiring. onViewCreated fills that view through populateChannels, which also sets the
 * review title. The host must be a LineupChangeReviewActivity, because every activity call casts
 * to it.
 */
package app.fragments;

import app.adapter.SelectableStationListAdapter;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.solnelix.tvlistings.LineupChangeReviewActivity;
import com.solnelix.tvlistings.R;

public class AddChannelsFragment extends Fragment {

    View rootView = null;
    TextView summaryText;
    Button actionButton;
    ListView listView;
    String buttonText = "Continue";

    SelectableStationListAdapter adapter = null;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Reusing the earlier view means listView, summaryText and the click listener are bound
        // only once per fragment instance.
        if (rootView==null) {
            rootView = inflater.inflate(R.layout.fragment_added_channels, container, false);
            listView = rootView.findViewById(R.id.list_view);
            summaryText = rootView.findViewById(R.id.txtSummary);
            actionButton = rootView.findViewById(R.id.btnSubmit);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LineupChangeReviewActivity)requireActivity()).confirmLineupChanges();
                }
            });


        }
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("buttonText",buttonText);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        populateChannels();
        ((LineupChangeReviewActivity)requireActivity()).setReviewTitles("Add New Channels");
    }

    public void populateChannels() {
        // The adapter is built once around the static list; later calls only reattach it to the
        // list view and notify it.
        if (adapter==null) {
            adapter = new SelectableStationListAdapter(getContext(),
                    LineupChangeReviewActivity.addedStations);
        }
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // For example, three added stations give "3 new channels".
        String summary=LineupChangeReviewActivity.addedStations.size()+" new channels";
        summaryText.setText(summary);
        actionButton.setText(buttonText);
        ((LineupChangeReviewActivity)requireActivity()).setReviewTitles("Add New Channels");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState!=null) {
            buttonText=savedInstanceState.getString("buttonText");
        }
        // This runs after the saved-state read, so the argument value, or Continue when the key is
        // absent, is what populateChannels shows; the fragment must be created with an arguments
        // bundle.
        buttonText = this.getArguments().getString("ARG_BUTTON_TEXT", "Continue");
    }
}
