package cs.callername.callertunes.ringtones.setcallertune;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;

/**
 * The host's part for the tests and the start command: the device's MediaStore and contacts, and
 * telling Robolectric's media player how long each audio file lasts.
 */
public final class Host {
    // Layer III bitrates (kbit/s) of MPEG-2 and 2.5, the format of the bundled tones.
    private static final int[] KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private Host() {
    }

    /** Installs the MediaStore and contacts providers, and lets every bundled tone play. */
    public static void setUp(Context context) throws Exception {
        Robolectric.setupContentProvider(Table.class, "media");
        Robolectric.setupContentProvider(Table.class, "com.android.contacts");
        for (Field field : R.raw.class.getFields()) {
            int id = field.getInt(null);
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context.getPackageName() + "/" + id),
                    new ShadowMediaPlayer.MediaInfo(lengthMs(raw(context, id)), 0));
        }
    }

    /** Writes a bundled tone to the file and lets it play by its path or its file Uri. */
    public static File audioFile(Context context, File file, int rawId) throws IOException {
        byte[] data = raw(context, rawId);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(lengthMs(data), 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), info);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Uri.fromFile(file).toString()), info);
        return file;
    }

    /** The device's MediaStore row for an audio file; duration in milliseconds, or null. */
    public static void addToMediaStore(Context context, File file, String duration) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getPath());
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.Audio.Media.DURATION, duration);
        context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }

    public static byte[] raw(Context context, int id) throws IOException {
        try (InputStream in = context.getResources().openRawResource(id)) {
            byte[] data = new byte[in.available()];
            int n = 0;
            while (n < data.length) {
                n += in.read(data, n, data.length - n);
            }
            return data;
        }
    }

    /** A constant-bitrate MP3 with no tags lasts its size over the bitrate in its first header. */
    static int lengthMs(byte[] mp3) {
        return mp3.length * 8 / KBPS[(mp3[2] >> 4) & 15];
    }

    /** One in-memory table of MediaStore and contacts columns; a Uri ending in a number names a row. */
    public static class Table extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE t (_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
                    + " mime_type TEXT, _size INTEGER, duration TEXT, is_ringtone INTEGER, is_notification INTEGER,"
                    + " is_alarm INTEGER, is_music INTEGER, display_name TEXT, custom_ringtone TEXT)");
            return true;
        }

        private static boolean byId(Uri uri) {
            String last = uri.getLastPathSegment();
            return last != null && TextUtils.isDigitsOnly(last);
        }

        private static String where(Uri uri, String selection) {
            return !byId(uri) ? selection : selection == null ? "_id=?" : "_id=? AND (" + selection + ")";
        }

        private static String[] args(Uri uri, String[] args) {
            if (!byId(uri)) {
                return args;
            }
            String[] all = new String[args == null ? 1 : args.length + 1];
            all[0] = uri.getLastPathSegment();
            if (args != null) {
                System.arraycopy(args, 0, all, 1, args.length);
            }
            return all;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return db.query("t", projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, db.insert("t", null, values));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return db.update("t", values, where(uri, selection), args(uri, selectionArgs));
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return db.delete("t", where(uri, selection), args(uri, selectionArgs));
        }

        @Override
        public String getType(Uri uri) {
            return "audio/mpeg";
        }
    }
}
