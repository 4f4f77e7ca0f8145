/*
 * Saves the hotspot screen's breakIt flag into a Bundle under its field name and reads it back
 * when the activity is recreated.
 */
package ralvavio.shareonwifi.activity;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ShareViaHotspotActivity$$Icepick<T extends ShareViaHotspotActivity> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("ralvavio.shareonwifi.activity.ShareViaHotspotActivity$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // With no saved Bundle, breakIt keeps its initial value.
    if (state == null) {
      return;
    }
    // The flag is restored before the parent injector runs, which is the reverse of save's order.
    target.breakIt = H.getBoolean(state, "breakIt");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putBoolean(state, "breakIt", target.breakIt);
  }
}
