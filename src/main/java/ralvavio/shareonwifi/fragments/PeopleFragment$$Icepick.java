/*
 * Copies six annotated fields of a PeopleFragment into a Bundle and back under keys the helper
 * forms from the prefix below plus each field name. save writes the parent class's state first and
 * then each field, and restore reads the same keys back. When the bundle is null, restore leaves
 * every field as it is and skips the parent call.
 */
package ralvavio.shareonwifi.fragments;

import android.os.Bundle;

import icepick.Bundler;
import icepick.Injector;

import java.util.HashMap;
import java.util.Map;

public class PeopleFragment$$Icepick<T extends PeopleFragment> extends Injector.Object<T> {
  private static final Map<String, Bundler<?>> BUNDLERS = new HashMap<>();

  private static final Injector.Helper H = new Injector.Helper(
      "ralvavio.shareonwifi.fragments.PeopleFragment$$Icepick.", BUNDLERS);

  @Override public void restore(T target, Bundle state) {
    if (state != null) {
      // The map is stored as a Serializable, so it comes back through an unchecked cast to the
      // HashMap type of the field.
      target.usersMap = (HashMap<java.lang.String, ralvavio.shareonwifi.network.models.UserInfo>) H.getSerializable(
          state, "usersMap");
      target.totalShareSize = H.getLong(state, "totalShareSize");
      target.onGoingCall = H.getBoolean(state, "onGoingCall");
      target.lastCallTime = H.getLong(state, "lastCallTime");
      target.received = H.getInt(state, "received");
      target.sortBy = H.getInt(state, "sortBy");
      // The parent state is restored after these fields, which is the reverse of the order save
      // uses.
      super.restore(target, state);
    }
  }

  @Override public void save(T target, Bundle state) {
    super.save(target, state);
    H.putSerializable(state, "usersMap", target.usersMap);
    H.putLong(state, "totalShareSize", target.totalShareSize);
    H.putBoolean(state, "onGoingCall", target.onGoingCall);
    H.putLong(state, "lastCallTime", target.lastCallTime);
    H.putInt(state, "received", target.received);
    H.putInt(state, "sortBy", target.sortBy);
  }
}
