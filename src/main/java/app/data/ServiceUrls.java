/*
 * Joins a relative path for each ServiceURL constant to the configured base. The base is read from
 * preferences on every call, so a changed setting applies to the very next URL built.
 */
package app.data;

import android.content.Context;

import com.solnelix.constants.ServiceURL;
import com.solnelix.tvlistings.R;

/**
 * Builds the URL of each listings-service endpoint under one base URL. The base URL is a setting:
 * the preference {@link #PREF_SERVICE_BASE_URL} in the "UTILS_PREFERENCE" file, defaulting to the
 * string resource service_base_url. The same base gives the same URL every time, and the resource
 * bases (images, thumbnails, logos, help directory) end in '/'.
 */
public final class ServiceUrls {

    /** String preference in "UTILS_PREFERENCE" holding the service base URL. */
    public static final String PREF_SERVICE_BASE_URL = "pref_service_base_url";

    /**
     * No instances; every member is static.
     */
    private ServiceUrls() {
    }

    /**
     * The base is trimmed and given exactly one trailing slash. A stored "x/api" becomes "x/api/",
     * and LISTING_SERVICE_URL then yields "x/api/listings".
     */
    public static String buildUrl(ServiceURL service, Context context) {
        String base = context.getSharedPreferences("UTILS_PREFERENCE", Context.MODE_PRIVATE)
                .getString(PREF_SERVICE_BASE_URL, context.getString(R.string.service_base_url)).trim();
        // Only a missing slash is added; a base that already ends in "/" is left as it is, so no
        // double slash appears.
        if (!base.endsWith("/")) {
            base += "/";
        }
        return base + path(service);
    }

    private static String path(ServiceURL service) {
        switch (service) {
            case LISTING_SERVICE_URL: return "listings";
            case SHOW_SERVICE_URL: return "show";
            case EPISODE_SERVICE_URL: return "episode";
            case PROGRAM_SERVICE_URL: return "program";
            case HEADEND_SERVICE_URL: return "headends";
            case PROGRAM_SEARCH_SERVICE_URL: return "programs/search";
            case STATION_SERVICE_URL: return "lineup";
            case V2UPGRADE_SERVICE_URL: return "upgrade";
            case CITIES_SERVICE_URL: return "cities";
            case RESOURCE_URL: return "images/";
            case THUMB_RESOURCE_URL: return "thumbs/";
            case REMINDER_SERVICE_URL: return "reminders";
            case TRENDING_SERVICE_URL: return "tonight";
            case CUSTOM_PROGRAM_SEARCH_SERVICE_URL: return "custom/programs/search";
            case CUSTOM_UPDATE_STATION_SERVICE_URL: return "custom/stations";
            case CUSTOM_TRENDING_SERVICE_URL: return "custom/tonight";
            case STATION_SEARCH_SERVICE_URL: return "stations/search";
            case STATION_RESOURCE_URL: return "logos/";
            case HELP_URL: return "help/index.html";
            case HELP_URL_DIRECTORY: return "help/";
            case PRIVACY_URL: return "privacy.html";
            case SERVER_INFO_URL: return "info";
            // A ServiceURL constant with no case here throws, so each new constant needs its own
            // path.
            default: throw new IllegalArgumentException("No URL for " + service);
        }
    }
}
