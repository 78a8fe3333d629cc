package unnamed;

import java.io.File;
import java.io.IOException;

/**
 * Walks a folder and every folder under it and adds each MP3 file to AudioSelection.audioFiles.
 * A file reached twice, through overlapping roots or links, is added once; a folder that can't be
 * listed is passed over.
 */
public class AudioScanner {

    public AudioScanner() {
        AudioFileScanner.audioFiles.clear();
    }

    public void scanDirectory(String path) {
        File[] children = new File(path).listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                scanDirectory(child.getPath());
            } else if (child.getName().toLowerCase().endsWith(".mp3")
                    && AudioFileScanner.audioFiles.put(canonicalPath(child), child) == null) {
                AudioSelection.audioFiles.add(child);
            }
        }
    }

    private static String canonicalPath(File file) {
        try {
            return file.getCanonicalPath();
        } catch (IOException e) {
            return file.getAbsolutePath();
        }
    }
}
