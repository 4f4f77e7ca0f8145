/*
 * Bundles five separately typed lists of selected files (images, videos, audio, apps and normal
 * files) into one object. Each list is stored by reference in the constructor and returned as is
 * by its getter, and there are no setters.
 */
package ralvavio.shareonwifi.bus;

import ralvavio.shareonwifi.network.models.files.AppFile;
import ralvavio.shareonwifi.network.models.files.AudioFile;
import ralvavio.shareonwifi.network.models.files.ImageFile;
import ralvavio.shareonwifi.network.models.files.NormalFile;
import ralvavio.shareonwifi.network.models.files.VideoFile;

import java.util.ArrayList;

public class SharePickerResponseEvent {
    /**
     * These fields have package-private access, so any class in this package can read or replace a
     * list directly, bypassing the getters.
     */
    ArrayList<ImageFile> selectedImageFiles;
    ArrayList<VideoFile> selectedVideoFiles;
    ArrayList<AudioFile> selectedAudioFiles;
    ArrayList<AppFile> selectedAppFiles;
    ArrayList<NormalFile> selectedNormalFiles;

    /**
     * Any argument may be null or empty; the constructor stores whatever it receives without
     * checks, so code reading the lists must handle both cases.
     */
    public SharePickerResponseEvent(ArrayList<ImageFile> selectedImageFiles,
                                    ArrayList<VideoFile> selectedVideoFiles,
                                    ArrayList<AudioFile> selectedAudioFiles,
                                    ArrayList<AppFile> selectedAppFiles,
                                    ArrayList<NormalFile> selectedNormalFiles) {
        this.selectedImageFiles = selectedImageFiles;
        this.selectedVideoFiles = selectedVideoFiles;
        this.selectedAudioFiles = selectedAudioFiles;
        this.selectedAppFiles = selectedAppFiles;
        this.selectedNormalFiles = selectedNormalFiles;
    }

    public ArrayList<ImageFile> getSelectedImageFiles() {
        return selectedImageFiles;
    }

    public ArrayList<VideoFile> getSelectedVideoFiles() {
        return selectedVideoFiles;
    }

    public ArrayList<AudioFile> getSelectedAudioFiles() {
        return selectedAudioFiles;
    }

    public ArrayList<AppFile> getSelectedAppFiles() {
        return selectedAppFiles;
    }

    public ArrayList<NormalFile> getSelectedNormalFiles() {
        return selectedNormalFiles;
    }
}
