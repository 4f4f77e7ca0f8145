package ralvavio.shareonwifi.bus;

/**
 * Asks for a yes/no confirmation with this title and message. The answer comes back as a
 * ConfirmationResultEvent with the same request code.
 */
public class ShowConfirmationEvent {
    private String title;
    private String message;
    private int requestCode;

    public ShowConfirmationEvent(String title, String message, int requestCode) {
        this.title = title;
        this.message = message;
        this.requestCode = requestCode;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public int getRequestCode() {
        return requestCode;
    }
}
