/*
 * Writes WifiHotspotFragment's three @State flags into a Bundle and reads them back, each under
 * its field name, through a helper built with this class's name as a key prefix. Save calls the
 * parent injector first and restore calls it last. A null bundle leaves the fragment's field
 * values as they were.
 */
package ralvavio.shareonwifi.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

// Generated code from Icepick. Do not modify!
@SuppressWarnings({ "unchecked", "deprecation" })
public class WifiHotspotFragment$$Icepick<T extends WifiHotspotFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("ralvavio.shareonwifi.fragments.WifiHotspotFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.isRefreshReceived = H.getBoolean(state, "isRefreshReceived");
    target.isDialogDismissed = H.getBoolean(state, "isDialogDismissed");
    target.breakIt = H.getBoolean(state, "breakIt");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "isRefreshReceived", target.isRefreshReceived);
    H.putBoolean(state, "isDialogDismissed", target.isDialogDismissed);
    H.putBoolean(state, "breakIt", target.breakIt);
  }
}
