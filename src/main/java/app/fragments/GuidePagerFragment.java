/*
 * Shows the programs of the activity-scoped ShowViewModel's guide list as swipeable pages with a
 * matching tab strip. onCreate runs first and sets the page list, the title source and the start
 * page, taken from arguments on first creation and from saved state after that. onCreateView
 * builds the adapter from those fields and opens on that page. onSaveInstanceState writes both
 * ints under the keys onCreate reads back, so a recreated fragment reopens where the user was.
 */
package app.fragments;

import app.adapter.ProgramPagerAdapter;
import app.guide.ShowViewModel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;
import com.solnelix.models.ProgramFull;
import com.solnelix.tvlistings.R;

import java.util.List;

public class GuidePagerFragment extends Fragment {
    ViewPager2 viewPager;
    ProgramPagerAdapter pagerAdapter;

    View rootView = null;

    /**
     * Passed unchanged to the adapter; restored from "sourceTitle" or the GUIDE_PAGER_TITLE_SOURCE
     * argument.
     */
    int sourceTitle = 0;
    /**
     * Start page only, applied once in onCreateView; the live page comes from the pager through
     * getCurrentPosition.
     */
    int currentPosition = 0;

    ShowViewModel viewModel;
    List sources;

    private void configureTab(TabLayout.Tab tab, int position) {
        tab.setText(this.pagerAdapter.getPageTitle(position));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_guide_page, container, false);
        viewPager = rootView.findViewById(R.id.info_pager);
        // Uses the fields onCreate filled in, which the fragment lifecycle runs before this
        // method.
        pagerAdapter = new ProgramPagerAdapter(this,this.getContext(),sources,this.sourceTitle);
        viewPager.setAdapter(pagerAdapter);

        viewPager.setSaveEnabled(true);
        // smoothScroll false jumps straight to the restored page without animating through the
        // pages before it.
        viewPager.setCurrentItem(this.currentPosition,false);
        // -1 is ViewPager2's default limit, which leaves off-screen pages to the RecyclerView's
        // own caching.
        viewPager.setOffscreenPageLimit(-1);

        viewPager.registerOnPageChangeCallback(
                new ViewPager2.OnPageChangeCallback() {
                    @Override
                    public void onPageScrollStateChanged(int state) {

                    }

                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {

                    }
                }
        );

        // Set up tab interaction
        TabLayout tabLayout = rootView.findViewById(R.id.program_tab_layout);
        // autoRefresh true rebuilds the tabs when the adapter's data changes; smoothScroll false
        // makes a tab tap jump to its page without animation.
        TabLayoutMediator mediator = new TabLayoutMediator(
                tabLayout, viewPager, true, false, (tab, position) -> {  configureTab(tab, position);
        });
        mediator.attach();

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("sourceTitle",this.sourceTitle);
        // Saves the page visible now, not the start page; this is -1 if no view was built.
        outState.putInt("currentPosition",this.getCurrentPosition());
    }

    /**
     * Maps the visible page to its program's position in the parent list. Returns -1 when there is
     * no pager, adapter or program.
     */
    public int getCurrentProgramPosition() {
        int programPosition = -1;
        int currentPosition = this.getCurrentPosition();
        if (currentPosition > -1) {
            if (viewPager.getAdapter() != null) {
                ProgramPagerAdapter fragmentAdapter = (ProgramPagerAdapter) viewPager.getAdapter();
                ProgramFull prog = fragmentAdapter.getProgram(currentPosition);
                if (prog != null)
                    programPosition = prog.getRealPositionInParentList();
            }
        }
        return programPosition;
    }

    public int getSourceTitle() {
        return this.sourceTitle;
    }

    public int getCurrentPosition() {
        int currentPosition = -1;
        if (this.viewPager != null)
            currentPosition = this.viewPager.getCurrentItem();

        return currentPosition;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        viewModel = new ViewModelProvider(requireActivity()).get(ShowViewModel.class);

        sources = viewModel.getGuideShows();

        Bundle bundle = null;
        String position = null;
        if (savedInstanceState == null) {
            bundle = this.getArguments();
            this.sourceTitle = bundle.getInt("GUIDE_PAGER_TITLE_SOURCE");
            position = "GUIDE_NAVIGATION_POSITION";
        }
        else {
            bundle = savedInstanceState;
            this.sourceTitle = savedInstanceState.getInt("sourceTitle",0);
            position = "currentPosition";
        }

        // Bundle.getInt returns 0 for a missing key, so in that case the first page opens.
        this.currentPosition = bundle.getInt(position);
    }
}
