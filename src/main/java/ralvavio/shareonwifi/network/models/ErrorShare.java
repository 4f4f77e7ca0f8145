package ralvavio.shareonwifi.network.models;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * A message for the user. It is also the JSON body of an error reply from a peer's server.
 */
@JsonObject
public class ErrorShare {

    @JsonField
    public String message;

    public ErrorShare() {
    }

    public ErrorShare(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
