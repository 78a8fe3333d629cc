package cs.callername.callertunes.ringtones.setcallertune.Ringtone;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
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
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectAudioFileActivityTest {
    private Application app;
    private SelectAudioFileActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File root = Environment.getExternalStorageDirectory();
        Host.audioFile(app, new File(root, "Music/a.mp3"), R.raw.v1);
        Host.audioFile(app, new File(root, "Music/Old/Older/b.MP3"), R.raw.v2);
        new File(root, "Download").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(root, "Download/notes.txt"))) {
            out.write("not audio".getBytes());
        }
        List<Runnable> scans = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(scans::add);
        activity = Robolectric.buildActivity(SelectAudioFileActivity.class).setup().get();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        for (Runnable scan : scans) {
            scan.run();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
        list = (ListView) activity.findViewById(R.id.audio_list);
    }

    private String rowText(int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void scanListsTheMp3FilesOfEveryFolder() {
        Set<String> names = new HashSet<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(rowText(i));
        }
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(new HashSet<>(java.util.Arrays.asList("a.mp3", "b.MP3")), names);
    }

    @Test
    public void tappingARowOpensTheEditorOnThatFile() {
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditAudioActivity.class.getName(), started.getComponent().getClassName());
        assertFalse(started.getBooleanExtra("was_get_content_intent", true));
        assertEquals(1, AudioSelection.selectedPosition);

        EditAudioActivity editor = Robolectric.buildActivity(EditAudioActivity.class, started).setup().get();
        assertEquals(rowText(1), ((TextView) editor.findViewById(R.id.file_name)).getText().toString());
    }

    @Test
    public void backArrowClosesTheScreen() {
        activity.findViewById(R.id.back).performClick();
        assertTrue(activity.isFinishing());
    }
}
