package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.solnelix.tvlistings.R;

import app.activities.HostActivity;

/**
 * Shows the title layout and sets the host activity's title to the app name.
 */
public class TitleFragment
	extends Fragment {
	
	View contentView = null;
	
	//	------------------------------------------------------------
	//	Fragment Overrides.
	//	------------------------------------------------------------
	
	/**
	 * Standard call to inflate the View for this Fragment to occupy.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// Inflate the View.
		contentView = inflater.inflate(R.layout.fragment_title, container, false);

		// Return the View.
		return contentView;

	} //	View onCreateView().
	
	/**
	 * Capture current instance's state information.
	 */
	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		// Perform standard behavior.
		super.onSaveInstanceState(outState);
	}	//	onSaveInstanceState(android.os.Bundle).
	
	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		// Perform standard behavior.
		super.onViewCreated(view, savedInstanceState);
		
		// The host must be a HostActivity. Any other activity makes this cast throw a
		// ClassCastException.
		HostActivity home = (HostActivity) requireActivity();
		home.updateTitle(getResources().getString(R.string.app_name));
	} 

} // class TitleFragment.
