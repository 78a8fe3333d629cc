/*
 * Shows a list of ringtones bundled as raw resources, lets the user preview one on a looping
 * player, and assigns it as the default ringtone, notification or alarm sound, or as one contact's
 * ringtone. onCreate opens each raw track with a MediaPlayer to read its length and builds the
 * item list that RingAdapter draws. The set-as dialog records the tapped item in selected,
 * fileName and resIdText, and copyResourceAndApply and applyRingtone later read these fields, even
 * when the call comes back from the write-settings screen, a permission prompt or the contact
 * picker. Each of those trips uses the RingtoneManager type, or 100 for a contact, as its request
 * code, so onActivityResult and onRequestPermissionsResult can resume the same action. Applying
 * copies the track into a folder on external storage, registers it in MediaStore and points the
 * system setting or the contact at it; an interstitial ad is loaded on create and shown when the
 * user goes back.
 */
package cs.callername.callertunes.ringtones.setcallertune.Ringtone;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.u.securekeys.SecureEnvironment;

import cs.callername.callertunes.ringtones.setcallertune.R;
import cs.callername.callertunes.ringtones.setcallertune.ui.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import unnamed.RingtoneItem;

public class Ring_List extends Activity {

    public static String RING_TAG = "MyRing";
    ImageView backButton;
    /**
     * Draws the items list; any change to items or to their playing flags reaches the screen only
     * after notifyDataSetChanged on this adapter.
     */
    RingAdapter adapter;
    ListView listView;
    String[] titles;
    /**
     * The item the user last tapped, shared by every click handler and by the activity and
     * permission callbacks, which act on whatever it holds when they run.
     */
    RingtoneItem selected;
    RingEvents events;
    Context context;
    /**
     * Read by index in step with rawIds while items are built, so it needs at least as many
     * entries as rawIds: 58 here against 54.
     */
    String[] backgrounds = {"bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg",
            "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg",
            "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg",
            "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg",
            "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg",
            "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg",
            "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg",
            "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg",
            "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg",
            "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg",
            "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg", "bg1.jpg",
            "bg1.jpg", "bg1.jpg", "bg1.jpg"
    };
    DateFormat durationFormat;
    /**
     * Sets the order of the list, not the numeric suffixes, so position i pairs with titles[i] and
     * backgrounds[i] rather than with the number in the resource name.
     */
    @SuppressLint("HandlerLeak")
    int[] rawIds = {R.raw.v1, R.raw.v12, R.raw.v30, R.raw.v41, R.raw.v51,
            R.raw.v52, R.raw.v53, R.raw.v54, R.raw.v2, R.raw.v3,
            R.raw.v4, R.raw.v5, R.raw.v6, R.raw.v7, R.raw.v8,
            R.raw.v9, R.raw.v10, R.raw.v11, R.raw.v13, R.raw.v14,
            R.raw.v15, R.raw.v16, R.raw.v17, R.raw.v18, R.raw.v19,
            R.raw.v20, R.raw.v21, R.raw.v22, R.raw.v23, R.raw.v24,
            R.raw.v25, R.raw.v26, R.raw.v27, R.raw.v28, R.raw.v29,
            R.raw.v31, R.raw.v32, R.raw.v33, R.raw.v34, R.raw.v35,
            R.raw.v36, R.raw.v37, R.raw.v38, R.raw.v39, R.raw.v40,
            R.raw.v42, R.raw.v43, R.raw.v44, R.raw.v45, R.raw.v46,
            R.raw.v47, R.raw.v48, R.raw.v49, R.raw.v50
    };
    /**
     * The single shared player for the duration probe in onCreate and for previews; every path
     * releases it and nulls it before a new one is assigned, so at most one instance is held.
     */
    MediaPlayer player;

