/*
 * Shows tonight's program list from a PrimeTimeViewModel that is shared through the hosting
 * activity. onCreate gets the view model and observes its programs and its status. Program lists
 * go to showPrograms, which builds the adapter and sticky header decoration on the first call and
 * swaps the list on later calls; status values go to handleStatus. A click stores the adapter's
 * visible items in GuideActivity.navigationPrograms and launches the guide through guideLauncher.
 * When the guide returns RESULT_OK with a position, the list scrolls there, and the title chosen
 * from the view model's category becomes part of the guide's activity title.
 */
package app.fragments;

import app.adapter.ProgramAdapter;
import app.guide.PrimeTimeViewModel;
import app.recycler.StickyHeaderDecoration;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solnelix.models.ProgramFull;
import com.solnelix.tvlistings.GuideActivity;
import com.solnelix.tvlistings.PrimeTimeActivity;
import com.solnelix.tvlistings.R;
import com.solnelix.tvlistings.TVListingsApplication;

import java.util.List;

public class ProgramListFragment extends Fragment
{
    /**
     * Created on the first showPrograms call and kept after that; null until then.
     */
    ProgramAdapter adapter;
    RecyclerView recyclerView;
    View rootView = null;

    /**
     * Set by updateTitle and used to build the guide title, e.g. "Tonight - Movies".
     */
    String title = "";

    PrimeTimeViewModel viewModel;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
        Bundle savedInstanceState)
    {
        // The view is inflated once and reused, so a recreated view keeps the list's adapter.
        if (rootView != null) return rootView;
        rootView = inflater.inflate(R.layout.fragment_program_list, container, false);

        recyclerView = rootView.findViewById(R.id.program_recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(this.getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(llm);


        return rootView;
    }

    /**
     * Shows the spinner and recomputes the title, so a category change in the view model reaches
     * the next guide title.
     */
    public void showLoading()
    {
        rootView.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
        updateTitle();
    }

    /**
     * Called by the programs observer, which LiveData runs only while the fragment is at least
     * started, so onCreateView has already set rootView and recyclerView.
     */
    public void showPrograms(List<ProgramFull> programs)
    {
        if (adapter == null) // first time results are shown
        {
            // The thumbnail setting is read only when the adapter is first built, so a later
            // change does not reach an existing adapter.
            boolean showThumbs = ((TVListingsApplication)this.getActivity().getApplication()).isEnabled();

            adapter = new ProgramAdapter(this.getActivity(), programs, this.programListener);
            adapter.setShowThumbnails(showThumbs);

            recyclerView.setAdapter(adapter);

            // The decoration is added only together with the new adapter; adding it on each update
            // would add one more decoration every time.
            recyclerView.addItemDecoration(new StickyHeaderDecoration(
                recyclerView, adapter));
        }
        else
        {
            adapter.setPrograms(programs);
        }
        // Runs for both the new and the reused adapter, so the rows are rebound to the current
        // list.
        adapter.notifyDataSetChanged();

        rootView.findViewById(R.id.progress_layout).setVisibility(View.GONE);

        // An empty list shows empty_holder, and any other size hides it again, so a later
        // non-empty result clears an earlier empty state.
        if (programs.size() == 0)
        {
            rootView.findViewById(R.id.empty_holder).setVisibility(View.VISIBLE);
        }
        else
        {
            rootView.findViewById(R.id.empty_holder).setVisibility(View.GONE);
        }
    }

    private void handleStatus(Integer status)
    {
        // Status 4 is handled like an empty result: the spinner goes and the empty view shows. Any
        // other positive status goes to the activity's showError with a ProgramsRefresher, and
        // zero or negative values change nothing.
        if (status == 4)
        {
            rootView.findViewById(R.id.progress_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.empty_holder).setVisibility(View.VISIBLE);
        }
        else if (status > 0)
        {
            ((PrimeTimeActivity)this.requireActivity()).showError(status,
                new ProgramsRefresher(this));
        }
    }

    private void updateTitle()
    {
        // Any category other than "movie", null included, gives "TV Shows"; calling equals on the
        // literal avoids a null dereference.
        title = "movie".equals(viewModel.getCategory()) ? "Movies" : "TV Shows";

    }

    ProgramAdapter.ItemClickListener programListener = new ProgramAdapter.ItemClickListener()
    {
        @Override
        public void onItemClick(ProgramFull program, int position)
        {
            if (program != null)
            {
                // Items with this program id reach an empty branch, so clicking them does nothing.
                if ("ads_small".equals(program.getProgramId())) // dummy
                 {
                 }
                 else
                {
                    // The list is handed over through this static field rather than the intent;
                    // the position extra below comes from getRealPositionInList.
                    GuideActivity.navigationPrograms = adapter.getVisibleItems();

                    Intent intent = new Intent(ProgramListFragment.this.getActivity(),
                        com.solnelix.tvlistings.GuideActivity.class);
                    intent.putExtra("GUIDE_REQUEST_TYPE", "PROGRAM");
                    intent.putExtra("GUIDE_PAGER_TITLE_SOURCE", 0);
                    intent.putExtra("GUIDE_ACTIVITY_TITLE",
                        "Tonight - " + title);
                    intent.putExtra("GUIDE_NAVIGATION_POSITION",
                        program.getRealPositionInList());
                    guideLauncher.launch(intent);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Scoped to the activity, so other fragments in the same activity get this same view model
        // instance.
        viewModel = new ViewModelProvider(this.requireActivity()).get(PrimeTimeViewModel.class);

        viewModel.getPrograms().observe(this,
            programs -> showPrograms(programs));

        viewModel.getStatus().observe(this, status -> handleStatus(status));

        // Runs only after viewModel is assigned, because updateTitle reads the category from it.
        updateTitle();
    }


    /**
     * Registered in a field initializer because the Activity Result API requires registration
     * before the fragment is created; registering later, such as inside a click handler, throws.
     */
    ActivityResultLauncher guideLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback()
        {
            @Override
            public void onActivityResult(Object result)
            {
                handleResult((ActivityResult) result);
            }

            public void handleResult(ActivityResult result)
            {
                if (result.getResultCode() == Activity.RESULT_OK)
                {
                    Intent data = result.getData();

                    if (data != null && data.hasExtra("GUIDE_NAVIGATION_POSITION"))
                    {
                        // scroll to the position the guide navigated to
                        int newPosition = data.getIntExtra("GUIDE_NAVIGATION_POSITION", -1);
                        // -1 is the default when the extra can't be read, so any negative position
                        // skips scrolling; recyclerView is still null if no view was ever created.
                        if (newPosition > -1 && recyclerView != null)
                        {
                            recyclerView.smoothScrollToPosition(newPosition);
                        }
                    }
                }
            }
        });

}
