/*
 * Copies the fragment's five @State fields into a Bundle on save and back out on restore, keying
 * each by field name under a prefix shared through the helper H. Restore does nothing on a null
 * bundle; otherwise it reads the keys save wrote and casts the maps back to HashMap.
 */
package ralvavio.shareonwifi.fragments.browse_share;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class BrowseImagesFragment$$Icepick<T extends BrowseImagesFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final Injector.Helper H = new Injector.Helper("ralvavio.shareonwifi.fragments.browse_share.BrowseImagesFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state == null) {
      return;
    }
    target.itemWidth = H.getInt(state, "itemWidth");
    target.selectedMode = H.getInt(state, "selectedMode");
    target.imageFilesMap = (HashMap) H.getSerializable(state, "imageFilesMap");
    target.dateHeaders = (HashMap) H.getSerializable(state, "dateHeaders");
    target.albumHeaders = (HashMap) H.getSerializable(state, "albumHeaders");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    // Superclass state is written before these fields on save, and read after them on restore.
    super.save(target, state);
    H.putInt(state, "itemWidth", target.itemWidth);
    H.putInt(state, "selectedMode", target.selectedMode);
    H.putSerializable(state, "imageFilesMap", target.imageFilesMap);
    H.putSerializable(state, "dateHeaders", target.dateHeaders);
    H.putSerializable(state, "albumHeaders", target.albumHeaders);
  }
}