    boolean ready = true;
    /**
     * Set only by the set-as click; copyResourceAndApply takes the copy's file name from this
     * field, and the contact toast strips its last four characters.
     */
    private String fileName;
    /**
     * The raw resource id kept as decimal text. copyResourceAndApply parses it back with
     * Integer.parseInt and passes it to applyRingtone as the contact_id fallback.
     */
    private String resIdText;
    /**
     * Contact URI returned by the picker; the contact branch of applyRingtone queries and updates
     * this row.
     */
    private Uri pickedUri;
    /**
     * Built on first use by requestWriteSettings and reused after that.
     */
    Intent settingsIntent;
    ArrayList<RingtoneItem> items = new ArrayList<>();
    private InterstitialAd interstitial;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ringtone_activity);
        // The interstitial is created and starts loading here, so it may be ready by the time
        // onBackPressed calls showAd.
        initAds(this);
        loadAd();
        MyApplication.loadBanner(this, findViewById(R.id.adView), 1);


        backButton = findViewById(R.id.backImage);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Must hold at least rawIds.length entries; titles[i] becomes the item name with ".mp3"
        // added, which the list, the dialog and the toasts later remove with length - 4.
        titles = this.getResources().getStringArray(R.array.titles);
        events = (Ring_List.RingEvents) context;
        // Durations are in milliseconds. For example, 95000 becomes "01:35". The minutes field
        // wraps at 60, so a 61-minute track shows as "01:00". UTC, so the local offset adds nothing.
        durationFormat = new SimpleDateFormat("mm:ss");
        durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Build the list from the bundled raw tracks, skipping any that cannot be opened
        for (int i = 0; i < rawIds.length; i++) {

            // Releasing the previous probe before creating the next keeps one player open at a
            // time. The last probe stays in player after the loop until a row tap, a play tap or
            // onDestroy releases it.
            if (player != null) {
                player.release();
                player = null;
            }

            // MediaPlayer.create returns null when the resource cannot be prepared. That track is
            // left out, so items can be shorter than rawIds, and list positions then no longer
            // match array indexes.
            player = MediaPlayer.create(getApplicationContext(), rawIds[i]);


            if (player != null) {

                // A 30500 ms track gives the duration text "00:30", because the seconds are
                // truncated, not rounded.
                selected = new RingtoneItem(titles[i] + ".mp3", rawIds[i], durationFormat.format(player.getDuration()), backgrounds[i]);
                items.add(selected);

            }

        }

        listView = findViewById(R.id.listView);
        adapter = new RingAdapter();
        listView.setAdapter(adapter);


        // A tap on the row body, not on its buttons, stops any preview, clears every playing flag
        // and stores the row in selected; the refresh then draws every button as play.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (player != null) {
                    player.stop();
                    player.release();
                    player = null;
                }
                for (int j = 0; j < items.size(); j++) {
                    items.get(j).setPlaying(false);
                }

                selected = items.get(position);


                adapter.notifyDataSetChanged();

            }
        });

    }


    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The request codes are RingtoneManager's TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM.
        // The same int is both the request code and the type passed on. Code 100 belongs to the
        // contact picker.
        if (requestCode == 100) {

            // A cancelled pick comes back with null data, and nothing happens.
            if (data != null) {
                pickedUri = data.getData();

                // The projection puts the name first and the id second, so in the call below
                // column 1 is the contact id and column 0 the display name.
                String[] projection = {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID};
                if (pickedUri != null && getContentResolver() != null) {


                    Cursor cursor = null;
                    try {
                        // A failed query leaves cursor null, and the check below treats that the
                        // same as no result.
                        cursor = getContentResolver().query(pickedUri, projection, null, null, null);
                    } catch (Exception e) {

                    }

                    if (cursor != null) {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            // The track to copy comes from the fields the set-as click filled in,
                            // not from this contact row.
                            copyResourceAndApply(selected.getName(), 100, cursor.getString(1), cursor.getString(0));
                        }
                        cursor.close();
                    }


                }
            }


        } else if (requestCode == RingtoneManager.TYPE_RINGTONE) {

            // These codes come back only from the write-settings screen, which is launched only on
            // API 23 and above. If the user left writing disabled, the method ends here with no
            // message.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(this)) {
                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        // Once the storage grant is given, onRequestPermissionsResult continues
                        // the action under the same code.
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, RingtoneManager.TYPE_RINGTONE);
                    } else {
                        copyResourceAndApply(selected.getName(), RingtoneManager.TYPE_RINGTONE, null, null);
                    }
                }
            }


        } else if (requestCode == RingtoneManager.TYPE_NOTIFICATION) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Returns whenever settings writing is still denied.
                if (!Settings.System.canWrite(this)) {
                    return;
                } else {


                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, RingtoneManager.TYPE_NOTIFICATION);
                    } else {
                        copyResourceAndApply(selected.getName(), RingtoneManager.TYPE_NOTIFICATION, null, null);
                    }
                }
            }


        } else if (requestCode == RingtoneManager.TYPE_ALARM) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (Settings.System.canWrite(this)) {

                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            != PackageManager.PERMISSION_GRANTED) {
                        // Same sequence as the ringtone branch: write-settings access first, then
                        // storage, then apply.
                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, RingtoneManager.TYPE_ALARM);
                    } else {
                        copyResourceAndApply(selected.getName(), RingtoneManager.TYPE_ALARM, null, null);
                    }
                }
            }


        }
    }


    // Copies the chosen raw resource to external storage, then registers it for the requested use
    void copyResourceAndApply(String filename, int type, String contactId, String contactName) {
        // For a storage root such as /sdcard this gives /sdcard/system/, and the picx folder is
        // created inside it; the doubled slash before picx is accepted by File.
        String systemPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/system/";
        File dir = new File(systemPath);
        if (!dir.exists()) {
            // The result of mkdirs is ignored; if the folder cannot be made, the FileOutputStream
            // below throws and the catch block gives up the copy.
            dir.mkdirs();
        }
        dir = new File(systemPath + "/picx");

        if (!dir.exists()) {
            dir.mkdirs();
        }

        // A copy already present is reused as it is, so each file name is copied once, and an
        // existing file with that name is never overwritten.
        File copy = new File(systemPath + "/picx", fileName);
        if (!copy.exists()) {
            // try-with-resources closes both streams, even when a read or write throws.
            try (InputStream in = getResources().openRawResource(Integer.parseInt(resIdText));
                 FileOutputStream out = new FileOutputStream(copy)) {
                byte[] buff = new byte[1024];
                int read = 0;

                // read returns -1 at the end of the stream, which ends the loop; a 2500-byte
                // resource is written as 1024, 1024 and 452 bytes.
                while ((read = in.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
                out.flush();
            } catch (IOException e) {
                e.printStackTrace();
                // A partial copy is neither kept nor registered.
                copy.delete();
                return;
            }

        }

        // The path is built again from the same parts as the copy target. resIdText goes in the
        // contact_id slot, and the contact branch uses it only when the picked row gives no _ID.
        applyRingtone(Environment.getExternalStorageDirectory().getAbsolutePath() + "/system/picx/" + fileName, type, resIdText, contactName);

    }


    /**
     * Type 100 sets the contact's ringtone and returns early. TYPE_RINGTONE inserts a fresh
     * MediaStore row and sets the default ringtone, then breaks. Like TYPE_NOTIFICATION and
     * TYPE_ALARM, it then continues into the shared lookup below.
     */
    private void applyRingtone(String path, int type, String contact_id, String contact_name) {


        File file = new File(path);

        // Base row for the shared lookup below: the path, the file name as title and a wildcard
        // audio type; each branch adds the usage flag it needs.
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
        if (type != RingtoneManager.TYPE_ALARM) {
            // The contact branch writes the plain file path, not a MediaStore URI, into
            // CUSTOM_RINGTONE on the picked contact.
            if (type == 100) {

                ContentValues contactValues = new ContentValues();
                contactValues.put(ContactsContract.Contacts.CUSTOM_RINGTONE, file.getPath());

                // Reads the picked contact again to get its _ID; if no row comes back, cId keeps
                // the value that was passed in.
                Cursor cursor = getContentResolver().query(pickedUri, null, null, null, null);

                String cId = contact_id;

                if (cursor.moveToFirst()) {
                    int idIdx = cursor.getColumnIndex(ContactsContract.Contacts._ID);
                    cId = cursor.getString(idIdx);
                }
                cursor.close();

                // The update goes to pickedUri and also filters by that _ID.
                getContentResolver().update(pickedUri, contactValues, ContactsContract.Contacts._ID + " = " + cId, null);
                Toast.makeText(getApplicationContext(), fileName.substring(0, fileName.length() - 4) + getText(R.string.assignedContact), Toast.LENGTH_SHORT).show();
                return;
            }

            switch (type) {
                case RingtoneManager.TYPE_RINGTONE: {

                    Log.e("ringtone_path", path);
                    ContentValues ringtoneValues = new ContentValues();
                    ringtoneValues.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                    ringtoneValues.put(MediaStore.MediaColumns.TITLE, file.getName());
                    ringtoneValues.put(MediaStore.MediaColumns.SIZE, 215454);
                    ringtoneValues.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                    ringtoneValues.put(MediaStore.Audio.Media.DURATION, 230);
                    ringtoneValues.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    ringtoneValues.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    ringtoneValues.put(MediaStore.Audio.Media.IS_ALARM, true);
                    ringtoneValues.put(MediaStore.Audio.Media.IS_MUSIC, true);
                    Log.i("TAG", "the absolute path of the file is :" + file.getAbsolutePath());
                    // Gives the external audio table for paths under external storage and the
                    // internal one otherwise.
                    Uri newUri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());

                    getContentResolver().delete(newUri, MediaStore.MediaColumns.DATA + "=\"" + file.getAbsolutePath() + "\"", null);


                    Uri ringUri = getContentResolver().insert(newUri, ringtoneValues);
                    Log.i("TAG", "the ringtone uri is :" + ringUri);
                    // Here the default ringtone is set from the row just inserted; the lookup
                    // after the switch finds that same row and sets it again.
                    RingtoneManager.setActualDefaultRingtoneUri(getApplicationContext(), RingtoneManager.TYPE_RINGTONE, ringUri);
                    Toast.makeText(getApplicationContext(), selected.getName().substring(0, selected.getName().length() - 4) + getText(R.string.assignedRingtone), Toast.LENGTH_SHORT).show();

                    break;
                }
                case RingtoneManager.TYPE_NOTIFICATION: {
                    // Only the notification flag is added; the matching default is set by the
                    // shared lookup below, through setActualDefaultRingtoneUri.
                    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                    Toast.makeText(getApplicationContext(), selected.getName().substring(0, selected.getName().length() - 4) + getText(R.string.assignedNotification), Toast.LENGTH_SHORT).show();
                    break;
                }
                default: {
                    values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
                    break;
                }

            }
        } else {
            // An alarm skips the switch and, like a notification, reaches the lookup with one
            // usage flag added.
            values.put(MediaStore.Audio.Media.IS_ALARM, true);
            Toast.makeText(getApplicationContext(), selected.getName().substring(0, selected.getName().length() - 4) + getText(R.string.assignedAlarm), Toast.LENGTH_SHORT).show();

        }


        Uri uri = MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath());
        if (getContentResolver() != null) {
            Cursor cursor;
            // Matches by path through a bound argument, so a path containing quotes cannot break
            // the selection.
            cursor = getContentResolver().query(uri, null, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()}, null);
            Uri newUri = null;
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();

                    // Column 0 of the found row is read as its id for building the URI below.
                    String rowId = cursor.getString(0);

                    try {
                        // A failed update is only logged; the row id found above is still used.
                        getContentResolver().update(uri, values, MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
                    } catch (Exception e) {
                        Log.e("exception", e.getMessage());
                    }

                    try {
                        // Row 57 in the external audio table becomes that table's URI ending in
                        // /57. A non-numeric id makes Long.valueOf throw, and the method returns
                        // without changing any default.
                        newUri = ContentUris.withAppendedId(uri, Long.valueOf(rowId));
                    } catch (Exception e) {
                        cursor.close();
                        return;
                    }


                } else {
                    // Only a file that has no row yet gets one; a found row is the one used.
                    newUri = getContentResolver().insert(uri, values);
                }
                cursor.close();

            }

            // A failed insert leaves newUri null, and then no default is changed.
            if (newUri != null) {
                if (type == 100) {
                    values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, newUri.toString());

                    try {
                        getContentResolver().update(ContactsContract.Contacts.CONTENT_URI, values, ContactsContract.Contacts._ID + " = " + contact_id, null);
                    } catch (Exception e) {

                    }
                    Toast.makeText(getApplicationContext(), "successful assinged ringtone " + selected.getName().substring(0, selected.getName().length() - 4) + " to " + contact_name, Toast.LENGTH_LONG).show();
                    return;

                }

                // type is passed on unchanged, so RingtoneManager's value 1, 2 or 4 selects the
                // ringtone, notification or alarm default.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, newUri);
            }

        }

    }

    /**
     * Both results of the rationale check lead to the same request. code is used as the request
     * code, so onRequestPermissionsResult can resume the matching action.
     */
    void requestPermission(String permission, int code) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(Ring_List.this, permission)) {
            ActivityCompat.requestPermissions(Ring_List.this, new String[]{permission}, code);
        } else {
            ActivityCompat.requestPermissions(Ring_List.this, new String[]{permission}, code);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is read, since each request asks for one permission; an empty
        // array, as from an interrupted request, counts as a denial.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

            if (requestCode == RingtoneManager.TYPE_RINGTONE) {
                copyResourceAndApply(selected.getName(), RingtoneManager.TYPE_RINGTONE, null, null);
            } else if (requestCode == RingtoneManager.TYPE_NOTIFICATION) {
                copyResourceAndApply(selected.getName(), RingtoneManager.TYPE_NOTIFICATION, null, null);
            } else if (requestCode == RingtoneManager.TYPE_ALARM) {
                copyResourceAndApply(selected.getName(), RingtoneManager.TYPE_ALARM, null, null);
            } else if (requestCode == 100) {
                // Code 100 was the READ_CONTACTS request, so a grant opens the picker, whose
                // result comes back to onActivityResult under the same 100.
                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(intent, 100);
            }
        } else {
            Toast.makeText(Ring_List.this, "Authorization failed", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * The package: URI opens this app's own modify-system-settings page, and code comes back as
     * the request code in onActivityResult.
     */
    void requestWriteSettings(int code) {
        if (settingsIntent == null) {
            settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            settingsIntent.setData(Uri.parse("package:" + getPackageName()));
        }
        startActivityForResult(settingsIntent, code);
    }


    @Override
    public void onBackPressed() {
        // super finishes the activity first; the interstitial then shows only if it has finished
        // loading.
        super.onBackPressed();
        showAd();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();
        // Every flag is cleared, so when the list is drawn again no row shows a pause icon.
        for (int j = 0; j < items.size(); j++) {
            items.get(j).setPlaying(false);
        }

        // Only a playing player is released here; one that is idle stays until onDestroy or the
        // next tap.
        if (player != null && player.isPlaying()) {
            player.stop();
            player.release();
            player = null;
        }

        adapter.notifyDataSetChanged();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Final release for whatever player is left, including an idle duration probe from
        // onCreate.
        if (player != null) {
            player.stop();
            player.release();
            player = null;
        }
    }

    public interface RingEvents {
    }

    /**
     * Holds one row's child views. It is stored with setTag, so a recycled row skips the
     * findViewById calls.
     */
    class ViewHolder {
        TextView title;
        TextView duration;
        ImageView thumb;
        ImageView playButton;
        ImageView setAsButton;
    }


    /**
     * Draws one row per entry in items; its click handlers change selected, player and the playing
     * flags shared with the activity.
     */
    class RingAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return items.size();
        }

        /**
         * Returns the position itself, boxed as an Integer, not the RingtoneItem; the handlers
         * read items directly.
         */
        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View view, ViewGroup parent) {
            ViewHolder holder;
            // A null view means no row is being recycled, so a new row is inflated and its holder
            // is attached; otherwise the attached holder is reused.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.list_item, null);
                holder.title = view.findViewById(R.id.title);
                holder.duration = view.findViewById(R.id.duration);
                holder.thumb = view.findViewById(R.id.thumb);
                holder.playButton = view.findViewById(R.id.play_button);
                holder.setAsButton = view.findViewById(R.id.setAs_button);

                view.setTag(holder);
            } else {

                holder = (ViewHolder) view.getTag();
            }
            // A bind leaves selected alone, so the callbacks that come back after the settings or
            // permission screen still name the tapped row. Each click handler below sets it.
            RingtoneItem item = items.get(position);

            // Names always end in ".mp3", so length - 4 gives the bare title.
            holder.title.setText(item.getName().substring(0, item.getName().length() - 4));
            holder.title.setLinkTextColor(Color.WHITE);
            holder.duration.setText(item.getDuration());

            // The icon follows the item's flag, not the player, so flags must be correct before
            // notifyDataSetChanged.
            if (item.isPlaying()) {
                holder.playButton.setBackgroundResource(R.mipmap.pause_button);

            } else {
                holder.playButton.setBackgroundResource(R.mipmap.play_button);

            }

            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selected = items.get(position);
                    if (selected != null) {
                        // A tap on the playing row stops and releases its player, which leaves
                        // player null.
                        if (selected.isPlaying()) {
                            player.stop();
                            player.release();
                            player = null;
                            items.get(position).setPlaying(false);
                        } else {
                            if (player != null) {
                                player.stop();
                                player.release();
                                player = null;
                            }
                            // Each start builds a new player from the raw id and loops it until it
                            // is stopped.
                            player = MediaPlayer.create(getApplicationContext(), selected.getResId());
                            player.setLooping(true);
                            player.start();
                            items.get(position).setPlaying(true);
                        }
                    }

                    // Every flag is cleared, then this row is flagged again only if a player is
                    // running, so at most one row shows pause; after a stop, player is null and no
                    // row is flagged.
                    for (int j = 0; j < items.size(); j++) {
                        items.get(j).setPlaying(false);
                    }


                    if (player != null && player.isPlaying()) {
                        items.get(position).setPlaying(true);
                    }

                    adapter.notifyDataSetChanged();

                }
            });


            holder.setAsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    selected = items.get(position);
                    // These two fields feed copyResourceAndApply, so they must be set before any
                    // option below applies a track.
                    fileName = selected.getName();
                    resIdText = String.valueOf(selected.getResId());


                    for (int j = 0; j < items.size(); j++) {
                        items.get(j).setPlaying(false);
                    }

                    final Dialog dialog = new Dialog(Ring_List.this, android.R.style.Theme_Translucent);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    DisplayMetrics displaymetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                    // Both sizes are multiplied by 1, so the dialog window covers the whole
                    // display.
                    double h = displaymetrics.heightPixels;
                    double w = displaymetrics.widthPixels;

                    dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                    dialog.getWindow().setLayout(
                            (int) (w * 1), (int) (h * 1));
                    dialog.setCanceledOnTouchOutside(true);
                    dialog.setContentView(R.layout.custom_dialog_layout2);
                    TextView tv_Title = dialog.findViewById(R.id.dialog_title);
                    tv_Title.setText(selected.getName().substring(0, selected.getName().length() - 4) + " Set As...");


                    LinearLayout ringTone_layout = dialog.findViewById(R.id.ring_tone_layout);
                    ringTone_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Below API 23 there are no runtime grants, so the track is applied at
                            // once. From API 23 on, write-settings access is checked first and
                            // storage second, and each detour resumes through its request code.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                copyResourceAndApply(selected.getName(), RingtoneManager.TYPE_RINGTONE, null, null);
                            } else {

                                if (!Settings.System.canWrite(Ring_List.this)) {
                                    requestWriteSettings(RingtoneManager.TYPE_RINGTONE);
                                } else {
                                    if (ContextCompat.checkSelfPermission(Ring_List.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, RingtoneManager.TYPE_RINGTONE);
                                    } else {
                                        copyResourceAndApply(selected.getName(), RingtoneManager.TYPE_RINGTONE, null, null);
                                    }
                                }
                            }

                            // The dialog closes right away, whether the action ran or was put off
                            // until a permission screen returns.
                            dialog.dismiss();
                        }
                    });


                    LinearLayout notification_layout = dialog.findViewById(R.id.notification_layout);
                    notification_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                copyResourceAndApply(selected.getName(), RingtoneManager.TYPE_NOTIFICATION, null, null);
                            } else {
                                if (!Settings.System.canWrite(Ring_List.this)) {
                                    requestWriteSettings(RingtoneManager.TYPE_NOTIFICATION);
                                } else {
                                    if (ContextCompat.checkSelfPermission(Ring_List.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, RingtoneManager.TYPE_NOTIFICATION);
                                    } else {
                                        copyResourceAndApply(selected.getName(), RingtoneManager.TYPE_NOTIFICATION, null, null);
                                    }
                                }


                            }

                            dialog.dismiss();
                        }
                    });

                    LinearLayout alert_layout = dialog.findViewById(R.id.alert_layout);
                    alert_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                // This option runs the same TYPE_NOTIFICATION sequence as the
                                // notification row.
                                copyResourceAndApply(selected.getName(), RingtoneManager.TYPE_NOTIFICATION, null, null);
                            } else {
                                if (!Settings.System.canWrite(Ring_List.this)) {
                                    requestWriteSettings(RingtoneManager.TYPE_NOTIFICATION);
                                } else {
                                    if (ContextCompat.checkSelfPermission(Ring_List.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, RingtoneManager.TYPE_NOTIFICATION);
                                    } else {
                                        copyResourceAndApply(selected.getName(), RingtoneManager.TYPE_NOTIFICATION, null, null);
                                    }
                                }


                            }

                            dialog.dismiss();
                        }
                    });

                    LinearLayout alarm_layout = dialog.findViewById(R.id.alarm_layout);
                    alarm_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                // Sequence for the alarm default: write-settings access, then
                                // storage, then copy and apply with TYPE_ALARM.
                                copyResourceAndApply(selected.getName(), RingtoneManager.TYPE_ALARM, null, null);
                            } else {
                                if (!Settings.System.canWrite(Ring_List.this)) {
                                    requestWriteSettings(RingtoneManager.TYPE_ALARM);
                                } else {
                                    if (ContextCompat.checkSelfPermission(Ring_List.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                            != PackageManager.PERMISSION_GRANTED) {
                                        requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, RingtoneManager.TYPE_ALARM);
                                    } else {
                                        copyResourceAndApply(selected.getName(), RingtoneManager.TYPE_ALARM, null, null);
                                    }
                                }


                            }

                            dialog.dismiss();
                        }
                    });


                    LinearLayout contact_ring_layout = dialog.findViewById(R.id.contact_ring_layout);
                    contact_ring_layout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // No write-settings step here. From API 23 on, READ_CONTACTS is needed
                            // before picking, and every path ends in onActivityResult with code
                            // 100.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                                Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                                startActivityForResult(intent, 100);

                            } else {

                                if (ContextCompat.checkSelfPermission(Ring_List.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                                    requestPermission(Manifest.permission.READ_CONTACTS, 100);
                                } else {
                                    Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                                    startActivityForResult(intent, 100);
                                }

                            }

                            dialog.dismiss();
                        }
                    });


                    ImageView cancelButton = dialog.findViewById(R.id.cancelButton);
                    cancelButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            dialog.dismiss();

                        }
                    });

                    dialog.show();
                }
            });


            return view;
        }
    }


    private void initAds(Context mContext) {
        interstitial = new InterstitialAd(mContext);
        // The ad unit id is looked up from SecureEnvironment by key. The listener does nothing
        // beyond the base class's handling of a failed load.
        interstitial.setAdUnitId(SecureEnvironment.a("admob_inter"));
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
            }

            @Override
            public void onAdClosed() {
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdOpened() {
            }
        });
    }

    private void loadAd() {
        if (interstitial != null) {
            // No request is made while an ad is already loaded, so repeated calls do not replace a
            // ready ad.
            if (!interstitial.isLoaded()) {
                interstitial.loadAd(new AdRequest.Builder().build());
            }
        }
    }

    private void showAd() {
        if (interstitial != null) {
            // An ad is shown only once loaded, so a back press before loading finishes shows
            // nothing.
            if (interstitial.isLoaded()) {
                interstitial.show();
            }
        }
    }


}
