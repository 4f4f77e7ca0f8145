/*
 * Holds one permission string plus a separate array of permission strings, both set only in the
 * constructor; the getter returns the stored array itself, so callers share its contents.
 */
package ralvavio.shareonwifi.bus;

public class GetPermissionEvent {
    private String permission;
    private String[] getPermissions;

    public GetPermissionEvent(String permission, String[] getPermissions) {
        this.permission = permission;
        this.getPermissions = getPermissions;
    }

    public String getPermission() {
        return permission;
    }

    public String[] getGetPermissions() {
        return getPermissions;
    }
}
