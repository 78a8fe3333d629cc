/*
 * Shows the device's media-store audio files as a scrolling list, with preview playback and an
 * options menu for each row. The activity loads the list in onCreate and again in onResume, and
 * builds a fresh adapter over its own list each time. The adapter keeps one MediaPlayer for all
 * rows, and a play tap switches that player to the tapped row. A menu tap must come first: it
 * stores the row's path and resource in fields, and the options dialog it then opens reads those
 * fields. The activity releases the adapter's player before each reload and when the screen is
 * destroyed.
 */
package cs.callername.callertunes.ringtones.setcallertune.Ringtone.New_Audio;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import cs.callername.callertunes.ringtones.setcallertune.R;
import cs.callername.callertunes.ringtones.setcallertune.Ringtone.EditAudioActivity;
import unnamed.AudioItem;

public class LoadAudioActivity extends Activity {
    private AudioAdapter adapter;
    /**
     * The adapter gets this same list by reference, so a row it removes on delete also leaves this
     * list.
     */
    private ArrayList<AudioItem> audioItems = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Written by a row's menu tap and then read by the dialog's Delete, Edit, ringtone and
     * contact-chooser branches, so it always refers to the last row whose menu was opened.
     */
    private String selectedAudioPath;
    /**
     * Starts false; onResume reads it to decide whether delayedRunnable is posted or removed.
     */
    private boolean isActive = false;
    private Handler handler = new Handler();
    private Runnable delayedRunnable = new Runnable() {
        @Override
        public void run() {
        }
    };

    /**
     * Binds one row per item and owns the preview player; the activity reaches into mediaPlayer
     * directly to release it.
     */
    public class AudioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private Context context;
        /**
         * Labels shown in the options dialog. A choice is matched by its lowercase text, so the
         * case of a label is free but its spelling must equal one of the switch cases.
         */
        private String[] options;
        private String ringtoneFileName;
        private int rawResourceId;
        private int clickedPosition;
        private AudioItem selectedItem;
        private ArrayList<AudioItem> items;
        /**
         * A single player shared by every row. It is set to null after a stop, so each use checks
         * for null first.
         */
        private MediaPlayer mediaPlayer = new MediaPlayer();

        /**
         * Indexed by list position when a row's menu is tapped. It has 54 entries; a row past them
         * gets no raw resource, which only the "assign to contact" option reads.
         */
        private Integer[] rawResourceIds = {R.raw.v1, R.raw.v12, R.raw.v30, R.raw.v41, R.raw.v51, R.raw.v52, R.raw.v53,
                R.raw.v54, R.raw.v2, R.raw.v3, R.raw.v4, R.raw.v5, R.raw.v6, R.raw.v7,
                R.raw.v8, R.raw.v9, R.raw.v10, R.raw.v11, R.raw.v13, R.raw.v14, R.raw.v15,
                R.raw.v16, R.raw.v17, R.raw.v18, R.raw.v19, R.raw.v20, R.raw.v21, R.raw.v22,
                R.raw.v23, R.raw.v24, R.raw.v25, R.raw.v26, R.raw.v27, R.raw.v28, R.raw.v29,
                R.raw.v31, R.raw.v32, R.raw.v33, R.raw.v34, R.raw.v35, R.raw.v36, R.raw.v37,
                R.raw.v38, R.raw.v39, R.raw.v40, R.raw.v42, R.raw.v43, R.raw.v44, R.raw.v45,
                R.raw.v46, R.raw.v47, R.raw.v48, R.raw.v49, R.raw.v50};

        final LoadAudioActivity owner;

        /**
         * Looks the row's views up once, so binding only sets their content.
         */
        public class AudioViewHolder extends RecyclerView.ViewHolder {
            AudioAdapter owner;
            private ImageView menuButton;
            private ImageView playButton;
            private ImageView thumbnail;
            private TextView titleText;
            private TextView durationText;

            public AudioViewHolder(AudioAdapter owner, View itemView) {
                super(itemView);
                this.owner = owner;
                this.thumbnail = itemView.findViewById(R.id.thumbnail);
                this.menuButton = itemView.findViewById(R.id.menu);
                this.playButton = itemView.findViewById(R.id.play_btn);
                this.titleText = itemView.findViewById(R.id.title);
                this.durationText = itemView.findViewById(R.id.duration);
            }
        }

