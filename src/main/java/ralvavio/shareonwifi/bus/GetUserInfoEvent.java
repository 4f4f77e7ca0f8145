package ralvavio.shareonwifi.bus;

import ralvavio.shareonwifi.network.models.UserInfo;

/**
 * Carries the stored user info, or null when none is saved.
 */
public class GetUserInfoEvent {
    private UserInfo userInfo;

    public GetUserInfoEvent(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
