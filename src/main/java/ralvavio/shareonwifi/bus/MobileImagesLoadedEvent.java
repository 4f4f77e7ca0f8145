/*
 * Carries a list of ImageFile objects; the constructor keeps the given reference, so the getter
 * returns that same list rather than a copy.
 */
package ralvavio.shareonwifi.bus;

import ralvavio.shareonwifi.network.models.files.ImageFile;

import java.util.ArrayList;

public class MobileImagesLoadedEvent {

    private ArrayList<ImageFile> imageFiles;

    public MobileImagesLoadedEvent(ArrayList<ImageFile> imageFiles) {
        this.imageFiles = imageFiles;
    }

    public ArrayList<ImageFile> getImageFiles() {
        return imageFiles;
    }
}
