/*
 * Shows a zip code field, prefilled once from saved preferences, and a lookup button that passes
 * the tap to the host's processZipCode. Other code reads the entered value through getZipCode.
 */
package app.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import app.activities.HostActivity;

import com.solnelix.tvlistings.R;

public class ZipCodeFragment extends Fragment {
    public EditText zipCodeInput;
    Button lookupButton;
    View rootView = null;
    /** To prevent auto-prefill zipCode each time fragment is created */
    boolean zipCodePrefilled = false;

    public ZipCodeFragment(){}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is inflated once and cached, so a recreated view keeps the typed text and the
        // listener.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_zipcode, container, false);

            zipCodeInput = rootView.findViewById(R.id.zip_code_input);
            lookupButton = rootView.findViewById(R.id.zipcode_lookup_button);

            // The host must be HostActivity; the cast fails otherwise.
            lookupButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((HostActivity) requireActivity()).processZipCode(view);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        SharedPreferences sharedPreferences = requireActivity().getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE);
        boolean isLineupCustom = sharedPreferences.getBoolean("UTILS_IS_LINEUP_CUSTOM", false);

        //Auto fill
        if(savedInstanceState == null && !zipCodePrefilled && "".equals(zipCodeInput.getText().toString())) {
            // Prefill runs only on first creation and only while the field is empty. The plain
            // lineup zip is the default; when the custom lineup is active, a non-empty custom zip
            // replaces it. For example, plain "10001" with custom "94105" fills "94105". append
            // leaves the cursor at the end.
            String zipCode = sharedPreferences.getString("UTILS_ZIP_CODE", "");

            if(isLineupCustom) {
                String zipCodeCustom = sharedPreferences.getString("UTILS_CUSTOM_ZIP_CODE", "");
                if (!"".equals(zipCodeCustom)) {
                    zipCode = zipCodeCustom;
                }
            }

            if(!"".equals(zipCode)) {
                zipCodeInput.append(zipCode);
            }
        }

        // Set after the first onViewCreated whether or not anything was filled, so later view
        // creations on this instance never overwrite the field.
        zipCodePrefilled = true;
    }

    public String getZipCode() {
        // Before onCreateView has run the field is null, and an empty string is returned.
        if (zipCodeInput != null) {
            return zipCodeInput.getText().toString();
        }

        return "";
    }
}
