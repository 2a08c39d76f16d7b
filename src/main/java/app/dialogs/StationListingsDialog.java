/*
 * Shows a full-screen dialog listing the programs of one station, fetching them with a background
 * POST request when the station has none yet. onCreate reads the station from the fragment
 * arguments, and onCreateDialog builds the view and either fills the list at once or starts a
 * ListingsLoader. The loader posts request parameters, streams the JSON reply through a Jackson
 * parser into Program objects and stores them on the shared station field. Its onPostExecute then
 * calls updateListings to show them. The station is put into the instance state so that a
 * recreated dialog reuses listings that have already loaded.
 */
package app.dialogs;

import app.adapter.ProgramListAdapter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;

import app.data.ServiceUrls;
import app.schedule.BackgroundTask;
import app.schedule.TimeUtils;
import app.network.HttpClient;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.solnelix.R;
import com.solnelix.constants.ServiceURL;
import com.solnelix.models.Program;
import com.solnelix.models.Station;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Dialog to view the listings guide of the selected TV station.
 * The listings guide contains the shows airing on the selected station
 * within the next hours from the current time.
 */
public class StationListingsDialog extends DialogFragment {
    /**
     * Set in onCreateDialog; updateListings needs it, so that method must not run before the
     * dialog is built.
     */
    ListView listView;
    /**
     * Shared by the dialog and its loader: the loader writes the parsed programs into it and
     * updateListings reads them back.
     */
    Station station = null;
    View dialogView = null;
    /**
     * Replaced by a new adapter on each updateListings call rather than refilled.
     */
    ProgramListAdapter adapter;
    /**
     * Binds the station's current program list to the list view, then swaps the progress bar for
     * either the list or the no-result message. An empty program list leaves only the no-result
     * view visible.
     */
    private void updateListings() {
        adapter = new ProgramListAdapter(getContext(), station.getPrograms());
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
        dialogView.findViewById(R.id.progressbar).setVisibility(View.GONE);
        if (station.getPrograms().size() == 0) {
            dialogView.findViewById(R.id.status_no_result).setVisibility(View.VISIBLE);
        } else {
            dialogView.findViewById(R.id.status_no_result).setVisibility(View.GONE);
        }


    }

    /**
     * Stores the station, with any programs already loaded, under the key that onCreateDialog
     * reads back after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("station", station);
    }

    /**
     * Builds the dialog around the inflated layout, then decides between loading listings and
     * showing the ones already held.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The layout is inflated without a parent, so its root layout params are dropped; the next
        // lines set full-size params again.
        dialogView = getActivity().getLayoutInflater().inflate(R.layout.dialog_listing_layout, null);
        listView = dialogView.findViewById(R.id.list);
        dialogView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        Dialog d = new Dialog(getActivity());
        d.setContentView(dialogView);
        // The title uses the station read from the arguments in onCreate, because the saved
        // station is only read further down.
        d.setTitle(station.getCallSign() + " - " + station.getStationFullName());
        Window window = d.getWindow();
        // Widens the window to fill the screen; a plain Dialog otherwise wraps its content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // After recreation the saved station replaces the one from the arguments. If none was
        // saved, the dialog is returned without filling the list or starting a load.
        if (savedInstanceState != null) {
            station = (Station) savedInstanceState.getSerializable("station");
            if (station == null) {
                return d;
            }
        }
        // A station saved before its listings arrived loads them again.
        if (station.getPrograms().size() <= 0) {
            // The dialog is returned at once; the list is filled later, when the loader's
            // onPostExecute calls updateListings.
            ListingsLoader loader = new ListingsLoader();
            loader.execute(new Void[0]);
            return d;
        }
        // Programs are already present, for example restored from saved state, so no request is
        // made.
        updateListings();
        return d;
    }

    /**
     * Runs before onCreateDialog, so station is set by the time the dialog is built. The caller
     * must supply arguments holding the station under this key, or getArguments() is null here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        station = (Station) getArguments().getSerializable("DIALOG_STATION_OBJECT");
    }

    /**
     * Inner, non-static task, so it can reach the fragment's station, getActivity() and
     * updateListings. doInBackground does the request and parse, and onPostExecute hands over to
     * updateDialog.
     */
    private class ListingsLoader extends BackgroundTask {
        /**
         * One list reused across calls: fetchListings clears it before parsing and then passes
         * this same list to the station.
         */
        List<Program> programs = new ArrayList<>();
        /**
         * Holds the code returned by fetchListings, using the SUCCESS, NETWORK_ERROR and
         * SERVER_ERROR values defined there.
         */
        int status = 0;
        // Taken while the dialog is attached: the fragment may be gone before the request runs.
        final Context context = requireContext().getApplicationContext();

