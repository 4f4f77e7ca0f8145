/*
 * Carries one UserInfo, set in the constructor and read through a getter, with no setter.
 */
package ralvavio.shareonwifi.bus;

import ralvavio.shareonwifi.network.models.UserInfo;

public class BrowseUserShareEvent {
    private UserInfo userInfo;

    public BrowseUserShareEvent(UserInfo userInfo) {
        this.userInfo = userInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }
}
