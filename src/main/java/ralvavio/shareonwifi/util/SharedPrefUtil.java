/*
 * Persists the app's settings and the user's profile in one private SharedPreferences file and
 * keeps the profile cached in the static mUserInfo. The private put and get helpers wrap each
 * value type. In those helpers the now flag chooses a blocking commit over a background apply, and
 * each getter returns a fixed default when the key is absent. The profile is stored as JSON
 * through LoganSquare. setUserInfo and getUserInfo do their disk work on a new thread and report
 * the result as a sticky GetUserInfoEvent on the default EventBus, while getUserInfoNow reads on
 * the caller's thread and returns a new instance.
 */
package ralvavio.shareonwifi.util;

import ralvavio.shareonwifi.R;
import ralvavio.shareonwifi.bus.ErrorEvent;
import ralvavio.shareonwifi.bus.GetUserInfoEvent;
import ralvavio.shareonwifi.network.models.ErrorShare;
import ralvavio.shareonwifi.network.models.UserInfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.Nullable;

import com.bluelinelabs.logansquare.LoganSquare;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class SharedPrefUtil {

    /**
     * Keys in the single preferences file named by SHARED_PREF_NAME; PREF_NEWS_SHOWN is a prefix
     * that gets a news ID appended, not a key used on its own.
     */
    private static final String PREF_USER_INFO = "USER_INFORMATION";
    private static final String SHARED_PREF_NAME = "POCKET_SHARE_PREF";
    private static final String PREF_WAS_WIFI_ON = "PREF_WAS_WIFI_ON";
    private static final String PREF_APP_OPEN_COUNT = "PREF_APP_OPEN_COUNT";
    private static final String PREF_RATING_DONE = "PREF_RATING_DONE";
    private static final String PREF_NEWS_SHOWN = "PREF_NEWS_SHOWN";
    private static final String PREF_FIRST_TIME_USER = "PREF_FIRST_TIME_USER";
    private static final String PREF_DOWNLOADS_CLEAR_DATE = "PREF_DOWNLOADS_CLEAR_DATE";

    /**
     * Process-wide cache of the last profile read or written; it is null until loaded and is
     * assigned both from the background threads started below and from the caller's thread.
     */
    private static UserInfo mUserInfo;

    private static void putString(Context context, String prefName, @Nullable String value) {
        putString(context, prefName, value, false);
    }

    /**
     * When now is true the write goes through commit(), which blocks until the value reaches disk;
     * otherwise apply() updates memory at once and writes to disk later.
     */
    private static void putString(Context context, String prefName, @Nullable String value, boolean now) {
        SharedPreferences mPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        if (!now)
            editor.putString(prefName, value).apply();
        else editor.putString(prefName, value).commit();
    }

    /**
     * Returns null when the key has never been written.
     */
    @Nullable
    @SuppressWarnings("SameParameterValue")
    private static String getString(Context context, String prefName) {
        SharedPreferences mPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return mPrefs.getString(prefName, null);
    }

    private static void putInt(Context context, String prefName, int value, boolean now) {
        SharedPreferences mPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();

        if (!now)
            editor.putInt(prefName, value).apply();
        else editor.putInt(prefName, value).commit();
    }

    /**
     * Returns -1 when the key is absent, so an unset app-open count can be told apart from zero.
     */
    @SuppressWarnings({"SameParameterValue", "unused"})
    private static int getInt(Context context, String prefName) {
        SharedPreferences mPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return mPrefs.getInt(prefName, -1);
    }

    private static void putLong(Context context, String prefName, long value, boolean now) {
        SharedPreferences mPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        if (!now)
            editor.putLong(prefName, value).apply();
        else editor.putLong(prefName, value).commit();
    }

    /**
     * Returns -1 when the key is absent.
     */
    @SuppressWarnings({"SameParameterValue"})
    private static long getLong(Context context, String prefName) {
        SharedPreferences mPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return mPrefs.getLong(prefName, -1);
    }

    private static void putBoolean(Context context, String prefName, boolean value, boolean now) {
        SharedPreferences mPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mPrefs.edit();
        if (!now)
            editor.putBoolean(prefName, value).apply();
        else editor.putBoolean(prefName, value).commit();
    }

    /**
     * Returns false when the key is absent.
     */
    @SuppressWarnings({"SameParameterValue"})
    private static boolean getBoolean(Context context, String prefName) {
        SharedPreferences mPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        return mPrefs.getBoolean(prefName, false);
    }

    /**
     * Stores the object as a JSON string through putString, so the write uses apply(); if
     * serialization throws IOException, nothing is written and no error reaches the caller.
     */
    @SuppressWarnings({"unused", "SameParameterValue"})
    private static void putObject(Context context, String prefName, Object object) {
        try {
            String serialize = LoganSquare.serialize(object);
            putString(context, prefName, serialize);
        } catch (IOException ignored) {}
    }

    /**
     * Reverse of putObject: parses the stored JSON into clazz, returning null if the key is
     * missing or parsing throws.
     */
    @SuppressWarnings({"unused", "SameParameterValue"})
    @Nullable
    private static Object getObject(Context context, String prefName, Class clazz) {
        SharedPreferences mPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        String json = mPrefs.getString(prefName, null);
        Object result = null;
        if (json != null) {
            try {
                result = LoganSquare.parse(json, clazz);
            } catch (Exception ignored) {}
        }
        return result;
    }

    public static void setUserInfo(final Context context, final UserInfo userInfo) {
        setUserInfo(context, userInfo, false);
    }

    /**
     * Serializes the profile on a new thread, stores it with apply(), replaces the cache and,
     * unless doNotPost is true, posts it as a sticky event so later subscribers still receive it.
     * The method returns before any of this has run.
     */
    public static void setUserInfo(final Context context, final UserInfo userInfo, final boolean doNotPost) {

        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Works on a new UserInfo built from the argument rather than on the argument
                    // itself.
                    final UserInfo myUI = new UserInfo(userInfo);
                    String uInfoStr = LoganSquare.serialize(myUI);
                    putString(context, PREF_USER_INFO, uInfoStr);
                    mUserInfo = myUI;
                    // The event carries yet another new instance, not the object held in
                    // mUserInfo.
                    if (!doNotPost)
                        EventBus.getDefault().postSticky(new GetUserInfoEvent(new UserInfo(myUI)));
                } catch (OutOfMemoryError e) {
                    // Running out of memory during this work is reported as an ErrorEvent with the
                    // too-large message; any other exception is dropped without a report.
                    EventBus.getDefault().post(new ErrorEvent(new ErrorShare(context.getString(R.string.error_share_too_large))));
                } catch (Exception ignored) {}
            }
        });
        t.start();
    }


    /**
     * Delivers the profile only through a sticky GetUserInfoEvent: straight from the cache when it
     * is loaded, otherwise after a background read and parse.
     */
    public static void getUserInfo(final Context context) {

        if (mUserInfo == null) {
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    String json = getString(context, PREF_USER_INFO);
                    UserInfo userInfo = null;
                    if (json != null) {
                        try {
                            userInfo = LoganSquare.parse(json, UserInfo.class);
                            mUserInfo = userInfo;
                        } catch (Exception ignored) {}
                    }
                    // Also reached when the JSON is missing or fails to parse, in which case the
                    // cache stays null and the event carries null.
                    mUserInfo = userInfo;
                    EventBus.getDefault().postSticky(new GetUserInfoEvent(userInfo));
                }
            });
            t.start();
        } else {
            // Posts the cached instance itself, whereas getUserInfoNow hands out a new one.
            EventBus.getDefault().postSticky(new GetUserInfoEvent(mUserInfo));
        }
    }

    /**
     * Synchronous variant for callers that cannot wait for an event; when the cache is empty it
     * reads preferences on the calling thread.
     */
    @Nullable
    public static UserInfo getUserInfoNow(Context context) {
        UserInfo userInfo;
        if (mUserInfo == null) {
            String json = getString(context, PREF_USER_INFO);
            userInfo = null;
            if (json != null) {
                try {
                    userInfo = LoganSquare.parse(json, UserInfo.class);
                    mUserInfo = userInfo;
                } catch (Exception ignored) {}
            }
            // Returns a new instance rather than the cached object, or null when nothing is stored
            // or parsing failed.
            return userInfo == null ? null : new UserInfo(userInfo);
        } else {
            return new UserInfo(mUserInfo);
        }
    }

    /**
     * Raw stored JSON, read without the cache, so it can lag behind a setUserInfo call whose
     * background thread has not yet written.
     */
    public static String getUserInfoStr(Context context) {
        return getString(context, PREF_USER_INFO);
    }

    public static void setDownloadsClearDate(Context context, long date) {
        putLong(context, PREF_DOWNLOADS_CLEAR_DATE, date, false);
    }

    /**
     * Returns -1 when no clear date has been saved.
     */
    public static long getDownloadsClearDate(Context context) {
        return getLong(context, PREF_DOWNLOADS_CLEAR_DATE);
    }

    /**
     * Stored under the PREF_FIRST_TIME_USER key; isOldUser reads false until this is called with
     * true.
     */
    public static void setIsOldUser(Context context, boolean value) {
        putBoolean(context, PREF_FIRST_TIME_USER, value, false);
    }

    public static boolean isOldUser(Context context) {
        return getBoolean(context, PREF_FIRST_TIME_USER);
    }

    /**
     * This setter and the app-count, rating and news setters below use commit, so the value is on
     * disk before the call returns.
     */
    public static void setWasWifiOn(Context context, boolean value) {
        putBoolean(context, PREF_WAS_WIFI_ON, value, true);
    }

    public static boolean wasWifiOn(Context context) {
        return getBoolean(context, PREF_WAS_WIFI_ON);
    }

    /**
     * Returns -1 before the first setAppOpenCount call.
     */
    public static int getAppOpenCount(Context context) {
        return getInt(context, PREF_APP_OPEN_COUNT);
    }

    public static void setAppOpenCount(Context context, int value) {
        putInt(context, PREF_APP_OPEN_COUNT, value, true);
    }

    public static boolean isRatingDone(Context context) {
        return getBoolean(context, PREF_RATING_DONE);
    }

    public static void setRatingDone(Context context, boolean value) {
        putBoolean(context, PREF_RATING_DONE, value, true);
    }

    /**
     * Each news item has its own flag under PREF_NEWS_SHOWN followed by the ID, so ID "42" uses
     * the key "PREF_NEWS_SHOWN42"; an ID never marked reads false.
     */
    public static boolean isNewsShown(Context context, String newsID) {
        return getBoolean(context, PREF_NEWS_SHOWN + newsID);
    }

    public static void setNewsShown(Context context, String newsID, boolean value) {
        putBoolean(context, PREF_NEWS_SHOWN + newsID, value, true);
    }

}
