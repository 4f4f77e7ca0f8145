package ralvavio.shareonwifi.bus;

import ralvavio.shareonwifi.network.models.UserInfo;

/**
 * Carries the changed user info, so the main activity can update its UI.
 */
public class NotifyMainActivityEvent {
    private UserInfo userInfo;

    public NotifyMainActivityEvent(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
