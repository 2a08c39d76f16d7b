/*
 * Lists LineupChangeReviewActivity.removedStations in a selectable list under a count summary, and
 * sends the submit button's click to the host activity's confirmChanges. Like the add-channels
 * screen, it inflates its view once, keeps it in rootView and fills it in onViewCreated through
 * populateChannels, which sets the "Delete Channels" title. Unlike that screen, the button label
 * is fixed and no state is saved. The host has to be a LineupChangeReviewActivity, since each
 * activity call casts to it.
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

public class DeleteChannelsFragment extends Fragment {

    View rootView = null;
    TextView summaryText;
    Button actionButton;
    ListView listView;

    SelectableStationListAdapter adapter = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls return the cached view, so the view lookups and the button listener happen
        // once.
        if (rootView==null) {
            rootView = inflater.inflate(R.layout.fragment_removed_channels, container, false);
            listView = rootView.findViewById(R.id.list_view);
            summaryText = rootView.findViewById(R.id.txtSummary);
            actionButton = rootView.findViewById(R.id.btnSubmit);
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((LineupChangeReviewActivity)requireActivity()).confirmChanges();
                }
            });

        }
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        populateChannels();
        ((LineupChangeReviewActivity)requireActivity()).setReviewTitles("Delete Channels");
    }

    public void populateChannels() {
       // The adapter is built once around the static removed list; later calls reattach and notify
       // it.
       if (adapter==null) {
           adapter = new SelectableStationListAdapter(getContext(),
                   LineupChangeReviewActivity.removedStations);
       }
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        // For example, two removed stations show "2 channels".
        String summary=LineupChangeReviewActivity.removedStations.size()+" channels";
        summaryText.setText(summary);
        ((LineupChangeReviewActivity)requireActivity()).setReviewTitles("Delete Channels");
    }

}
