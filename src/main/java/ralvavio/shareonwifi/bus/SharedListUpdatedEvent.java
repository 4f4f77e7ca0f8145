/*
 * Carries a UserInfo and an updateAdapter flag; unlike the other holder classes here, both fields
 * have setters, so either value can be changed after the event is built.
 */
package ralvavio.shareonwifi.bus;

import ralvavio.shareonwifi.network.models.UserInfo;

public class SharedListUpdatedEvent {

    private UserInfo userInfo;
    private boolean updateAdapter;

    public SharedListUpdatedEvent(UserInfo userInfo, boolean updateAdapter) {
        this.userInfo = userInfo;
        this.updateAdapter = updateAdapter;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public void setUserInfo(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public boolean isUpdateAdapter() {
        return updateAdapter;
    }

    public void setUpdateAdapter(boolean updateAdapter) {
        this.updateAdapter = updateAdapter;
    }
}
