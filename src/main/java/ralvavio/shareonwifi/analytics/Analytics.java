/*
 * Wraps the Flurry analytics agent in static helpers and defines string constants, each equal to
 * its own name, for use as event names and parameter keys. The three log overloads all end in the
 * overload that takes a map, which chooses the Flurry call with or without parameters.
 * startTimedLog opens a timed event, and endTimedLog closes it when given the same name.
 */
package ralvavio.shareonwifi.analytics;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;

public class Analytics {
    /**
     * Each value is identical to its constant's name, so changing a value changes the name Flurry
     * records for that event or key.
     */
    public static final String DOWNLOAD_FILE = "DOWNLOAD_FILE";
    public static final String DIRECTORY_NAME = "DIRECTORY_NAME";
    public static final String FILE_NAME = "FILE_NAME";
    public static final String SCREEN_INTRO = "SCREEN_INTRO";
    public static final String SCREEN_PEOPLE = "SCREEN_PEOPLE";
    public static final String SCREEN_MY_SHARE = "SCREEN_MY_SHARE";
    public static final String SCREEN_SETTINGS = "SCREEN_SETTINGS";
    public static final String SCREEN_SHARE_THIS_APP = "SCREEN_SHARE_THIS_APP";
    public static final String SCREEN_HELP = "SCREEN_HELP";
    public static final String CLICK_SHARE_VIA_HOTSPOT = "CLICK_SHARE_VIA_HOTSPOT";
    public static final String CLICK_SHARE_VIA_BLUETOOTH = "CLICK_SHARE_VIA_BLUETOOTH";
    public static final String CLICK_SHARE_VIA_LINK = "CLICK_SHARE_VIA_LINK";
    public static final String SCREEN_SEARCH = "SCREEN_SEARCH";
    public static final String SCREEN_DOWNLOADS = "SCREEN_DOWNLOADS";
    public static final String SCREEN_BROWSE_FILE_LIST = "SCREEN_BROWSE_FILE_LIST";
    public static final String SEARCH_TERM = "SEARCH_TERM";
    public static final String CLICK_PEOPLE_SEARCH = "CLICK_PEOPLE_SEARCH";
    public static final String CLICK_PEOPLE_REFRESH = "CLICK_PEOPLE_REFRESH";
    public static final String CLICK_HOTSPOT_CLOSE_GROUP = "CLICK_HOTSPOT_CLOSE_GROUP";
    public static final String CLICK_HOTSPOT_CREATE_GROUP = "CLICK_HOTSPOT_CREATE_GROUP";
    public static final String CLICK_HOTSPOT_JOIN_GROUP = "CLICK_HOTSPOT_JOIN_GROUP";
    public static final String CLICK_HOTSPOT_MY_SHARE = "CLICK_HOTSPOT_MY_SHARE";
    public static final String CLICK_MY_SHARE_REFRESH = "CLICK_MY_SHARE_REFRESH";
    public static final String CLICK_MY_SHARE_ADD_FILES_FOLDERS = "CLICK_MY_SHARE_ADD_FILES_FOLDERS";
    public static final String CLICK_MY_SHARE_ADD_APPS = "CLICK_MY_SHARE_ADD_APPS";
    public static final String CLICK_FEEDBACK_MENU = "CLICK_FEEDBACK_MENU";
    public static final String EXCEPTION_HOTSPOT = "EXCEPTION_HOTSPOT";
    public static final String EXCEPTION_LOAD_APK_ICON = "EXCEPTION_LOAD_APK_ICON";
    public static final String SORT_PEOPLE_NAME = "SORT_PEOPLE_NAME";
    public static final String SORT_PEOPLE_SHARE = "SORT_PEOPLE_SHARE";
    public static final String SORT_SEARCH_NAME = "SORT_SEARCH_NAME";
    public static final String SORT_SEARCH_SHARE = "SORT_SEARCH_SHARE";
    public static final String DOWNLOAD_DIRECTORY = "DOWNLOAD_DIRECTORY";
    public static final String SHARED = "SHARED";
    public static final String SEARCHED_FOR = "SEARCHED_FOR";
    public static final String SHARED_TOTAL_SIZE = "SHARED_TOTAL_SIZE";

    /**
     * Shared, reused map for the single-pair overload; each call clears it before putting one
     * pair, so afterwards it holds only that call's pair.
     */
    private static HashMap<String, String> parameters = new HashMap<>();

    /**
     * For example, log(DOWNLOAD_FILE, FILE_NAME, "a.txt") clears the shared map, puts FILE_NAME
     * mapped to "a.txt" and logs DOWNLOAD_FILE with that one parameter. The null check rebuilds
     * the map if the field is ever null.
     */
    public static void log(String name, String key, String value) {
        if (parameters == null)
            parameters = new HashMap<>();
        parameters.clear();
        parameters.put(key, value);
        log(name, parameters);
    }

    public static void log(String name) {
        // Passing null makes the map overload call Flurry without parameters.
        log(name, null);
    }

    /**
     * The parameter shadows the static field of the same name, so a null here means the event is
     * logged without parameters, while a non-null map is sent as its parameters.
     */
    public static void log(String name, HashMap<String, String> parameters) {
        if (parameters == null)
            FlurryAgent.logEvent(name);
        else
            FlurryAgent.logEvent(name, parameters);
    }

    public static void startTimedLog(String name)  {
        // The true flag starts a timed event in Flurry, which runs until endTimedLog is called
        // with an identical name.
        FlurryAgent.logEvent(name, true);
    }

    public static void endTimedLog(String name) {
        FlurryAgent.endTimedEvent(name);
    }
}
