/*
 * Saves and restores IntroFragment's page field in a Bundle as an int under the key "page". save
 * writes the parent state before page, and restore reads page before restoring the parent.
 */
package ralvavio.shareonwifi.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class IntroFragment$$Icepick<T extends IntroFragment> extends Injector.Object<T> {
    private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
    private static final Injector.Helper H = new Injector.Helper("ralvavio.shareonwifi.fragments.IntroFragment$$Icepick.", BUNDLERS);
    @Override public void restore(T target, Bundle state) {
        // A null Bundle means there is no saved state, so page keeps its current value.
        if (state == null) {
            return;
        }
        target.page = H.getInt(state, "page");
        super.restore(target, state);
    }

    @Override public void save(T target, Bundle state) {
        super.save(target, state);
        H.putInt(state, "page", target.page);
    }
}
