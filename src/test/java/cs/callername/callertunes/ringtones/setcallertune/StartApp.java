/*
 * Renders each launcher activity of the app in native graphics mode and reports it on standard
 * output. Host.setUp prepares the application, two audio files of different lengths are written
 * under Music and registered in the media store with their measured duration, and a text file is
 * placed beside them. Each launcher entry is then started with its own Intent and settled until no
 * progress dialog shows. Its view tree is then printed and its window drawn into a PNG.
 */
package cs.callername.callertunes.ringtones.setcallertune;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (mvn -q test -Dtest=StartApp): plays the launcher. It puts a few
 * audio files on the device, starts each launcher entry of the manifest, lets the screen settle,
 * prints the texts it shows and saves its picture under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.setUp(app);
        File root = Environment.getExternalStorageDirectory();
        // Names starting with M get R.raw.v5 and the others R.raw.v20, so Morning.mp3 and
        // Evening.mp3 differ; the duration stored for each is Host.lengthMs of the bytes just
        // written, as a string.
        for (File file : new File[]{new File(root, "Music/Morning.mp3"), new File(root, "Music/Calls/Evening.mp3")}) {
            Host.audioFile(app, file, file.getName().startsWith("M") ? R.raw.v5 : R.raw.v20);
            Host.addToMediaStore(app, file, String.valueOf(Host.lengthMs(Files.readAllBytes(file.toPath()))));
        }
        Files.write(new File(root, "Music/notes.txt").toPath(), "not audio".getBytes());

        // Restricted to this package, so only the app's own launcher entries are started.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(launcher, 0)) {
            // Each entry gets a copy of the launcher Intent aimed at its class, with
            // FLAG_ACTIVITY_NEW_TASK added.
            Intent intent = new Intent(launcher).setClassName(entry.activityInfo.packageName, entry.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The class is loaded from the manifest entry's name, and setup takes the activity
            // through creation to a visible, laid-out window.
            Activity activity = Robolectric.buildActivity(Class.forName(entry.activityInfo.name).asSubclass(Activity.class), intent)
                    .setup().get();
            settle();
            String label = entry.loadLabel(app.getPackageManager()).toString();
            System.out.println("== " + label + " (" + entry.activityInfo.name + ")");
            View screen = activity.getWindow().getDecorView();
            print(screen, "  ");
            // Spaces in the label become underscores, so a label such as Set Tune would be saved
            // as target/screens/Set_Tune.png.
            File picture = new File("target/screens/" + label.replace(' ', '_') + ".png");
            picture.getParentFile().mkdirs();
            // The bitmap takes the decor view's laid-out size, which setup and settle must have
            // measured, since a zero width or height makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(picture)) {
                // The quality argument has no effect for PNG, which is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("  picture: " + picture.getPath());
        }
    }

    /** Runs the main looper until no progress dialog is up, for a few seconds at most. */
    private static void settle() throws InterruptedException {
        // 200 rounds with a 25 ms sleep cap the wait at about five seconds; the loop returns early
        // once the latest dialog is missing or dismissed, and otherwise ends after the cap without
        // failing.
        for (int i = 0; i < 200; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog == null || !dialog.isShowing()) {
                return;
            }
            // The sleep gives background threads real time to post their results before the next
            // idle.
            Thread.sleep(25);
        }
    }

    /**
     * Prints the visible tree depth first, skipping hidden views with their children. A TextView
     * with text prints only that text; other groups recurse, and children of list views get "| "
     * added to the indent. A list view also prints its row count first.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof AdapterView) {
            System.out.println(indent + "list: " + ((AdapterView<?>) view).getCount() + " rows");
        } else if (view instanceof android.support.v7.widget.RecyclerView) {
            System.out.println(indent + "list: " + ((android.support.v7.widget.RecyclerView) view).getAdapter().getItemCount() + " rows");
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            boolean rows = view instanceof AdapterView || view instanceof android.support.v7.widget.RecyclerView;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), rows ? indent + "| " : indent);
            }
        }
    }
}
