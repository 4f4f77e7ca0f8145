package ralvavio.shareonwifi.bus;

/**
 * Gets fired when user dismisses the wifi list dialog
 */
public class WifiListDialogDismissEvent {
}
