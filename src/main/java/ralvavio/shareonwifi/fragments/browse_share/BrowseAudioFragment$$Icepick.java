/*
 * Copies the audio fragment's @State fields into a Bundle and back. save writes two ints and six
 * serializable maps under fixed keys, and restore reads the same keys into the same fields. The
 * helper is built with this class's name as a key prefix, so these entries stay apart from other
 * entries in the same Bundle.
 */
package ralvavio.shareonwifi.fragments.browse_share;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class BrowseAudioFragment$$Icepick<T extends BrowseAudioFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();

  private static final Injector.Helper H = new Injector.Helper("ralvavio.shareonwifi.fragments.browse_share.BrowseAudioFragment$$Icepick.", BUNDLERS);

  @Override
  public void restore(T target, Bundle state) {
    // A null Bundle means nothing was saved, so the fields keep their initial values, including
    // the empty maps.
    if (state == null) {
      return;
    }
    // Each key read here must match the key written in save, or the field would not get its saved
    // value.
    target.itemWidth = H.getInt(state, "itemWidth");
    target.selectedMode = H.getInt(state, "selectedMode");
    target.titleFilesMap = ((java.util.HashMap<java.lang.String, java.util.ArrayList<ralvavio.shareonwifi.network.models.MyFile>>) H.getSerializable(state, "titleFilesMap"));
    target.artistFilesMap = ((java.util.HashMap<java.lang.String, java.util.ArrayList<ralvavio.shareonwifi.network.models.MyFile>>) H.getSerializable(state, "artistFilesMap"));
    target.albumFilesMap = ((java.util.HashMap<java.lang.String, java.util.ArrayList<ralvavio.shareonwifi.network.models.MyFile>>) H.getSerializable(state, "albumFilesMap"));
    // The header maps are cast as raw HashMap, so their value type is not checked on restore.
    target.titleHeaders = ((HashMap) H.getSerializable(state, "titleHeaders"));
    target.artistHeaders = ((HashMap) H.getSerializable(state, "artistHeaders"));
    target.albumHeaders = ((HashMap) H.getSerializable(state, "albumHeaders"));
    super.restore(target, state);
  }

  @Override
  public void save(T target, Bundle state) {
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
