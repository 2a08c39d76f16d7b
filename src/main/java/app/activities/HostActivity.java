/*
 * Lets setup fragments reach their host for four things: the failed-load panel, the action bar
 * title, provider selection and the zip code lookup button. Each default method passes its
 * arguments unchanged to one abstract method. An implementation that overrides one alias changes
 * only that name, and the other aliases still go to the abstract method.
 */
package app.activities;

import android.view.View;

import com.solnelix.models.Headend;
import com.solnelix.models.LocationInfo;

import java.util.concurrent.Callable;

/**
 * The activity that hosts the lineup setup fragments (zip code, providers, channels): the default
 * setup and the custom one. The fragments call it by several names; the extra names forward to
 * the four a host writes.
 */
public interface HostActivity {

    /** Shows the panel for a failed load (1 no network, 2 server error, 3 no data); its button runs retry. */
    void showProgress(int status, Callable retry);

    void setActionBarTitle(String title);

    /** Opens the channels of the chosen provider. */
    void showStationPreview(Headend headend, LocationInfo location);

    /** The zip code step's lookup button. */
    void processZipCode(View view);

    /**
     * The status code and retry callable reach showProgress exactly as given, so the codes listed
     * there apply here too.
     */
    default void handleLoadStatus(int status, Callable retry) {
        showProgress(status, retry);
    }

    default void showRetryPanel(int status, Callable retry) {
        showProgress(status, retry);
    }

    default void updateTitle(String title) {
        setActionBarTitle(title);
    }

    default void showLocationTitle(String title) {
        setActionBarTitle(title);
    }

    default void onHeadendSelected(Headend headend, LocationInfo location) {
        showStationPreview(headend, location);
    }
}
