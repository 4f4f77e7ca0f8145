/*
 * Reports whether one named permission was granted by pairing the boolean outcome with the
 * permission string; both are fixed at construction because the class has no setters.
 */
package ralvavio.shareonwifi.bus;

public class GrantedPermissionEvent {
    private boolean permissionGranted;
    private String permission;

    public GrantedPermissionEvent(boolean permissionGranted, String permission) {
        this.permissionGranted = permissionGranted;
        this.permission = permission;
    }

    public boolean isPermissionGranted() {
        return permissionGranted;
    }

    public String getPermission() {
        return permission;
    }

}
