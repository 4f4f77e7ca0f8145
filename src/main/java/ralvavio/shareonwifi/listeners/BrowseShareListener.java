/*
 * Callback contract for a file-browsing screen. Implementers keep selection and shared-file maps
 * keyed by string, accept additions and removals by path, and supply a file list for each
 * category.
 */
package ralvavio.shareonwifi.listeners;

import ralvavio.shareonwifi.network.models.MyFile;

import java.util.ArrayList;
import java.util.HashMap;

public interface BrowseShareListener {
    public void addFileToSelected(MyFile file);
    public void removeFileFromSelected(String path);
    public HashMap<String,MyFile> getSelectedFilesMap();
    public HashMap<String,MyFile> getSharedFilesMap();
    public ArrayList<MyFile> getAppsList();
    public ArrayList<MyFile> getImageList();
    public ArrayList<MyFile> getVideoList();
    public ArrayList<MyFile> getMusicList();
}
