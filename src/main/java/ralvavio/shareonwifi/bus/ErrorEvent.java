/*
 * Wraps a single ErrorShare, set in the constructor and returned unchanged by its getter.
 */
package ralvavio.shareonwifi.bus;

import ralvavio.shareonwifi.network.models.ErrorShare;

public class ErrorEvent {

    private ErrorShare errorShare;

    public ErrorEvent(ErrorShare errorShare) {
        this.errorShare = errorShare;
    }

    public ErrorShare getErrorShare() {
        return errorShare;
    }
}
