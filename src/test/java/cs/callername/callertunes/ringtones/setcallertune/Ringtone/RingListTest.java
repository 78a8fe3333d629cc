/*
 * Drives the Ring_List activity under Robolectric through three areas: listing the 54 bundled
 * tones, previewing them through one shared MediaPlayer, and each "set as" choice. A set-as choice
 * goes through the write-settings screen, the storage and contacts permission requests, the copy
 * of the tone to external storage, and the system setting or contact field that ends up pointing
 * at that copy. Each test starts from setUp, which prepares the application with Host.setUp and
 * builds a fully set up activity. Helpers build a row through the adapter, open its set-as dialog
 * and click one option, and read back the file behind a default setting. Results are fed by
 * calling onRequestPermissionsResult and receiveResult directly, so the request codes asserted (1,
 * 4 and 100) must match the ones the activity uses.
 */
package cs.callername.callertunes.ringtones.setcallertune.Ringtone;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.TimeZone;

import com.google.android.gms.ads.AdView;

import cs.callername.callertunes.ringtones.setcallertune.Host;
import cs.callername.callertunes.ringtones.setcallertune.R;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RingListTest {
    private Application app;
    /**
     * Kept so a test can drive later lifecycle steps, such as pause, on the same activity instance
     * that setUp built.
     */
    private ActivityController<Ring_List> controller;
    private Ring_List activity;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Host.setUp runs before the activity is built, so whatever it prepares in the application
        // is in place when the activity is created and first laid out.
        Host.setUp(app);
        controller = Robolectric.buildActivity(Ring_List.class).setup();
        activity = controller.get();
    }

    /**
     * Builds a fresh row view from the adapter instead of reading a laid-out child of the
     * ListView, so any position works even if the list never drew it; clicks on it reach the
     * listeners the adapter attaches.
     */
    private View row(int position) {
        return activity.listView.getAdapter().getView(position, null, activity.listView);
    }

    /**
     * Clicks the row's set-as button, which must open a dialog, then clicks the option with the
     * given id in the latest dialog, for example R.id.ring_tone_layout.
     */
    private void setAs(int position, int option) {
        row(position).findViewById(R.id.setAs_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(option).performClick();
    }

    /**
     * The path where a set-as copy is expected: the external storage root, then system/picx, then
     * the row title plus .mp3, so "Tone 1" maps to system/picx/Tone 1.mp3 under that root.
     */
    private File copied(String title) {
        return new File(Environment.getExternalStorageDirectory(), "system/picx/" + title + ".mp3");
    }

    /**
     * Sets the WRITE_SETTINGS app op for this app's uid and package in the shadow AppOpsManager;
     * tests use MODE_ERRORED to make the activity open the settings screen and MODE_ALLOWED to let
     * the flow continue.
     */
    private void setWriteSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The MediaStore row that a system default setting points at, by its file path. */
    private String defaultsFile(String setting) {
        ContentResolver resolver = app.getContentResolver();
        // The setting holds a content Uri string; querying that Uri for the _data column gives the
        // file path, and moveToFirst is asserted so that a setting pointing at no row fails the
        // test.
        try (Cursor cursor = resolver.query(Uri.parse(Settings.System.getString(resolver, setting)),
                new String[]{"_data"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            return cursor.getString(0);
        }
    }

    @Test
    public void listsTheBundledTonesWithTitlesAndDurations() throws Exception {
        // One row per bundled tone; the titles run Tone 1, Tone 2 and so on by position, as the
        // later tests rely on for rows 0 to 4.
        assertEquals(54, activity.listView.getAdapter().getCount());
        View first = row(0);
        assertEquals("Tone 1", ((TextView) first.findViewById(R.id.title)).getText().toString());
        // Durations are shown as two-digit minutes and seconds, so a tone of about two seconds
        // reads 00:02.
        assertEquals("00:02", ((TextView) first.findViewById(R.id.duration)).getText().toString());
        // The second row is R.raw.v12, a shorter tone.
        assertEquals("00:01", ((TextView) row(1).findViewById(R.id.duration)).getText().toString());
    }

    @Test
    public void durationsAreMinutesAndSecondsInAnyTimeZone() {
        // The default zone is swapped to one with a half-hour offset and restored in finally, so
        // later tests keep the original zone; if a duration were formatted as a clock time in the
        // default zone, the extra 30 minutes would show, for example 30:02 instead of 00:02.
        TimeZone zone = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
            // A new activity is built inside the try so its list is made after the zone change;
            // the one from setUp was made before it.
            Ring_List list = Robolectric.buildActivity(Ring_List.class).setup().get();
            assertEquals("00:02", list.items.get(0).getDuration());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void playPreviewsOneToneAtATime() {
        // Play on row 0 creates the shared player on the android.resource Uri of R.raw.v1, started
        // and looping, and flags item 0 as playing.
        row(0).findViewById(R.id.play_button).performClick();
        ShadowMediaPlayer first = shadowOf(activity.player);
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.v1), first.getDataSource());
        assertTrue(activity.player.isPlaying());
        assertTrue(activity.player.isLooping());
        assertTrue(activity.items.get(0).isPlaying());

        // Playing another row releases the first player, whose shadow reaches END, and moves the
        // playing flag to item 1.
        row(1).findViewById(R.id.play_button).performClick();
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertFalse(activity.items.get(0).isPlaying());
        assertTrue(activity.items.get(1).isPlaying());

        // Pressing play on the row that is already playing stops it: the player field goes back to
        // null and no item stays flagged.
        row(1).findViewById(R.id.play_button).performClick();
        assertNull(activity.player);
        assertFalse(activity.items.get(1).isPlaying());

        row(2).findViewById(R.id.play_button).performClick();
        // A click on a list row itself, not on its play button, also stops the preview that row 2
        // started.
        activity.listView.performItemClick(row(3), 3, 3);
        assertNull(activity.player);
        assertFalse(activity.items.get(2).isPlaying());

        row(4).findViewById(R.id.play_button).performClick();
        // Pausing the activity through the controller releases the player as well, so the preview
        // ends when the screen is paused.
        controller.pause();
        assertNull(activity.player);
        assertFalse(activity.items.get(4).isPlaying());
    }

    @Test
    public void setAsRingtoneGoesThroughSettingsAndStoragePermission() throws Exception {
        // With WRITE_SETTINGS refused, the Ringtone option opens the system write-settings screen
        // for result with request code 1; the alarm option uses 4, as
        // settingsLeftUngrantedStopTheFlow shows.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        setAs(0, R.id.ring_tone_layout);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals(1, settings.requestCode);

        // The op is switched to allowed before the result is delivered, so the activity sees the
        // granted state on return; the next step is the storage request, still with code 1, and
        // nothing is copied yet.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertFalse(copied("Tone 1").exists());

        // Granting storage in the shadow and then reporting code 1 as granted finishes the flow:
        // the bytes of R.raw.v1 are copied, RINGTONE points at the copy's MediaStore row, and a
        // toast names the tone.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertArrayEquals(Host.raw(app, R.raw.v1), Files.readAllBytes(copied("Tone 1").toPath()));
        assertEquals(copied("Tone 1").getAbsolutePath(), defaultsFile(Settings.System.RINGTONE));
        assertEquals("Tone 1 is set as your ringtone", ShadowToast.getTextOfLatestToast());
        String path = copied("Tone 1").getAbsolutePath();
        // Exactly one MediaStore audio row carries the copy's path.
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(path),
                null, "_data=?", new String[]{path}, null)) {
            assertEquals(1, rows.getCount());
        }
    }

    @Test
    public void setAsNotificationAlertAndAlarmMakeTheToneThatDefault() throws Exception {
        // Storage is granted up front and WRITE_SETTINGS keeps its default, so each setAs call
        // below completes its choice with no further step.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        setAs(1, R.id.notification_layout);
        assertEquals(copied("Tone 2").getAbsolutePath(), defaultsFile(Settings.System.NOTIFICATION_SOUND));
        assertEquals("Tone 2 is set as your notification tone", ShadowToast.getTextOfLatestToast());

        // Alert writes the same NOTIFICATION_SOUND setting as notification, so after it the
        // setting points at Tone 3's copy instead of Tone 2's.
        setAs(2, R.id.alert_layout);
        assertEquals(copied("Tone 3").getAbsolutePath(), defaultsFile(Settings.System.NOTIFICATION_SOUND));

        setAs(3, R.id.alarm_layout);
        // Row 3 is copied from R.raw.v41 while row 1 is R.raw.v12, so raw resource names do not
        // follow row order.
        assertArrayEquals(Host.raw(app, R.raw.v41), Files.readAllBytes(copied("Tone 4").toPath()));
        assertEquals(copied("Tone 4").getAbsolutePath(), defaultsFile(Settings.System.ALARM_ALERT));
        assertEquals("Tone 4 is set as your alarm tone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void setAsContactRingtoneAsksForContactsThenSetsThePickedContact() throws Exception {
        // A contact named Ann is inserted into the shadow contacts provider; its Uri comes back
        // later as the pick result.
        ContentValues contact = new ContentValues();
        contact.put(ContactsContract.Contacts.DISPLAY_NAME, "Ann");
        Uri ann = app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // Even with storage granted, contact ringtone first asks for READ_CONTACTS with request
        // code 100.
        setAs(4, R.id.contact_ring_layout);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.READ_CONTACTS}, request.requestedPermissions);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // Once contacts are granted, the activity starts ACTION_PICK on the contacts Uri for
        // result; the data of the returned Intent is the chosen contact.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.intent.getData());
        shadowOf(activity).receiveResult(pick.intent, android.app.Activity.RESULT_OK, new Intent().setData(ann));

        // The contact's CUSTOM_RINGTONE holds the copy's file path, not a MediaStore Uri.
        try (Cursor cursor = app.getContentResolver().query(ann, new String[]{ContactsContract.Contacts.CUSTOM_RINGTONE}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(copied("Tone 5").getPath(), cursor.getString(0));
        }
        assertEquals("Tone 5 is set as the contact's ringtone", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedPermissionSetsNothing() {
        // Storage is not granted here, so the choice leads to the storage request; a denied result
        // shows the toast and leaves both the copy and the RINGTONE setting absent.
        setAs(0, R.id.ring_tone_layout);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Authorization failed", ShadowToast.getTextOfLatestToast());
        assertFalse(copied("Tone 1").exists());
        assertNull(Settings.System.getString(app.getContentResolver(), Settings.System.RINGTONE));
    }

    @Test
    public void settingsLeftUngrantedStopTheFlow() {
        // Alarm's settings request uses code 4; a cancelled result ends the flow before any
        // storage request, so no permission request is recorded.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        setAs(0, R.id.alarm_layout);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(4, settings.requestCode);
        shadowOf(activity).receiveResult(settings.intent, android.app.Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());
        assertFalse(copied("Tone 1").exists());
    }

    @Test
    public void aToneAlreadyCopiedIsNotCopiedAgain() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A three-byte file already sits at the copy path; after set-as it still holds those
        // bytes, so an existing copy is reused rather than overwritten, and the setting points at
        // it.
        copied("Tone 1").getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(copied("Tone 1"))) {
            out.write(new byte[]{1, 2, 3});
        }
        setAs(0, R.id.ring_tone_layout);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(copied("Tone 1").toPath()));
        assertEquals(copied("Tone 1").getAbsolutePath(), defaultsFile(Settings.System.RINGTONE));
    }

    @Test
    public void backArrowClosesTheScreenWithItsBannerInPlace() {
        // The ad container's first child must be an AdView once setup is done; the back image
        // click then finishes the activity.
        assertTrue(((FrameLayout) activity.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);
        activity.findViewById(R.id.backImage).performClick();
        assertTrue(activity.isFinishing());
    }
}
