/*
 * Shows the episodes of one season of a show, with a loading panel until data arrives and an empty
 * panel when there is nothing to list. onCreate takes the show id and season from arguments and
 * observes the show in the activity-scoped ShowViewModel. Each emission picks the season and
 * passes it to showSeason, which fills the list and sets the host's title. Without arguments,
 * nothing is observed.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import app.adapter.EpisodeAdapter;
import app.guide.ShowViewModel;

import com.solnelix.models.Season;
import com.solnelix.models.Show;
import com.solnelix.tvlistings.GuideActivity;
import com.solnelix.tvlistings.R;

public class SeasonEpisodesFragment extends Fragment {

    ShowViewModel viewModel;

    ListView episodeList;
    EpisodeAdapter adapter = null;
    View rootView = null;

    private void onShowLoaded(int seasonNumber, Show show) {
        // ARG_SEASON is used as an index into the show's season list, not matched against season
        // numbers.
        Season season = (Season) show.getSeasons().get(seasonNumber);
        showSeason(season);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_guide_episodes, container, false);
        episodeList = rootView.findViewById(R.id.episode_list);
        return rootView;
    }

    public void showSeason(Season season) {
        if (season != null) {
            // The adapter keeps the first season's episode list; later calls only rebind and
            // refresh it.
            if (adapter == null) {
                adapter = new EpisodeAdapter(requireActivity(), season.getEpisodes());
            }

            episodeList.setAdapter(adapter);
            adapter.notifyDataSetChanged();

            GuideActivity hostActivity = (GuideActivity) requireActivity();
            hostActivity.updateTitleForFragment("FragmentGuideEpisodes", "Season "+season.getSeasonNumber());
        }

        // The loading panel is hidden even for a null season, and the empty panel takes its place.
        rootView.findViewById(R.id.loading_panel).setVisibility(View.GONE);
        if (season == null || season.getEpisodes().size() == 0)
            rootView.findViewById(R.id.empty_panel).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.empty_panel).setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = this.getArguments();
        if (bundle != null) {
            String id = bundle.getString("ARG_TVOBJECT_ID");
            int seasonNumber = bundle.getInt("ARG_SEASON", 0);

            viewModel = new ViewModelProvider(requireActivity()).get(ShowViewModel.class);
            viewModel.getShow(id).observe(this, show -> {
                onShowLoaded(seasonNumber, (Show)show);
            });
        }
    }

}
