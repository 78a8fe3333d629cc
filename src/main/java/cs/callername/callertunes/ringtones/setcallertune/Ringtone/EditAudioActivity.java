package cs.callername.callertunes.ringtones.setcallertune.Ringtone;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import cs.callername.callertunes.ringtones.setcallertune.R;
import unnamed.AudioSelection;

/**
 * Plays an MP3 file and cuts it. The user enters a start and an end in seconds, and Save writes
 * the whole MP3 frames that overlap that span as a new file in the folder where the app keeps its
 * tones (external storage system/picx), registered with MediaStore as a ringtone.
 * SelectAudioFileActivity opens it on the file at AudioSelection.selectedPosition;
 * LoadAudioActivity's Edit passes the file's path as the intent's data.
 */
public class EditAudioActivity extends Activity implements View.OnClickListener {
    // Layer III bitrates in kbit/s by header index: MPEG-1, then MPEG-2 and 2.5.
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
    private static final int[] SAMPLE_RATES = {44100, 48000, 32000};

    private File file;
    private byte[] data;
    // Byte offset and start time (seconds) of each frame; the last entry is the end of the audio.
    private ArrayList<Integer> frameOffsets = new ArrayList<>();
    private ArrayList<Double> frameTimes = new ArrayList<>();
    private boolean wasGetContentIntent;
    private MediaPlayer player;
    private Button playButton;
    private EditText startText;
    private EditText endText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_audio);
        wasGetContentIntent = getIntent().getBooleanExtra("was_get_content_intent", false);
        Uri uri = getIntent().getData();
        file = uri != null ? new File(uri.getPath()) : AudioSelection.audioFiles.get(AudioSelection.selectedPosition);
        playButton = findViewById(R.id.play_stop);
        playButton.setOnClickListener(this);
        findViewById(R.id.save).setOnClickListener(this);
        startText = findViewById(R.id.start_time);
        endText = findViewById(R.id.end_time);
        ((TextView) findViewById(R.id.file_name)).setText(file.getName());
        try {
            data = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            in.readFully(data);
            in.close();
            readFrames();
        } catch (IOException e) {
            // No frames are read, so the screen says it is not an MP3 file and Save refuses.
        }
        ((TextView) findViewById(R.id.file_length)).setText(frameOffsets.isEmpty()
                ? "Not an MP3 file" : String.format("Length: %.2f sec", length()));
    }

    /**
     * Walks the MP3 frames that follow an ID3v2 tag, if there is one. The walk stops at the first
     * bytes that are not a whole Layer III frame, such as an ID3v1 tag at the end.
     */
    private void readFrames() {
        int pos = 0;
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            // A 10-byte header, then a 28-bit syncsafe size, then 10 more bytes if a footer is flagged.
            pos = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f))
                    + ((data[5] & 0x10) != 0 ? 10 : 0);
        }
        long samples = 0;
        int sampleRate = 0;
        while (pos + 4 <= data.length) {
            int version = (data[pos + 1] >> 3) & 3; // 3: MPEG-1, 2: MPEG-2, 0: MPEG-2.5
            int layer = (data[pos + 1] >> 1) & 3; // 1: Layer III
            int bitrateIndex = (data[pos + 2] >> 4) & 15;
            int rateIndex = (data[pos + 2] >> 2) & 3;
            if ((data[pos] & 0xff) != 0xff || (data[pos + 1] & 0xe0) != 0xe0 || version == 1 || layer != 1
                    || bitrateIndex == 0 || bitrateIndex == 15 || rateIndex == 3) {
                break;
            }
            sampleRate = SAMPLE_RATES[rateIndex] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
            int frameSamples = version == 3 ? 1152 : 576;
            int bitrate = (version == 3 ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
            int size = frameSamples / 8 * bitrate / sampleRate + ((data[pos + 2] >> 1) & 1);
            if (pos + size > data.length) {
                break;
            }
            frameOffsets.add(pos);
            frameTimes.add((double) samples / sampleRate);
            pos += size;
            samples += frameSamples;
        }
        if (!frameOffsets.isEmpty()) {
            frameOffsets.add(pos);
            frameTimes.add((double) samples / sampleRate);
        }
    }

    private double length() {
        return frameTimes.get(frameTimes.size() - 1);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.play_stop) {
            if (player != null) {
                stopPlayer();
            } else {
                player = MediaPlayer.create(this, Uri.fromFile(file));
                if (player == null) {
                    Toast.makeText(this, "This file can't be played", Toast.LENGTH_SHORT).show();
                    return;
                }
                player.setLooping(true);
                player.start();
                playButton.setText("Stop");
            }
        } else {
            save();
        }
    }

    private void save() {
        if (frameOffsets.isEmpty()) {
            Toast.makeText(this, "This file can't be cut: it is not an MP3 file", Toast.LENGTH_SHORT).show();
            return;
        }
        double start;
        double end;
        try {
            start = Double.parseDouble(startText.getText().toString());
            end = Double.parseDouble(endText.getText().toString());
        } catch (NumberFormatException e) {
            Toast.makeText(this, "Enter the start and the end in seconds", Toast.LENGTH_SHORT).show();
            return;
        }
        if (start < 0 || end <= start || end > length()) {
            Toast.makeText(this, String.format("The end must come after the start, and both within %.2f sec", length()),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // The frames that overlap [start, end): from the one that holds start to the last that
        // begins before end.
        int first = 0;
        while (frameTimes.get(first + 1) <= start) {
            first++;
        }
        int last = first + 1;
        while (last < frameOffsets.size() - 1 && frameTimes.get(last) < end) {
            last++;
        }
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/system/picx");
        dir.mkdirs();
        String name = file.getName().replaceFirst("\\.[^.]*$", "") + "_cut";
        File out = new File(dir, name + ".mp3");
        for (int n = 2; out.exists(); n++) {
            out = new File(dir, name + n + ".mp3");
        }
        try {
            FileOutputStream os = new FileOutputStream(out);
            os.write(data, frameOffsets.get(first), frameOffsets.get(last) - frameOffsets.get(first));
            os.close();
        } catch (IOException e) {
            Toast.makeText(this, "Couldn't save: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            return;
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, out.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, out.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
        values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(out.getAbsolutePath()), values);
        Toast.makeText(this, "Saved to " + out.getAbsolutePath(), Toast.LENGTH_LONG).show();
        if (wasGetContentIntent) {
            setResult(RESULT_OK, new Intent().setData(uri));
            finish();
        }
    }

    private void stopPlayer() {
        player.stop();
        player.release();
        player = null;
        playButton.setText("Play");
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (player != null) {
            stopPlayer();
        }
    }
}
