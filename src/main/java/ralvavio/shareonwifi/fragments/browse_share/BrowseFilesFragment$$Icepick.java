/*
 * Saves and restores BrowseFilesFragment's two @State path strings in the Bundle, under keys
 * prefixed with this class's name, so the browsing position survives recreation of the fragment.
 */
package ralvavio.shareonwifi.fragments.browse_share;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class BrowseFilesFragment$$Icepick<T extends BrowseFilesFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("ralvavio.shareonwifi.fragments.browse_share.BrowseFilesFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle, as on first creation, leaves the fields at their defaults.
    if (state == null) {
      return;
    }
    target.currentShownPath = H.getString(state, "currentShownPath");
    target.currentStackOfPaths = H.getString(state, "currentStackOfPaths");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "currentShownPath", target.currentShownPath);
    H.putString(state, "currentStackOfPaths", target.currentStackOfPaths);
  }
}
