/*
 * Carries a list of VideoFile objects; the constructor keeps the given reference, so the getter
 * returns that same list rather than a copy.
 */
package ralvavio.shareonwifi.bus;

import ralvavio.shareonwifi.network.models.files.VideoFile;

import java.util.ArrayList;

public class MobileVideosLoadedEvent {

    private ArrayList<VideoFile> videoFiles;

    public MobileVideosLoadedEvent(ArrayList<VideoFile> videoFiles) {
        this.videoFiles = videoFiles;
    }

    public ArrayList<VideoFile> getVideoFiles() {
        return videoFiles;
    }
}
