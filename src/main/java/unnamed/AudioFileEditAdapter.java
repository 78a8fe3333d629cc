/*
 * Feeds a list one simple_list_item_1 text row per File, showing just the file's name.
 */
package unnamed;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.List;

/**
 * SelectAudioFileActivity's list: one row a file, showing its name.
 */
public class AudioFileEditAdapter extends ArrayAdapter<File> {

    public AudioFileEditAdapter(List<File> files, Activity activity) {
        super(activity, android.R.layout.simple_list_item_1, files);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // That layout's root is a TextView, so the cast holds; setText swaps the File's default
        // text for its bare name.
        TextView row = (TextView) super.getView(position, convertView, parent);
        row.setText(getItem(position).getName());
        return row;
    }
}
