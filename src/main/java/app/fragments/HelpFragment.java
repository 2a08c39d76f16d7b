/*
 * Displays a sectioned help menu fed by an activity-scoped HelpViewModel, whose section and status
 * LiveData streams are observed from onCreate. A delivered section list fills the ListView and
 * toggles the empty panel. A status value either shows the empty panel or asks the
 * HelpJSONActivity host for a retry panel, which makes the view model reload through
 * HelpRefreshTask. Tapping a non-section row opens its details in the host by item name.
 */
package app.fragments;

import app.adapter.SectionedAdapter;

import app.guide.HelpViewModel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.solnelix.models.HelpMenu;
import com.solnelix.tvlistings.HelpJSONActivity;
import com.solnelix.tvlistings.R;

import java.util.List;

public class HelpFragment extends Fragment {
    HelpViewModel viewModel;
    private View rootView = null;
    private SectionedAdapter adapter = null;
    private ListView listView;

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }


    /**
     * Status 4 swaps the spinner for the empty panel, any other positive status goes to the host's
     * retry panel, and zero or negative values change nothing.
     */
    private void handleStatus(Integer status) {
        if (status==4) {
            rootView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
            rootView.findViewById(R.id.emptyPanel).setVisibility(View.VISIBLE);

        }
        else if (status>0) {
            ((HelpJSONActivity) requireActivity()).showRetryPanel(status,
                    new HelpRefreshTask(this));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to the activity, so it and its data outlive this fragment's
        // view.
        viewModel=new ViewModelProvider(requireActivity()).get(HelpViewModel.class);
        // Observers bound to this fragment get values only once it is started, which comes after
        // onCreateView, so showHelpItems finds listView and rootView set.
        viewModel.getSections().observe(this, value -> showHelpItems((List) value));
        viewModel.getSectionsStatus().observe(this, value -> handleStatus((Integer) value));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                   Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_help,
                    container, false);

            listView=rootView.findViewById(R.id.helpList);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (adapter!=null) {
                        HelpMenu.HelpMenuItem tmpMenuItem = (HelpMenu.HelpMenuItem) adapter.getItems().get(position);
                        // Rows named "section" are headings and do nothing when tapped.
                        if (tmpMenuItem != null && !tmpMenuItem.getName().equals("section") && getActivity()!=null)
                        {
                            ((HelpJSONActivity)getActivity()).showHelpDetails(tmpMenuItem.getName());



                        }
                    }
                }
            });

        }
        return rootView;
    }

    /**
     * This needs the view from onCreateView, because listView and rootView are used directly.
     */
    public void showHelpItems(List items) {
        // The adapter is made from the first list delivered and reused on later deliveries.
        if (adapter==null) {
            adapter=new SectionedAdapter(getActivity(), items);
        }
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        rootView.findViewById(R.id.loading_indicator).setVisibility(View.GONE);
        ((HelpJSONActivity)getActivity()).setActionBarTexts("Help","");
        if (items.size()==0)
            rootView.findViewById(R.id.emptyPanel).setVisibility(View.VISIBLE);
        else
            rootView.findViewById(R.id.emptyPanel).setVisibility(View.GONE);

    }



}
