package cs.callername.callertunes.ringtones.setcallertune.Ringtone;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.RequiresApi;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.File;
import java.util.Map;

import cs.callername.callertunes.ringtones.setcallertune.R;
import unnamed.AudioFileEditAdapter;
import unnamed.AudioFileScanner;
import unnamed.AudioScanner;
import unnamed.AudioSelection;

/**
 * Lists audio files found by scanning storage. Tapping a row stores its position and opens
 * EditAudioActivity.
 */
public class SelectAudioFileActivity extends AppCompatActivity implements View.OnClickListener {
    private AudioScanner scanner;
    private ListView audioList;
    private AudioFileEditAdapter adapter;
    /**
     * Static, so every instance shares one value. It is forwarded to the editor as the
     * was_get_content_intent extra.
     */
    public static boolean wasGetContentIntent;
    private ImageView backButton;
    private FetchAudioTask fetchAudioTask;

    public static Uri selectedUri = null;
    Map<String, File> audioFiles;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_audio_file);
        initViews();
        scanner=new AudioScanner();

        fetchAudioTask=new FetchAudioTask(this);

        audioFiles= AudioFileScanner.getAudioFiles();
        // Cleared before the task starts, so the adapter built in onPostExecute is created from
        // whatever AudioSelection.audioFiles holds after this run's scan.
        AudioSelection.audioFiles.clear();

        fetchAudioTask.execute();
        audioList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position goes through a static field, not the intent. Only the flag travels
                // as an extra.
                AudioSelection.selectedPosition=position;
                startActivity(new Intent(SelectAudioFileActivity.this, EditAudioActivity.class).putExtra("was_get_content_intent",wasGetContentIntent));
            }
        });


    }

    private void initViews() {
        backButton=findViewById(R.id.back);
        backButton.setOnClickListener(this);
        audioList=findViewById(R.id.audio_list);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent result) {
        // Results with request code 2000 stop here and never reach super.
        if (requestCode != 2000) {
            super.onActivityResult(requestCode, resultCode, result);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A scan still running then ends in onCancelled, and its dialog goes with the screen.
        fetchAudioTask.cancel(false);
        fetchAudioTask.progressDialog.dismiss();
    }
    /**
     * Scans storage on a background thread. A non-cancelable progress dialog stays up until
     * onPostExecute attaches the adapter, or until the screen is destroyed.
     */
    public class FetchAudioTask extends AsyncTask{
        private ProgressDialog progressDialog;
        Context context;
        public FetchAudioTask(Context c){
            this.context=c;
        }
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(context);
            this.progressDialog.setTitle("Please Wait");
            this.progressDialog.setMessage("Fetching Audio Files");
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
        }
        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        protected Object doInBackground(Object[] params) {
            // Primary external storage is always scanned. A second root, the removable card's, is
            // scanned only when storage is mounted and there are at least two app directories.
            scanner.scanDirectory(Environment.getExternalStorageDirectory().getPath());
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
                File[] files = ContextCompat.getExternalFilesDirs(SelectAudioFileActivity.this, "");
                if(files.length>=2){
                    // keep only the first two path segments of the card's app directory as its root
                    String[] segments = files[1].getPath().split("/");
                    String cardRoot="";
                    // Keeps segments 1 and 2 only. Segment 0 is the empty string before the
                    // leading slash. For example, "/storage/1A2B-3C4D/Android/data/x" gives
                    // "/storage/1A2B-3C4D", which is scanned as "/storage/1A2B-3C4D/".
                    for(int i = 0; i < segments.length; i++)
                    {
                        if(i!=0){
                            if(i>2){
                                break;
                            }
                            cardRoot += ("/" + segments[i]);
                        }

                    }
                    scanner.scanDirectory(cardRoot+"/");
                }

            }

            return null;
        }
        @Override
        protected void onPostExecute(Object o){
            super.onPostExecute(o);
            // Runs on the UI thread, so the list view can take the new adapter here.
            adapter=new AudioFileEditAdapter(AudioSelection.audioFiles,SelectAudioFileActivity.this);
            audioList.setAdapter(adapter);
            progressDialog.dismiss();

        }

    }
}
