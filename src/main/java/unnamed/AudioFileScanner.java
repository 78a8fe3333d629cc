package unnamed;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio files that the scans of the current AudioScanner found, keyed by canonical path.
 */
public class AudioFileScanner {
    static final Map<String, File> audioFiles = new LinkedHashMap<>();

    public static Map<String, File> getAudioFiles() {
        return audioFiles;
    }
}
