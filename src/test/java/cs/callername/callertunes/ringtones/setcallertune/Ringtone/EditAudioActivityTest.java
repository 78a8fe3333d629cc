/*
 * Drives EditAudioActivity under Robolectric on a copy of the bundled tone v3 and compares what
 * Save writes, frame by frame, with the source bytes. Host supplies the MediaStore table and the
 * shadow player's durations; open starts the editor through its intent, save types both times and
 * taps Save, and cut names where a result should land. Each test then checks the written file, the
 * latest toast, the MediaStore row or the activity's result.
 */
package cs.callername.callertunes.ringtones.setcallertune.Ringtone;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cs.callername.callertunes.ringtones.setcallertune.Host;
import cs.callername.callertunes.ringtones.setcallertune.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditAudioActivityTest {
    // The bundled tones are MPEG-2.5 Layer III at 8 kHz and 8 kbit/s: 72-byte frames of 72 ms.
    private static final int FRAME = 72;
    /**
     * Each frame holds 576 samples at 8000 Hz: 576 / 8000 = 0.072 s, and 576 / 8 * 8000 / 8000 =
     * 72 bytes, the size readFrames computes when the padding bit is clear.
     */
    private static final double FRAME_SECONDS = 0.072;

    private Application app;
    private File song;
    private byte[] mp3;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.setUp(app);
        // audioFile copies the tone to external storage and registers its path and file Uri with
        // the shadow player, which the play test needs; mp3 keeps the exact bytes for the
        // comparisons.
        song = Host.audioFile(app, new File(Environment.getExternalStorageDirectory(), "Music/song.mp3"), R.raw.v3);
        mp3 = Files.readAllBytes(song.toPath());
    }

    private EditAudioActivity open(File file, boolean wasGetContentIntent) {
        // Uri.parse of a bare path has no scheme, so getPath() in onCreate gives the same path
        // back; setup() runs the lifecycle through resume.
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(file.getPath())).putExtra("was_get_content_intent", wasGetContentIntent);
        return Robolectric.buildActivity(EditAudioActivity.class, intent).setup().get();
    }

    private void save(EditAudioActivity editor, String start, String end) {
        ((EditText) editor.findViewById(R.id.start_time)).setText(start);
        ((EditText) editor.findViewById(R.id.end_time)).setText(end);
        editor.findViewById(R.id.save).performClick();
    }

    private File cut(String name) {
        return new File(Environment.getExternalStorageDirectory(), "system/picx/" + name);
    }

    /** Reads the cut back frame by frame: each is whole and is the source frame of that time. */
    private void assertFrames(byte[] source, int sourceStart, File cut, int firstFrame, int endFrame) throws Exception {
        byte[] data = Files.readAllBytes(cut.toPath());
        // Checking the total size first proves the cut holds only whole frames and nothing from
        // outside [firstFrame, endFrame).
        assertEquals((endFrame - firstFrame) * FRAME, data.length);
        for (int frame = firstFrame; frame < endFrame; frame++) {
            int at = (frame - firstFrame) * FRAME;
            assertEquals(0xff, data[at] & 0xff);
            assertArrayEquals(Arrays.copyOfRange(source, sourceStart + frame * FRAME, sourceStart + (frame + 1) * FRAME),
                    Arrays.copyOfRange(data, at, at + FRAME));
        }
    }

    @Test
    public void savesTheFramesBetweenTheChosenTimesAsANewRingtone() throws Exception {
        EditAudioActivity editor = open(song, false);
        assertEquals("song.mp3", ((TextView) editor.findViewById(R.id.file_name)).getText().toString());
        // Integer division counts whole 72-byte frames, which is the length readFrames reports
        // when the file holds frames only.
        assertEquals(String.format("Length: %.2f sec", mp3.length / FRAME * FRAME_SECONDS),
                ((TextView) editor.findViewById(R.id.file_length)).getText().toString());

        save(editor, "1", "2");
        // 1 s falls in frame 13 (0.936 s to 1.008 s); frame 27 is the last to begin before 2 s.
        assertFrames(mp3, 0, cut("song_cut.mp3"), 13, 28);
        assertEquals("Saved to " + cut("song_cut.mp3").getAbsolutePath(), ShadowToast.getTextOfLatestToast());
        assertTrue(song.exists());
        try (Cursor row = app.getContentResolver().query(android.provider.MediaStore.Audio.Media.getContentUriForPath(cut("song_cut.mp3").getPath()),
                new String[]{"is_ringtone"}, "_data=?", new String[]{cut("song_cut.mp3").getAbsolutePath()}, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
        }
        assertFalse(editor.isFinishing());

        // song_cut.mp3 now exists, so the name loop moves on to song_cut2.mp3; 0.5 s falls in
        // frame 6 (0.432 to 0.504 s), so frames 0 to 6 are written.
        save(editor, "0", "0.5");
        assertFrames(mp3, 0, cut("song_cut2.mp3"), 0, 7);
    }

    @Test
    public void aTagAtTheStartIsNotCopied() throws Exception {
        byte[] tag = new byte[10 + 300];
        System.arraycopy("ID3".getBytes(), 0, tag, 0, 3);
        // readFrames reads only bytes 0 to 2, 5 and 6 to 9 of the tag, so this version byte does
        // not change where the frames are found.
        tag[3] = 4;
        tag[8] = 2; // syncsafe size 2 * 128 + 44 = 300
        tag[9] = 44;
        byte[] tagged = new byte[tag.length + mp3.length];
        System.arraycopy(tag, 0, tagged, 0, tag.length);
        System.arraycopy(mp3, 0, tagged, tag.length, mp3.length);
        File file = new File(song.getParentFile(), "tagged.mp3");
        Files.write(file.toPath(), tagged);

        // The first frame starts at 10 + 300 = 310; 0.2 s falls in frame 2 (0.144 to 0.216 s), so
        // three frames are copied from that offset.
        save(open(file, false), "0", "0.2");
        assertFrames(tagged, tag.length, cut("tagged_cut.mp3"), 0, 3);
    }

    @Test
    public void aRangeInsideOneFrameGivesThatFrame() throws Exception {
        // 0.08 s lies in frame 1 (0.072 to 0.144 s); frame 2 starts at 0.144, not before 0.09, so
        // only frame 1 is written.
        save(open(song, false), "0.08", "0.09");
        assertFrames(mp3, 0, cut("song_cut.mp3"), 1, 2);
    }

    @Test
    public void badTimesAreRefusedAndWriteNothing() {
        EditAudioActivity editor = open(song, false);
        // An empty field makes Double.parseDouble throw NumberFormatException, which save turns
        // into this toast.
        save(editor, "", "1");
        assertEquals("Enter the start and the end in seconds", ShadowToast.getTextOfLatestToast());
        save(editor, "1", "one");
        assertEquals("Enter the start and the end in seconds", ShadowToast.getTextOfLatestToast());
        String range = String.format("The end must come after the start, and both within %.2f sec", mp3.length / FRAME * FRAME_SECONDS);
        // 2 to 1 fails end <= start and 1 to 60 fails end > length; both give the one range
        // message, with the length shown to two decimals.
        save(editor, "2", "1");
        assertEquals(range, ShadowToast.getTextOfLatestToast());
        save(editor, "1", "60");
        assertEquals(range, ShadowToast.getTextOfLatestToast());
        assertFalse(cut("song_cut.mp3").exists());
    }

    @Test
    public void aFileThatIsNotMp3CantBeCut() throws Exception {
        File text = new File(song.getParentFile(), "notes.mp3");
        // The first byte is 'j', not the 0xff sync byte, so readFrames stops at once and
        // frameOffsets stays empty.
        Files.write(text.toPath(), "just text, no frames".getBytes());
        EditAudioActivity editor = open(text, false);
        assertEquals("Not an MP3 file", ((TextView) editor.findViewById(R.id.file_length)).getText().toString());
        // Host registered no media info for this file, and the test expects MediaPlayer.create to
        // give null.
        editor.findViewById(R.id.play_stop).performClick();
        assertEquals("This file can't be played", ShadowToast.getTextOfLatestToast());
        save(editor, "0", "1");
        assertEquals("This file can't be cut: it is not an MP3 file", ShadowToast.getTextOfLatestToast());
        assertFalse(cut("notes_cut.mp3").exists());
    }

    @Test
    public void aGetContentCallerGetsTheNewSoundBack() {
        EditAudioActivity editor = open(song, true);
        save(editor, "0", "1");
        // With was_get_content_intent set, save sets RESULT_OK with the inserted row's Uri and
        // finishes.
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Uri sound = shadowOf(editor).getResultIntent().getData();
        try (Cursor row = app.getContentResolver().query(sound, new String[]{"_data"}, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(cut("song_cut.mp3").getAbsolutePath(), row.getString(0));
        }
    }

    @Test
    public void playStartsTheFileAndASecondTapStopsIt() {
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        EditAudioActivity editor = open(song, false);
        TextView play = (TextView) editor.findViewById(R.id.play_stop);
        play.performClick();
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(Uri.fromFile(song).toString()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertEquals("Stop", play.getText().toString());
        play.performClick();
        // The second tap runs stopPlayer, whose release leaves the shadow in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals("Play", play.getText().toString());
    }
}
