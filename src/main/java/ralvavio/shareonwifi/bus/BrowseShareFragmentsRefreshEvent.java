/*
 * Marker class with no fields; its type alone is the message.
 */
package ralvavio.shareonwifi.bus;

public class BrowseShareFragmentsRefreshEvent {
}
