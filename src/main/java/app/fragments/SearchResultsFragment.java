/*
 * Shows program search results from a ProgramSearchViewModel shared through the hosting activity.
 * onCreate restores the query from saved state or from the "search_key" argument. It then observes
 * the results for that query, which go to showResults, and the status, which goes to handleStatus.
 * The host drives the screen through search, showSearching and hideSearchViews, which switch the
 * progress, search and empty layouts. Clicking a result hands the adapter's items to GuideActivity
 * and launches it, and a RESULT_OK reply with a position scrolls the list there.
 */
package app.fragments;

import app.adapter.SimpleProgramAdapter;
import app.guide.ProgramSearchViewModel;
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
import com.solnelix.tvlistings.R;
import com.solnelix.tvlistings.SearchActivity;
import com.solnelix.tvlistings.TVListingsApplication;

import java.util.List;

public class SearchResultsFragment extends Fragment
{
	SimpleProgramAdapter adapter;
	RecyclerView recyclerView;
	View rootView = null;
	/**
	 * An empty query means no search has run yet; onViewCreated then shows the blank search page.
	 */
	String query = "";

	ProgramSearchViewModel viewModel;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.fragment_search_results, container, false);

		recyclerView = rootView.findViewById(R.id.search_recycler_view);
		LinearLayoutManager llm = new LinearLayoutManager(this.getActivity());
		llm.setOrientation(LinearLayoutManager.VERTICAL);
		recyclerView.setLayoutManager(llm);

		return rootView;
	}


	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate under the same key.
		outState.putString("key", query);

	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// no query yet, so show the blank search page
		if (query.length() == 0)
		{
			rootView.findViewById(R.id.progress_layout).setVisibility(View.GONE);
			rootView.findViewById(R.id.search_layout).setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.empty_holder).setVisibility(View.GONE);
		}
	}



	public void hideSearchViews()
	{
		rootView.findViewById(R.id.progress_layout).setVisibility(View.GONE);
		rootView.findViewById(R.id.search_layout).setVisibility(View.GONE);
	}


	/**
	 * The query is stored before the view model is called, so onSaveInstanceState and a
	 * SearchRefresher retry both use this latest query.
	 */
	public void search(String query)
	{
		this.query = query;
		viewModel.search(query);
	}
	

	public void showSearching()
	{
		rootView.findViewById(R.id.progress_layout).setVisibility(View.VISIBLE);
		rootView.findViewById(R.id.search_layout).setVisibility(View.GONE);
	}


	public void showResults(List<ProgramFull> results)
	{
		if (adapter == null) // first time results are shown
		{
			// requireActivity throws rather than returning null when the fragment is detached; the
			// thumbnail flag is read only when the adapter is first built.
			boolean showThumbs = ((TVListingsApplication)this.requireActivity().getApplication()).isEnabled();

			adapter = new SimpleProgramAdapter(this.getActivity(), results, this.programListener);
			adapter.setShowThumbnails(showThumbs);

			recyclerView.setAdapter(adapter);

			recyclerView.addItemDecoration(new StickyHeaderDecoration(
				recyclerView, adapter));
		}
		else
		{
			adapter.setPrograms(results);
		}
		adapter.notifyDataSetChanged();

		// The spinner and the blank search page are both hidden once any result list arrives, an
		// empty one included.
		rootView.findViewById(R.id.progress_layout).setVisibility(View.GONE);
		rootView.findViewById(R.id.search_layout).setVisibility(View.GONE);

		if (results.size() == 0)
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
		// Status 4 hides the search and progress layouts and shows the empty view. Other positive
		// values go to SearchActivity.showError with a SearchRefresher, and zero or negative
		// values change nothing.
		if (status == 4)
		{
			hideSearchViews();
			rootView.findViewById(R.id.empty_holder).setVisibility(View.VISIBLE);
		}
		else if (status > 0)
		{
			((SearchActivity)this.requireActivity()).showError(status,
				new SearchRefresher(this));
		}
	}

	SimpleProgramAdapter.ItemClickListener programListener = new SimpleProgramAdapter.ItemClickListener()
	{
		@Override
		public void onItemClick(ProgramFull program, int position)
		{
			if (program != null)
			{
				if ("ads_small".equals(program.getProgramId())) // dummy for ads
				{
				}
				else
				{
					// Every item the adapter holds goes through the static field, and the position
					// from getRealPositionInList is sent with it.
					GuideActivity.navigationPrograms = adapter.getItems();

					Intent intent = new Intent(SearchResultsFragment.this.getActivity(),
						com.solnelix.tvlistings.GuideActivity.class);
					intent.putExtra("GUIDE_REQUEST_TYPE", "PROGRAM");
					intent.putExtra("GUIDE_PAGER_TITLE_SOURCE", 2);
					intent.putExtra("GUIDE_ACTIVITY_TITLE", "Search Result");
					intent.putExtra("GUIDE_NAVIGATION_POSITION", program.getRealPositionInList());

					guideLauncher.launch(intent);
				}
			}
		}
	};


	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// A saved query takes priority over the fragment arguments, so a recreated fragment keeps
		// the last query passed to search rather than the one it was opened with.
		if (savedInstanceState != null)
		{
			query = savedInstanceState.getString("key");
		}
		else
		{
			Bundle extras = this.getArguments();
			// Without a "search_key" argument the query defaults to "", which leaves the blank
			// search page showing.
			query = extras.getString("search_key", "");
		}

		viewModel = new ViewModelProvider(this.requireActivity()).get(ProgramSearchViewModel.class);

		// The query known at creation selects the results LiveData; later searches go through
		// search and viewModel.search.
		viewModel.getResults(query).observe(this,
			results -> showResults(results));

		viewModel.getStatus().observe(this, status -> handleStatus(status));
	}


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
					// A missing or negative position skips scrolling.
					if (newPosition > -1 && recyclerView != null)
					{
						recyclerView.smoothScrollToPosition(newPosition);
					}
				}
			}
		}
	});

}
