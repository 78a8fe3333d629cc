package unnamed;

/**
 * One MediaStore audio row of LoadAudioActivity. duration is in milliseconds, as MediaStore gives
 * it; count tallies repeats of the same row.
 */
public class AudioItem {
    public String id;
    public String displayName;
    public String path;
    public String duration;
    public int count;
    private boolean playing;

    public AudioItem(String id, String displayName, String path, String duration, boolean playing) {
        this.id = id;
        this.displayName = displayName;
        this.path = path;
        this.duration = duration;
        this.playing = playing;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }

    public String getFilePath() {
        return path;
    }
}
