/*
 * Saves MainActivity's two @State fields into the activity's saved-state Bundle and reads them
 * back. Each key is prefixed with this class's name by the shared Helper.
 */
package ralvavio.shareonwifi.activity;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class MainActivity$$Icepick<T extends MainActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("ralvavio.shareonwifi.activity.MainActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // With no saved Bundle, toolbarTitle stays null and selectedMenuId stays 0; onCreate treats
    // both as a first launch.
    if (state == null) {
      return;
    }
    target.toolbarTitle = H.getString(state, "toolbarTitle");
    target.selectedMenuId = H.getInt(state, "selectedMenuId");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "toolbarTitle", target.toolbarTitle);
    H.putInt(state, "selectedMenuId", target.selectedMenuId);
  }
}
