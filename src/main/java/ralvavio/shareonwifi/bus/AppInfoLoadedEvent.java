/*
 * Carries a list of AppFile objects; the constructor stores the list reference it is given without
 * copying it.
 */
package ralvavio.shareonwifi.bus;

import ralvavio.shareonwifi.network.models.files.AppFile;

import java.util.ArrayList;

public class AppInfoLoadedEvent {

    private ArrayList<AppFile> appFiles;

    public AppInfoLoadedEvent(ArrayList<AppFile> appFiles) {
        this.appFiles = appFiles;
    }

    public ArrayList<AppFile> getAppFiles() {
        return appFiles;
    }
}
