/*
 * Loads help content on one background thread. The section list is parsed into HelpMenu objects of
 * name/value items. A single topic page is parsed into a Section whose named entries hold image
 * strings. Sections load once, on the first getSections call. A page loads when getDetail gets an
 * id other than the held one. clearDetail replaces the detail LiveData objects, and refreshDetail
 * captures the current ones. A page that arrives late therefore reaches only the screen that asked
 * for it.
 */
package app.guide;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.data.ServiceUrls;
import app.network.Json;

import com.solnelix.constants.ServiceURL;
import com.solnelix.models.HelpMenu;
import com.solnelix.models.Section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Help topics from HELP_URL_DIRECTORY: the section list ("sections.json") and one topic's page
 * ("id.json"). Status: 0 ok, 1 no network, 2 server error, 4 nothing to show.
 */
public class HelpViewModel extends AndroidViewModel {

    /**
     * Final, unlike the detail fields: the section list is never reset.
     */
    private final MutableLiveData<List<HelpMenu>> sections = new MutableLiveData<>();
    private final MutableLiveData<Integer> sectionsStatus = new MutableLiveData<>();
    private MutableLiveData<Section> detail = new MutableLiveData<>();
    private MutableLiveData<Integer> detailStatus = new MutableLiveData<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Set before the fetch is queued, so after a failed load only an explicit refreshSections
     * tries again.
     */
    private boolean sectionsLoaded;
    /**
     * Id of the page being loaded or held; null after clearDetail, so the next getDetail with any
     * id fetches.
     */
    private String detailId;

    public HelpViewModel(@NonNull Application application) {
        super(application);
    }

    /** The first call starts the first load. */
    public LiveData<List<HelpMenu>> getSections() {
        if (!sectionsLoaded) {
            refreshSections();
        }
        return sections;
    }

    public LiveData<Integer> getSectionsStatus() {
        return sectionsStatus;
    }

    /**
     * A list reaches the screen only when it has sections, because the screen's adapter keeps the
     * first list it gets.
     */
    public void refreshSections() {
        sectionsLoaded = true;
        executor.execute(() -> {
            try {
                List<HelpMenu> list = new ArrayList<>();
                for (Map<String, Object> s : Json.list(fetch("sections.json"), "sections")) {
                    HelpMenu menu = new HelpMenu(Json.str(s, "name"), new ArrayList());
                    for (Map<String, Object> item : Json.list(s, "items")) {
                        menu.addItem(Json.str(item, "name"), Json.str(item, "value"));
                    }
                    list.add(menu);
                }
                if (list.isEmpty()) {
                    sectionsStatus.postValue(4);
                } else {
                    sections.postValue(list);
                    sectionsStatus.postValue(0);
                }
            } catch (Json.FetchException e) {
                sectionsStatus.postValue(e.status);
            }
        });
    }

    /** A new detail screen starts from nothing, so no earlier page or status reaches it. */
    public void clearDetail() {
        detail = new MutableLiveData<>();
        detailStatus = new MutableLiveData<>();
        detailId = null;
    }

    /** Loads the page unless it is the one held; null means the topic has no page. */
    public LiveData<Section> getDetail(String id) {
        // A null id fetches nothing and returns the current LiveData unchanged.
        if (id != null && !id.equals(detailId)) {
            refreshDetail(id);
        }
        return detail;
    }

    public LiveData<Integer> getDetailStatus() {
        return detailStatus;
    }

    public void refreshDetail(String id) {
        detailId = id;
        // Captured before queueing, so a clearDetail that runs meanwhile does not redirect this
        // page's result.
        MutableLiveData<Section> target = detail;
        MutableLiveData<Integer> status = detailStatus;
        executor.execute(() -> {
            try {
                Map<String, Object> s = Json.obj(fetch(id + ".json"), "section");
                Section section = null;
                // A missing "section" object posts a null page with status 0.
                if (s != null) {
                    section = new Section(Json.str(s, "name"), Json.str(s, "title"));
                    for (Map<String, Object> entry : Json.list(s, "entries")) {
                        Object values = entry.get("values");
                        List<String> images = new ArrayList<>();
                        // A "values" field that is absent or not a list gives an entry with no
                        // images. Each element is turned to text, so a number 3 becomes "3".
                        for (Object value : values instanceof List ? (List<Object>) values : Collections.emptyList()) {
                            images.add(String.valueOf(value));
                        }
                        section.addEntry(Json.str(entry, "name"), images);
                    }
                }
                // The page is posted before its status, both from the executor thread.
                target.postValue(section);
                status.postValue(0);
            } catch (Json.FetchException e) {
                status.postValue(e.status);
            }
        });
    }

    private Map<String, Object> fetch(String file) throws Json.FetchException {
        // Posts with no parameters to the built directory URL plus the file name, so an id "faq"
        // fetches the directory URL followed by "faq.json".
        return Json.post(getApplication(), ServiceUrls.buildUrl(ServiceURL.HELP_URL_DIRECTORY, getApplication()) + file,
                Collections.emptyMap());
    }

    @Override
    protected void onCleared() {
        // Loads already queued still run after this; new ones are refused.
        executor.shutdown();
    }
}
