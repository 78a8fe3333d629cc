/*
 * Drives SelectAudioFileActivity, which scans storage for .mp3 files in the background behind a
 * progress dialog and lists their names. Tapping a row must open EditAudioActivity on that file.
 * setUp places audio files under the emulated external storage root and on a temporary folder laid
 * out as a removable card, plus a text file that must not be listed. Background tasks are captured
 * in the scans list through ShadowPausedAsyncTask's executor override, so the test decides when
 * the scan runs: the dialog must be showing before scan() and gone after it.
 */
package cs.callername.callertunes.ringtones.setcallertune.Ringtone;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import cs.callername.callertunes.ringtones.setcallertune.Host;
import cs.callername.callertunes.ringtones.setcallertune.R;
import unnamed.AudioSelection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectAudioFileActivityTest {
    private Application app;
    private SelectAudioFileActivity activity;
    private ListView list;
    /**
     * Tasks handed to the background executor wait here instead of running, until scan() runs
     * them.
     */
    private final List<Runnable> scans = new ArrayList<>();

    @Rule
    public TemporaryFolder card = new TemporaryFolder();

    /**
     * A device with a removable card, whose app folder comes second from getExternalFilesDirs. The
     * card's root, /tmp/junitN, has two path segments, like /storage/1A2B-3C4D.
     */
    @Implements(className = ShadowContextImpl.CLASS_NAME)
    public static class ShadowContextWithCard extends ShadowContextImpl {
        /**
         * Static because Robolectric creates the shadow itself; setUp assigns it before the
         * activity is built, and only tests configured with this shadow use it.
         */
        static File cardFiles;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // Returns the primary app folder first and the card's app folder second, in that
            // order.
            return new File[]{getExternalFilesDir(type), cardFiles};
        }
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // External storage is reported as mounted before the activity reads it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Builds Android/data/<package>/files inside the temporary folder, so the card root sits
        // four levels above the folder getExternalFilesDirs returns.
        ShadowContextWithCard.cardFiles = card.newFolder("Android", "data", app.getPackageName(), "files");
        // c.mp3 exists only on the card, so it appears only when ShadowContextWithCard is in
        // force.
        Host.audioFile(app, new File(card.getRoot(), "Music/c.mp3"), R.raw.v3);
        File root = Environment.getExternalStorageDirectory();
        Host.audioFile(app, new File(root, "Music/a.mp3"), R.raw.v1);
        // The upper-case .MP3 extension and the two-level subfolder require the match to ignore
        // case and the scan to descend into nested folders.
        Host.audioFile(app, new File(root, "Music/Old/Older/b.MP3"), R.raw.v2);
        // A non-audio file in another folder, which must stay out of the list.
        new File(root, "Download").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(root, "Download/notes.txt"))) {
            out.write("not audio".getBytes());
        }
        // Set before the activity is built, so the scan it starts lands in scans.
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        activity = Robolectric.buildActivity(SelectAudioFileActivity.class).setup().get();
        // The progress dialog is up after setup because the scan has not run yet; running it and
        // idling the main looper delivers the result, which dismisses the dialog and fills the
        // list.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        scan();
        assertFalse(progress.isShowing());
        list = (ListView) activity.findViewById(R.id.audio_list);
    }

    /**
     * Runs every queued task on this thread, then idles the main looper so the results they post
     * back to it are delivered.
     */
    private void scan() {
        for (Runnable scan : scans) {
            scan.run();
        }
        scans.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each row view is a TextView whose text is the file name.
     */
    private String rowText(int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    /**
     * Collects the names as a set because the tests do not check row order.
     */
    private Set<String> names() {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(rowText(i));
        }
        return names;
    }

    @Test
    public void scanListsTheMp3FilesOfEveryFolder() {
        // Without the card shadow only the two files on the primary storage appear, and notes.txt
        // is not among them.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(new HashSet<>(java.util.Arrays.asList("a.mp3", "b.MP3")), names());
    }

    @Test
    @Config(shadows = ShadowContextWithCard.class)
    public void scanListsTheMp3FilesOfARemovableCardToo() {
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(new HashSet<>(java.util.Arrays.asList("a.mp3", "b.MP3", "c.mp3")), names());
    }

    @Test
    public void closingTheScreenDuringTheScanDismissesTheDialog() {
        // A second activity is built with its scan still queued; tearing it down must dismiss its
        // dialog, and running the scan afterwards must leave the destroyed screen's list without
        // an adapter.
        ActivityController<SelectAudioFileActivity> controller = Robolectric.buildActivity(SelectAudioFileActivity.class).setup();
        Dialog progress = ShadowDialog.getLatestDialog();
        controller.pause().stop().destroy();
        assertFalse(progress.isShowing());
        scan();
        assertNull(((ListView) controller.get().findViewById(R.id.audio_list)).getAdapter());
    }

    @Test
    public void tappingARowOpensTheEditorOnThatFile() {
        // Clicking row 1 starts the editor with was_get_content_intent false and records 1 in
        // AudioSelection.selectedPosition; the default of true passed to getBooleanExtra makes a
        // missing extra fail.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditAudioActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("was_get_content_intent", true));
        assertEquals(1, AudioSelection.selectedPosition);

        // The editor is built from the started Intent and must show the same file name as row 1.
        EditAudioActivity editor = Robolectric.buildActivity(EditAudioActivity.class, started).setup().get();
        assertEquals(rowText(1), ((TextView) editor.findViewById(R.id.file_name)).getText().toString());
    }

    @Test
    public void backArrowClosesTheScreen() {
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }
}
