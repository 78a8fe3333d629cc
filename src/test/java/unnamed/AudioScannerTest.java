/*
 * Checks AudioScanner.scanDirectory against the static AudioSelection.audioFiles list, which setUp
 * clears because its contents carry over between tests. A missing folder must add nothing. A file
 * reached twice, once through a symbolic link and again by rescanning its folder with a trailing
 * slash, must be stored once both there and in AudioFileScanner's map.
 */
package unnamed;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AudioScannerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private AudioScanner scanner;

    @Before
    public void setUp() {
        scanner = new AudioScanner();
        AudioSelection.audioFiles.clear();
    }

    @Test
    public void aMissingFolderAddsNothing() {
        scanner.scanDirectory(new File(folder.getRoot(), "gone").getPath());
        assertTrue(AudioSelection.audioFiles.isEmpty());
    }

    @Test
    public void aFileReachedTwiceIsListedOnce() throws Exception {
        File music = folder.newFolder("Music");
        File song = new File(music, "song.mp3");
        Files.write(song.toPath(), new byte[]{1});
        // The link makes the same song reachable as link/song.mp3 during the root scan, so several
        // paths lead to one canonical file.
        Files.createSymbolicLink(new File(folder.getRoot(), "link").toPath(), music.toPath());

        scanner.scanDirectory(folder.getRoot().getPath());
        scanner.scanDirectory(music.getPath() + "/");

        assertEquals(1, AudioSelection.audioFiles.size());
        assertEquals(1, AudioFileScanner.getAudioFiles().size());
        // Compared as canonical files, so the stored path may be any of the routes to the song.
        assertEquals(song.getCanonicalFile(), AudioFileScanner.getAudioFiles().values().iterator().next().getCanonicalFile());
    }
}
