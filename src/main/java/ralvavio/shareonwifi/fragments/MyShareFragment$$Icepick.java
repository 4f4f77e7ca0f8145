/*
 * Copies the five @State fields of a MyShareFragment into a Bundle and back, so the shown share,
 * the folder being shown, the path stack, a pending deletion path and the user info survive the
 * fragment being recreated. save writes each field under a fixed key and restore reads the same
 * keys back. MyShareFragment calls them from onSaveInstanceState and onCreate.
 */
package ralvavio.shareonwifi.fragments;

import ralvavio.shareonwifi.network.models.UserInfo;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class MyShareFragment$$Icepick<T extends MyShareFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<String, Bundler<?>>();
  private static final Helper H = new Helper("ralvavio.shareonwifi.fragments.MyShareFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    // A null bundle means a fresh start, so the fields keep their initial values.
    if (state == null) {
      return;
    }
    target.myShare = H.getSerializable(state, "myShare");
    target.currentShownPath = H.getString(state, "currentShownPath");
    target.currentStackOfPaths = H.getString(state, "currentStackOfPaths");
    target.deleteFilePath = H.getString(state, "deleteFilePath");
    target.userInfo = H.getParcelable(state, "userInfo");
    super.restore(target, state);
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "myShare", target.myShare);
    H.putString(state, "currentShownPath", target.currentShownPath);
    H.putString(state, "currentStackOfPaths", target.currentStackOfPaths);
    H.putString(state, "deleteFilePath", target.deleteFilePath);
    H.putParcelable(state, "userInfo", target.userInfo);
  }
}