        /**
         * Builds the POST parameters for this station and runs fetchListings with them; the result
         * reaches the fragment through the station and status fields, not the return value.
         */
        protected Void requestListings(Void... voids) {
            // Raises the priority of whichever thread runs the request.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            // Epoch seconds sent as currentTime, which is the start of the requested window.
            long from = TimeUtils.getCurrentEpochSeconds();
            // The window is twelve hours with zero extra days, matching the dialog's purpose of
            // showing the next hours only.
            String NUMBER_NEXT_HOURS = "12";
            Map<String, String> params = new HashMap<String, String>();

            Log.v("StationListingsPreview", "Begin loading...");
            // Attach the request parameters.
            params.put("CH" + station.getStationId(), station.getStationId());
            // Keys carry the station id as a suffix, so station id 42 gives CH42, MINTIME_CH42 and
            // MAXTIME_CH42.
            params.put("MINTIME_CH" + station.getStationId(), "" + station.getMinStartTime());
            params.put("MAXTIME_CH" + station.getStationId(), "" + station.getMaxStartTime());
            params.put("currentTime", "" + from);
            params.put("numberNextDays", String.valueOf(0));
            params.put("numberNextHours", NUMBER_NEXT_HOURS);

            // The token encrypts a fresh reading of the clock, not from, so the two values can
            // differ by a second if the clock ticks between the calls.
            String encToken = TimeUtils.encryptWithPublicKey("" + TimeUtils.getCurrentEpochSeconds(), context);
            params.put("token", encToken);

            // Perform the request and parse the listings data.
            status = fetchListings(params);
            return null;
        }

        /**
         * Casts the argument array to Void[]; the call in onCreateDialog passes an empty Void
         * array, so the cast holds there.
         */
        @Override
        protected Object doInBackground(Object[] args) {
            return requestListings((Void[]) args);
        }

        /**
         * getActivity() is null once the fragment is detached, and then the views are left
         * untouched, since updateListings needs the context and the dialog view.
         */
        protected void updateDialog(Void result) {
            if (getActivity() != null)
                updateListings();
        }

        @Override
        protected void onPostExecute(Object result) {
            updateDialog((Void) result);
        }

