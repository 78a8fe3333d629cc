package unnamed;

/**
 * One bundled tone of Ring_List: its file name (title + ".mp3"), raw resource, "mm:ss" length and
 * background, and whether its preview is playing.
 */
public class RingtoneItem {
    private final String name;
    private final int resId;
    private final String duration;
    private final String background;
    private boolean playing;

    public RingtoneItem(String name, int resId, String duration, String background) {
        this.name = name;
        this.resId = resId;
        this.duration = duration;
        this.background = background;
    }

    public String getName() {
        return name;
    }

    public int getResId() {
        return resId;
    }

    public String getDuration() {
        return duration;
    }

    public boolean isPlaying() {
        return playing;
    }

    public void setPlaying(boolean playing) {
        this.playing = playing;
    }
}
