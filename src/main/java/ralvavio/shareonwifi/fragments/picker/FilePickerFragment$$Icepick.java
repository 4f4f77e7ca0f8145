/*
 * Saves and restores FilePickerFragment's currPath field through a state Bundle under the key
 * "currPath", leaving the superclass to handle any other state. Restore returns early on a null
 * Bundle and leaves the field as it is.
 */
package ralvavio.shareonwifi.fragments.picker;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class FilePickerFragment$$Icepick<T extends FilePickerFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("ralvavio.shareonwifi.fragments.picker.FilePickerFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.currPath = H.getString(state, "currPath");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putString(state, "currPath", target.currPath);
  }
}
