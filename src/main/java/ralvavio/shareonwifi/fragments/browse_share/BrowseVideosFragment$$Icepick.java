/*
 * Copies the video fragment's saved fields into and out of a Bundle through the Icepick helper,
 * using the field names as keys. A null bundle on restore leaves the target untouched. save runs
 * the superclass first and then writes this class's fields. restore reads this class's fields
 * first and calls the superclass last.
 */
package ralvavio.shareonwifi.fragments.browse_share;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class BrowseVideosFragment$$Icepick<T extends BrowseVideosFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();
  private static final Injector.Helper H = new Injector.Helper("ralvavio.shareonwifi.fragments.browse_share.BrowseVideosFragment$$Icepick.", BUNDLERS);

  @Override
  public void restore(T target, Bundle state) {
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

  @Override
  public void save(T target, Bundle state) {
    super.save(target, state);
    H.putInt(state, "itemWidth", target.itemWidth);
    H.putInt(state, "selectedMode", target.selectedMode);
    H.putSerializable(state, "videoFilesMap", target.videoFilesMap);
    H.putSerializable(state, "dateHeaders", target.dateHeaders);
    H.putSerializable(state, "albumHeaders", target.albumHeaders);
  }
}
