/*
 * Exercises LoadAudioActivity under Robolectric against the in-memory MediaStore that Host
 * installs. song writes a copy of tone v3 plus its MediaStore row, open builds the activity once
 * the rows are in, and row binds a fresh view holder so each lookup reflects the adapter's current
 * state. menu and press drive a row's options dialog and its confirmation; players collects every
 * MediaPlayer the shadow creates, so tests can check the one the activity started.
 */
package cs.callername.callertunes.ringtones.setcallertune.Ringtone.New_Audio;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import cs.callername.callertunes.ringtones.setcallertune.Host;
import cs.callername.callertunes.ringtones.setcallertune.R;
import cs.callername.callertunes.ringtones.setcallertune.Ringtone.EditAudioActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoadAudioActivityTest {
    private Application app;
    private File music;
    private ActivityController<LoadAudioActivity> controller;
    private LoadAudioActivity activity;
    private RecyclerView.Adapter adapter;
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.setUp(app);
        music = new File(Environment.getExternalStorageDirectory(), "Music");
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private File song(String name, String duration) throws Exception {
        // audioFile registers the file's path with the shadow player, which the preview tests
        // need; duration is a string of milliseconds, or null for no length.
        File file = Host.audioFile(app, new File(music, name), R.raw.v3);
        Host.addToMediaStore(app, file, duration);
        return file;
    }

    private void open() {
        // Every test inserts its rows before this call, and setup() runs create through resume.
        controller = Robolectric.buildActivity(LoadAudioActivity.class).setup();
        activity = controller.get();
        adapter = ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter();
    }

    @SuppressWarnings("unchecked")
    private View row(int position) {
        // A new holder is bound on each call, so a view fetched before a tap does not show the
        // state after it; tests fetch the row again to read it.
        RecyclerView.ViewHolder holder = adapter.createViewHolder((RecyclerView) activity.findViewById(R.id.recyclerView), 0);
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    private String text(int position, int id) {
        return ((TextView) row(position).findViewById(id)).getText().toString();
    }

    private AlertDialog menu(int position, String option) {
        row(position).findViewById(R.id.menu).performClick();
        AlertDialog options = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = options.getListView();
        // Each row's dialog must hold exactly two options; the item whose text equals option is
        // clicked, and none is clicked if nothing matches.
        assertEquals(2, items.getAdapter().getCount());
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (items.getAdapter().getItem(i).equals(option)) {
                items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
            }
        }
        // After a Delete click this is the confirmation dialog that press works on.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void press(AlertDialog confirmation, int button) {
        confirmation.getButton(button).performClick();
        // Idling the main looper runs work the button click posted, so the file and list changes
        // are in place before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsTheFilesThatExistWithTheirLength() throws Exception {
        song("one.mp3", "125000");
        song("two.mp3", "59000");
        // gone.mp3 has a MediaStore row but no file, and the count of 2 below shows it is left
        // out.
        Host.addToMediaStore(app, new File(music, "gone.mp3"), "1000");
        open();
        assertEquals(2, adapter.getItemCount());
        assertEquals("one.mp3", text(0, R.id.title));
        // 125000 ms is 125 s, shown as 2 min and 5 sec; 59000 ms gives 0 min, 59 sec.
        assertEquals("2 min, 5 sec", text(0, R.id.duration));
        assertEquals("0 min, 59 sec", text(1, R.id.duration));
    }

    @Test
    public void aRowWithoutDurationShowsNoLength() throws Exception {
        song("one.mp3", null);
        open();
        // A null DURATION column yields an empty text rather than a zero length.
        assertEquals("", text(0, R.id.duration));
    }

    @Test
    public void playPreviewsTheRowAndASecondTapStopsIt() throws Exception {
        File one = song("one.mp3", "2000");
        open();
        row(0).findViewById(R.id.play_btn).performClick();
        MediaPlayer player = players.get(players.size() - 1);
        assertEquals(DataSource.toDataSource(one.getPath()), shadowOf(player).getDataSource());
        assertTrue(player.isPlaying());
        assertTrue(player.isLooping());
        // While the preview plays the row's button shows ic_play_circle_outline; once stopped it
        // shows ic_pause_circle_outline, as this and the later asserts expect.
        assertEquals(R.drawable.ic_play_circle_outline_white_24dp,
                shadowOf(((ImageView) row(0).findViewById(R.id.play_btn)).getDrawable()).getCreatedFromResId());

        row(0).findViewById(R.id.play_btn).performClick();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(R.drawable.ic_pause_circle_outline_white_24dp,
                shadowOf(((ImageView) row(0).findViewById(R.id.play_btn)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aFileThePlayerCantReadLeavesTheRowStopped() throws Exception {
        File bad = new File(music, "bad.mp3");
        music.mkdirs();
        // bad.mp3 is written directly rather than through Host.audioFile, so the shadow player has
        // no media info for it and the row keeps its stopped icon.
        Files.write(bad.toPath(), "not audio".getBytes());
        Host.addToMediaStore(app, bad, "1000");
        open();
        row(0).findViewById(R.id.play_btn).performClick();
        assertEquals(R.drawable.ic_pause_circle_outline_white_24dp,
                shadowOf(((ImageView) row(0).findViewById(R.id.play_btn)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void aPreviewStopsWhenTheListIsRebuiltOrTheScreenCloses() throws Exception {
        song("one.mp3", "2000");
        open();
        row(0).findViewById(R.id.play_btn).performClick();
        MediaPlayer before = players.get(players.size() - 1);
        // Pausing ends the running preview; the test reads the adapter again after resume before
        // tapping.
        controller.pause().resume();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(before).getState());

        adapter = ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter();
        row(0).findViewById(R.id.play_btn).performClick();
        MediaPlayer after = players.get(players.size() - 1);
        assertTrue(after.isPlaying());
        // Tearing the screen down ends the second preview too.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(after).getState());
    }

    @Test
    public void editOpensThisAppsEditorOnTheFile() throws Exception {
        File one = song("one.mp3", "2000");
        open();
        menu(0, "Edit");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditAudioActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_EDIT, started.getAction());
        assertEquals(one.getPath(), started.getData().getPath());
        // With true as the default, this assert holds only if the extra is present and set to
        // false.
        assertFalse(started.getBooleanExtra("was_get_content_intent", true));
    }

    @Test
    public void deleteYesRemovesTheFileAndTheRowAndNoKeepsBoth() throws Exception {
        File one = song("one.mp3", "2000");
        File two = song("two.mp3", "2000");
        open();
        // Row 1 is two.mp3; No keeps both its file and its row, then Yes deletes the file and
        // drops the row, leaving one.mp3 at index 0.
        press(menu(1, "Delete"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(two.exists());
        assertEquals(2, adapter.getItemCount());

        press(menu(1, "Delete"), DialogInterface.BUTTON_POSITIVE);
        assertFalse(two.exists());
        assertTrue(one.exists());
        assertEquals(1, adapter.getItemCount());
        assertEquals("one.mp3", text(0, R.id.title));
    }

    @Test
    public void theMenuWorksPastTheFiftyFourthRow() throws Exception {
        for (int i = 0; i < 55; i++) {
            song("s" + i + ".mp3", "1000");
        }
        open();
        // Index 54 is the last of the 55 rows; Edit there must carry s54.mp3 as the intent's data.
        menu(54, "Edit");
        assertEquals("s54.mp3", new File(shadowOf(activity).getNextStartedActivity().getData().getPath()).getName());
    }
}
