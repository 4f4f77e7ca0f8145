// Stands in for io.realm.internal.android.JsonUtils of Realm 0.88: dates in JSON given as
// "/Date(ms)/" or as a plain number of milliseconds.
package io.realm.internal.android;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsonUtils {

    private static final Pattern JSON_DATE = Pattern.compile("/Date\\((\\d*)\\)/");

    public static Date stringToDate(String date) {
        if (date == null || date.length() == 0) {
            return null;
        }
        Matcher matcher = JSON_DATE.matcher(date);
        if (matcher.find()) {
            return new Date(Long.parseLong(matcher.group(1)));
        }
        return new Date(Long.parseLong(date));
    }
}
