/*
 * Saves and restores the fragment's @State fields in a Bundle. It handles two ints and three maps,
 * each stored under its own field name, and writes the maps as Serializable, casting them back to
 * raw HashMap on restore. Icepick.saveInstanceState and Icepick.restoreInstanceState on the
 * fragment call into this class.
 */
package ralvavio.shareonwifi.fragments.picker;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class VideoPickerFragment$$Icepick<T extends VideoPickerFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("ralvavio.shareonwifi.fragments.picker.VideoPickerFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means the fragment is being created for the first time, so the fields keep
    // their initial values.
    if (state == null) {
      return;
    }
    target.itemWidth = H.getInt(state, "itemWidth");
    target.selectedMode = H.getInt(state, "selectedMode");
    target.videoFilesMap = (HashMap) H.getSerializable(state, "videoFilesMap");
    target.dateHeaders = (HashMap) H.getSerializable(state, "dateHeaders");
    target.albumHeaders = (HashMap) H.getSerializable(state, "albumHeaders");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "itemWidth", target.itemWidth);
    H.putInt(state, "selectedMode", target.selectedMode);
    H.putSerializable(state, "videoFilesMap", target.videoFilesMap);
    H.putSerializable(state, "dateHeaders", target.dateHeaders);
    H.putSerializable(state, "albumHeaders", target.albumHeaders);
  }
}
