package unnamed;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared between SelectAudioFileActivity and EditAudioActivity: the files the last scan found and
 * the row the user tapped (an index into audioFiles).
 */
public class AudioSelection {
    public static List<File> audioFiles = new ArrayList<>();
    public static int selectedPosition;
}
