/*
 * Carries a list of AudioFile objects; the constructor keeps the given reference, so the getter
 * returns that same list, not a copy.
 */
package ralvavio.shareonwifi.bus;

import ralvavio.shareonwifi.network.models.files.AudioFile;

import java.util.ArrayList;

public class MobileAudioLoadedEvent {

    private ArrayList<AudioFile> audioFiles;

    public MobileAudioLoadedEvent(ArrayList<AudioFile> audioFiles) {
        this.audioFiles = audioFiles;
    }

    public ArrayList<AudioFile> getAudioFiles() {
        return audioFiles;
    }
}
