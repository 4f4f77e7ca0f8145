/*
 * Holds a yes/no confirmation result together with an int request code, both set only in the
 * constructor and read through getters.
 */
package ralvavio.shareonwifi.bus;

public class ConfirmationResultEvent {
    private boolean confirmed;
    private int requestCode;

    public ConfirmationResultEvent(boolean confirmed, int requestCode) {
        this.confirmed = confirmed;
        this.requestCode = requestCode;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
