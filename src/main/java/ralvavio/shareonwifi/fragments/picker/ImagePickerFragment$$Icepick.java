/*
 * Writes the fragment's five @State fields into a Bundle and reads them back, each under a key the
 * helper builds from this class's prefix and the field name. Save and restore must use the same
 * five names. The three maps are stored as Serializable and cast back to HashMap on restore.
 */
package ralvavio.shareonwifi.fragments.picker;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class ImagePickerFragment$$Icepick<T extends ImagePickerFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final Injector.Helper
      helper = new Injector.Helper("ralvavio.shareonwifi.fragments.picker.ImagePickerFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null Bundle means there is nothing to restore, so the fields keep their current values.
    if (state == null) return;
    target.itemWidth = helper.getInt(state, "itemWidth");
    target.selectedMode = helper.getInt(state, "selectedMode");
    target.imageFilesMap =
        (java.util.HashMap) helper.getSerializable(state, "imageFilesMap");
    target.dateHeaders =
        (java.util.HashMap) helper.getSerializable(state, "dateHeaders");
    target.albumHeaders =
        (java.util.HashMap) helper.getSerializable(state, "albumHeaders");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    helper.putInt(state, "itemWidth", target.itemWidth);
    helper.putInt(state, "selectedMode", target.selectedMode);
    helper.putSerializable(state, "imageFilesMap", target.imageFilesMap);
    helper.putSerializable(state, "dateHeaders", target.dateHeaders);
    helper.putSerializable(state, "albumHeaders", target.albumHeaders);
  }
}