        public AudioAdapter(LoadAudioActivity owner, ArrayList<AudioItem> items, Context context, String[] options) {
            this.owner = owner;
            this.items = items;
            this.context = context;
            this.options = options;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast holds because inflateHolder creates every holder this adapter hands out.
            bindHolder((AudioViewHolder) holder, position);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return inflateHolder(parent, viewType);
        }

        public AudioViewHolder inflateHolder(ViewGroup parent, int viewType) {
            return new AudioViewHolder(this, LayoutInflater.from(this.context).inflate(R.layout.audio_item, null));
        }

        /**
         * The click listeners capture the position at bind time. Each change below calls
         * notifyDataSetChanged, which rebinds every row, so the captured positions stay current
         * after a removal.
         */
        public void bindHolder(AudioViewHolder holder, final int position) {
            // Shows only the last path segment, e.g. "/sdcard/Music/song.mp3" shows "song.mp3".
            holder.titleText.setText(new File(this.items.get(position).path).getName());
            if (!(this.items.get(position).duration == "" || this.items.get(position).duration == null)) {
                // Splits the millisecond duration into whole minutes and leftover seconds. For
                // example, 125000 ms gives 2 minutes, and 125 − 120 = 5 seconds, shown as "2 min,
                // 5 sec".
                holder.durationText.setText(String.format("%d min, %d sec", TimeUnit.MILLISECONDS.toMinutes(Long.parseLong(this.items.get(position).duration)), TimeUnit.MILLISECONDS.toSeconds(Long.parseLong(this.items.get(position).duration)) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(Long.parseLong(this.items.get(position).duration)))));
            } else {
                holder.durationText.setText("");
            }
            // The icon follows the item's playing flag, which the play listener below keeps on at
            // most one row.
            if (this.items.get(position).isPlaying()) {
                holder.playButton.setImageResource(R.drawable.ic_play_circle_outline_white_24dp);
            } else {
                holder.playButton.setImageResource(R.drawable.ic_pause_circle_outline_white_24dp);
            }
            holder.playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // If the tapped row is playing, its player is stopped and dropped. Otherwise
                    // any other row's player is released first, so two previews never overlap, and
                    // a looping player is started for this row.
                    selectedItem = items.get(position);
                    if (selectedItem != null) {
                        if (selectedItem.isPlaying()) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;
                            items.get(position).setPlaying(false);
                        } else {
                            if (mediaPlayer != null) {
                                mediaPlayer.stop();
                                mediaPlayer.release();
                                mediaPlayer = null;
                            }
                            mediaPlayer = MediaPlayer.create(context, Uri.parse(selectedItem.getFilePath()));
                            // create gives null for a file it can't play, and the row stays stopped.
                            if (mediaPlayer != null) {
                                mediaPlayer.setLooping(true);
                                mediaPlayer.start();
                                items.get(position).setPlaying(true);
                            }
                        }
                    }
                    // All flags are cleared first, then only the tapped row is flagged again. This
                    // leaves at most one row marked as playing, whatever state the rows were in.
                    for (int i = 0; i < items.size(); i++) {
                        items.get(i).setPlaying(false);
                    }
                    // A row is marked only when the player really runs, so a stop, or a file
                    // create could not open, leaves no row marked.
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        items.get(position).setPlaying(true);
                    }
                    notifyDataSetChanged();
                }
            });
            holder.menuButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // These fields must be set before the dialog opens, because its branches read
                    // them rather than the row.
                    selectedAudioPath = items.get(position).getFilePath();
                    clickedPosition = position;
                    // Built from the one-based position, e.g. position 0 gives "a1.mp3".
                    ringtoneFileName = "a" + (position + 1) + ".mp3";
                    // A row past the table gets 0.
                    rawResourceId = position < rawResourceIds.length ? rawResourceIds[position] : 0;
                    showOptionsDialog(clickedPosition);
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.items.size();
        }

        private void showOptionsDialog(final int position) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
            builder.setTitle("Select Option");
            // With -1 no choice starts checked, and a single tap acts at once without a confirm
            // button.
            builder.setSingleChoiceItems(this.options, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int which) {
                    // Java matches case labels by value wherever they appear, so default catches
                    // only labels that equal none of the cases.
                    switch (options[which].toLowerCase()) {
                        case "delete":
                            AlertDialog.Builder builder2 = new AlertDialog.Builder(context);
                            builder2.setTitle("Confirmation !");
                            builder2.setMessage("Are you sure you want to delete this file ?");
                            builder2.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Removes the file at the stored path if it exists, then the
                                    // list entry at the position captured when the dialog opened.
                                    File f = new File(selectedAudioPath);
                                    if (f.exists()) {
                                        f.delete();
                                    }
                                    items.remove(position);
                                    notifyDataSetChanged();
                                    dialog.dismiss();
                                }
                            });
                            builder2.setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                            builder2.show();
                            // The options dialog closes as soon as the confirmation appears, so
                            // only the Yes/No prompt stays on screen.
                            dialog.dismiss();
                            break;
                        case "edit":
                        // "edit" and any label with no case of its own both open the editor on the
                        // stored path.
                        default:
                            openEditor();
                            break;
                        case "make default ringtone":
                            openContactChooser(Uri.parse(selectedAudioPath));
                            break;
                        case "set as message tone":
                            // From Android 6.0, changing system settings needs the user's
                            // write-settings grant. Without it the user is sent to the grant
                            // screen and nothing is set.
                            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                                boolean settingsCanWrite = Settings.System.canWrite(context);
                                if (!settingsCanWrite) {
                                    // Request code 200 goes to the activity passed as context.
                                    // Nothing here sets the tone after the grant, so the user has
                                    // to choose the option again.
                                    Intent changeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + context.getPackageName()));
                                    ((Activity) context).startActivityForResult(changeSettingsIntent, 200);
                                } else {
                                    RingtoneManager.setActualDefaultRingtoneUri(context,
                                            RingtoneManager.TYPE_RINGTONE, Uri.parse(selectedAudioPath));
                                    Toast.makeText(context, R.string.default_ringtone_success_message, Toast.LENGTH_SHORT)
                                            .show();
                                    dialog.dismiss();
                                }
                            }
                            else{
                                RingtoneManager.setActualDefaultRingtoneUri(context,
                                        RingtoneManager.TYPE_RINGTONE, Uri.parse(selectedAudioPath));
                                Toast.makeText(context, R.string.default_ringtone_success_message, Toast.LENGTH_SHORT)
                                        .show();
                                dialog.dismiss();
                            }
                            break;
                        case "assign to contact":
                            // Copies this row's raw resource into a picx folder under external
                            // storage. Both folders are created first if they are missing.
                            String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/system/";
                            File file = new File(path);
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                            File picxDir = new File(path + "/picx");
                            if (!picxDir.exists()) {
                                picxDir.mkdirs();
                            }

                            // The copy is named by the index of the chosen option.
                            File copy = new File(path + "/picx", String.valueOf(which));
                            // If a file of that name already exists it is reused and nothing is
                            // copied.
                            if (!copy.exists()) {

                                InputStream in = null;
                                OutputStream out = null;
                                try {
                                    in = context.getResources().openRawResource(rawResourceId);
                                    out = new FileOutputStream(copy);
                                    byte[] buff = new byte[1024];
                                    int read = 0;
                                    // Copies in 1 KB chunks until read reports no more bytes.
                                    while ((read = in.read(buff)) > 0) {
                                        out.write(buff, 0, read);
                                    }
                                    out.flush();
                                    out.close();
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Registers the copy with the media store, using fixed size and
                            // duration values and flags that mark it as notification, alarm and
                            // music audio but not as a ringtone.
                            ContentValues values = new ContentValues();
                            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
                            values.put(MediaStore.MediaColumns.TITLE, copy.getName());
                            values.put(MediaStore.MediaColumns.SIZE, 215454);
                            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
                            values.put(MediaStore.Audio.Media.DURATION, 230);
                            values.put(MediaStore.Audio.Media.IS_RINGTONE, false);
                            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, true);
                            values.put(MediaStore.Audio.Media.IS_ALARM, true);
                            values.put(MediaStore.Audio.Media.IS_MUSIC, true);

                            Uri uri = MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath());
                            context.getContentResolver().insert(uri, values);
                            // Sets the default notification sound from a file Uri of the copy.
                            RingtoneManager.setActualDefaultRingtoneUri(context, RingtoneManager.TYPE_NOTIFICATION, Uri.fromFile(copy));
                            break;
                    }
                    // Runs after every branch, so the options dialog closes whatever was chosen.
                    dialog.dismiss();
                }
            });
            builder.show();
        }

        private void openContactChooser(Uri uri) {
            try {
                Intent intent = new Intent(Intent.ACTION_EDIT, uri);
                // Targets an activity in another package by its explicit class name and waits for
                // a result with request code 1. If that activity is not installed, the exception
                // is caught and logged.
                intent.setClassName("vb.callername.callertunes.ringtones.ringtone", "vb.callername.callertunes.ringtones.ringtone.Activity.ChooseContactActivity");
                ((Activity) this.context).startActivityForResult(intent, 1);
            } catch (Exception e) {
                Log.e("Ringdroid", "Couldn't open Choose Contact window");
            }
        }

        private void openEditor() {
            try {
                Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(selectedAudioPath));
                intent.putExtra("was_get_content_intent", false);
                // Opens this app's own editor. Failures are logged, not shown to the user.
                intent.setClass(this.context, EditAudioActivity.class);
                // Started without waiting for a result. The edited file turns up on the next
                // reload in onResume.
                this.context.startActivity(intent);
            } catch (Exception e) {
                Log.e("Ringdroid", "Couldn't start editor");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Removing the pending callback means delayedRunnable cannot fire while the screen is in
        // the background.
        this.handler.removeCallbacks(this.delayedRunnable);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A preview still playing stops with the screen.
        if (this.adapter.mediaPlayer != null) {
            this.adapter.mediaPlayer.release();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_audio);
        this.recyclerView = findViewById(R.id.recyclerView);
        loadAudioFiles();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // While isActive is false, delayedRunnable is posted to run 4 seconds later. Otherwise any
        // pending post is removed.
        if (this.isActive) {
            this.handler.removeCallbacks(this.delayedRunnable);
        } else {
            this.handler.postDelayed(this.delayedRunnable, 4000);
        }
        // Reloads so that files added or deleted while the screen was away show up. On first start
        // this runs right after the load in onCreate.
        loadAudioFiles();
    }

    private void loadAudioFiles() {
        // Reads path, display name, id and duration for every audio row in external storage, with
        // no filter or sort order.
        Cursor cursor = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, new String[]{"_data", "_display_name", "_id", "duration"}, null, null, null);
        if (cursor != null) {
            ArrayList<String> ids = new ArrayList<>();
            // The list is cleared only when the query succeeds. With a null cursor the old items
            // stay and are rebound.
            this.audioItems.clear();
            while (cursor.moveToNext()) {
                AudioItem audioItem = new AudioItem("", "", "", "", false);
                audioItem.id = cursor.getString(cursor.getColumnIndex("_id"));
                // ids and audioItems get their entries together, so an id's index in ids is its
                // item's index in audioItems. A repeated id only increments that item's count.
                if (ids.contains(audioItem.id)) {
                    this.audioItems.get(ids.indexOf(audioItem.id)).count++;
                } else {
                    audioItem.displayName = cursor.getString(cursor.getColumnIndex("_display_name"));
                    audioItem.path = cursor.getString(cursor.getColumnIndex("_data"));
                    audioItem.duration = cursor.getString(cursor.getColumnIndex("duration"));
                    // Rows whose file is gone are dropped and their id is not recorded, so a later
                    // row with the same id is checked again.
                    if (new File(audioItem.path).exists()) {
                        this.audioItems.add(audioItem);
                        ids.add(audioItem.id);
                    }
                }
            }
            cursor.close();
        }
        // A new adapter is built on each load. Only Edit and Delete are offered here, so the other
        // option branches are not reached from this screen. The old adapter's rows go with it, so
        // its player is released first.
        if (this.adapter != null && this.adapter.mediaPlayer != null) {
            this.adapter.mediaPlayer.release();
        }
        this.adapter = new AudioAdapter(this, this.audioItems, this, new String[]{"Edit", "Delete"});
        // A new vertical layout manager is set on each load along with the new adapter.
        this.recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        this.recyclerView.setAdapter(this.adapter);
    }
}
