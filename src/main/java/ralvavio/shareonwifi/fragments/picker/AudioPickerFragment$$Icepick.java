/*
 * Copies the picker fragment's state fields into a Bundle and back. save writes two ints and six
 * hash maps under fixed keys, and restore reads them under the same keys into the target's public
 * fields. A key changed on one side only, or a field handled in just one of the two methods, would
 * make that field come back with its default value after the fragment is recreated.
 */
package ralvavio.shareonwifi.fragments.picker;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class AudioPickerFragment$$Icepick<T extends AudioPickerFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("ralvavio.shareonwifi.fragments.picker.AudioPickerFragment$$Icepick.", BUNDLERS);

  /**
   * A null bundle, as on a first creation, returns at once and keeps the field initializers, so
   * the three grouping maps and three header maps stay empty rather than null. The superclass
   * restore runs last here, while save calls it first.
   */
  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.itemWidth = H.getInt(state, "itemWidth");
    target.selectedMode = H.getInt(state, "selectedMode");
    // The casts are to raw HashMap, so the element types (String to list of AudioFile, String to
    // DateHeader) are not checked here and depend on the bundle holding what save wrote.
    target.titleFilesMap = (java.util.HashMap) H.getSerializable(state, "titleFilesMap");
    target.artistFilesMap = (java.util.HashMap) H.getSerializable(state, "artistFilesMap");
    target.albumFilesMap = (java.util.HashMap) H.getSerializable(state, "albumFilesMap");
    target.titleHeaders = (java.util.HashMap) H.getSerializable(state, "titleHeaders");
    target.artistHeaders = (java.util.HashMap) H.getSerializable(state, "artistHeaders");
    target.albumHeaders = (java.util.HashMap) H.getSerializable(state, "albumHeaders");
    super.restore(target, state);
  }

  /**
   * Each key here must equal the key restore reads for the same field.
   */
  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "itemWidth", target.itemWidth);
    H.putInt(state, "selectedMode", target.selectedMode);
    H.putSerializable(state, "titleFilesMap", target.titleFilesMap);
    H.putSerializable(state, "artistFilesMap", target.artistFilesMap);
    H.putSerializable(state, "albumFilesMap", target.albumFilesMap);
    H.putSerializable(state, "titleHeaders", target.titleHeaders);
    H.putSerializable(state, "artistHeaders", target.artistHeaders);
    H.putSerializable(state, "albumHeaders", target.albumHeaders);
  }
}