        /**
         * Posts the parameters, parses the reply into programs and returns 0 on success, 1 when no
         * stream was returned and the network is down, or 2 for any other failure.
         */
        protected int fetchListings(Map<String, String> params) {
            final int SUCCESS = 0;
            final int NETWORK_ERROR = 1;
            final int SERVER_ERROR = 2;

            int status = SUCCESS;
            String url = ServiceUrls.buildUrl(ServiceURL.LISTING_SERVICE_URL, context);
            // Fetch the JSON from the url.
            HttpClient client = new HttpClient();

            // A null stream means no body was received; the else branch below then uses network
            // availability to decide which error to report.
            InputStream in = client.openStream(url, HttpClient.POST, params);


            // Parse the data to create the new list of Program objects.
            if (in != null) {
                programs.clear();
                // Closing the parser closes the stream too, also on an early return or an error.
                try (JsonParser jParser = new JsonFactory().createParser(in)) {

                    // The reply must start with a JSON object; an array or an empty body
                    // (nextToken returns null) gives SERVER_ERROR and leaves the station
                    // unchanged.
                    if (!(jParser.nextToken() == JsonToken.START_OBJECT)) {
                        Log.e("ServiceHandler", "Server error");
                        status = SERVER_ERROR;
                    } else {
                        // Walks the top-level fields; on each FIELD_NAME token getCurrentName
                        // gives the key, and the branches move on to its value.
                        while (jParser.nextToken() != JsonToken.END_OBJECT) {
                            String fieldname = jParser.getCurrentName();
                            if ("success".equals(fieldname)) {
                                jParser.nextToken();
                                // A false success flag ends parsing without storing the listings.
                                if (!jParser.getBooleanValue()) {
                                    return SUCCESS;
                                }
                            } else if ("UTC".equals(fieldname)) {
                                // The UTC value is read past and discarded.
                                jParser.nextToken(); // move onto the value
                                jParser.getLongValue();
                            } else if ("stations".equals(fieldname)) {
                                // Steps onto the START_ARRAY of stations; each pass of the next
                                // loop then starts on one station object.
                                jParser.nextToken();
                                while (jParser.nextToken() != JsonToken.END_ARRAY) {
                                    // Reset for each station and stays empty when the field is
                                    // absent or null.
                                    String stationId = "";
                                    // stationId must come before listings inside a station object
                                    // for its programs to carry it; programs read first get an
                                    // empty station id.
                                    while (jParser.nextToken() != JsonToken.END_OBJECT) {
                                        String field = jParser.getCurrentName();
                                        if ("stationId".equals(field)) {
                                            jParser.nextToken();
                                            if (jParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                                                stationId = jParser.getText() != null ? jParser.getText() : "";
                                            }
                                        } else if ("version".equals(field)) {
                                            jParser.nextToken();
                                            if (jParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                                                // version and minDate are consumed and discarded.
                                                jParser.getLongValue();
                                            }
                                        } else if ("minDate".equals(field)) {
                                            jParser.nextToken();
                                            if (jParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                                                jParser.getLongValue();
                                            }
                                        } else if ("listings".equals(field)) {
                                            // Steps onto the listings array; each pass of the
                                            // inner loop builds one Program from one object.
                                            jParser.nextToken();
                                            while (jParser.nextToken() != JsonToken.END_ARRAY) {
                                                // Defaults for each program: a field that is absent
                                                // or JSON null keeps its empty string or zero.
                                                String programId = "";
                                                String title = "";
                                                String description = "";
                                                String airingType = "";
                                                String category = "";
                                                String rating = "";
                                                int episodeNumber = 0, seasonNumber = 0;
                                                String parentProgramId = "";
                                                String tvObjectId = "";
                                                long startTimeUTC = 0;
                                                long endTimeUTC = 0;
                                                long autoId = 0;
                                                String copyText = "";
                                                while (jParser.nextToken() != JsonToken.END_OBJECT) {
                                                    String f = jParser.getCurrentName();
                                                    if ("programId".equals(f)) {
                                                        jParser.nextToken();
                                                        if (jParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                                                            programId = jParser.getText() != null ? jParser.getText() : "";
                                                        }
                                                    } else if ("startTimeUTC".equals(f)) {
                                                        jParser.nextToken();
                                                        if (jParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                                                            startTimeUTC = jParser.getLongValue();
                                                        }
                                                    } else if ("endTimeUTC".equals(f)) {
                                                        jParser.nextToken();
                                                        if (jParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                                                            endTimeUTC = jParser.getLongValue();
                                                        }
                                                    } else if ("tvObjectId".equals(f)) {
                                                        jParser.nextToken();
                                                        if (jParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                                                            tvObjectId = jParser.getText() != null ? jParser.getText() : "";
                                                        }
                                                    } else if ("title".equals(f)) {
                                                        jParser.nextToken();
                                                        if (jParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                                                            title = jParser.getText() != null ? jParser.getText() : "";
                                                        }
                                                    } else if ("copyText".equals(f)) {
                                                        jParser.nextToken();
                                                        if (jParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                                                            copyText = jParser.getText() != null ? jParser.getText() : "";
                                                        }
                                                    } else if ("subtitle".equals(f)) {
                                                        jParser.nextToken();
                                                        if (jParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                                                            // The subtitle is stored as the program's
                                                            // description.
                                                            description = jParser.getText() != null ? jParser.getText() : "";
                                                        }
                                                    } else if ("seasonNumber".equals(f)) {
                                                        jParser.nextToken();
                                                        if (jParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                                                            seasonNumber = jParser.getIntValue();
                                                        }
                                                    } else if ("episodeNumber".equals(f)) {
                                                        jParser.nextToken();
                                                        if (jParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                                                            episodeNumber = jParser.getIntValue();
                                                        }
                                                    } else if ("airingType".equals(f)) {
                                                        jParser.nextToken();
                                                        if (jParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                                                            airingType = jParser.getText() != null ? jParser.getText() : "";
                                                        }
                                                    } else if ("category".equals(f)) {
                                                        jParser.nextToken();
                                                        if (jParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                                                            category = jParser.getText() != null ? jParser.getText() : "";
                                                        }
                                                    } else if ("rating".equals(f)) {
                                                        jParser.nextToken();
                                                        if (jParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                                                            rating = jParser.getText() != null ? jParser.getText() : "";
                                                        }
                                                    } else if ("autoId".equals(f)) {
                                                        jParser.nextToken();
                                                        if (jParser.getCurrentToken() != JsonToken.VALUE_NULL) {
                                                            autoId = jParser.getLongValue();
                                                        }
                                                    }

                                                }
                                                // copyText is the fallback description: a null
                                                // subtitle with copyText "Live match" gives the
                                                // description "Live match", while a non-empty
                                                // subtitle always wins.
                                                if ("".equals(description) && !"".equals(copyText)) {
                                                    description = copyText;
                                                }
                                                Program program = new Program(programId, title,
                                                        description, airingType, category, rating,
                                                        seasonNumber, episodeNumber, startTimeUTC,
                                                        endTimeUTC, tvObjectId, stationId, parentProgramId, autoId);
                                                // Programs from every station in the reply go into
                                                // the same list.
                                                programs.add(program);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // Reached only when the whole reply object has been parsed, so a parse
                        // error or a false success flag leaves the station's programs as they
                        // were.
                        station.setPrograms(programs);

                    }
                } catch (IOException e) {
                    // Covers read errors and malformed JSON alike; programs parsed up to that
                    // point stay in the list but are not given to the station.
                    e.printStackTrace();
                    status = SERVER_ERROR;
                }

            } else {
                Log.e("ServiceHandler", "Couldn't get any data from the url");
                // With no body, an available network points to the server, while no network is
                // reported as NETWORK_ERROR.
                if (HttpClient.isNetworkAvailable(context)) {
                    Log.e("ServiceHandler", "Server error");
                    status = SERVER_ERROR;
                } else {
                    Log.e("ServiceHandler", "Network error");
                    status = NETWORK_ERROR;
                }

            }
            // SUCCESS unless one of the failure branches changed it.
            return status;
        }
    }
}
