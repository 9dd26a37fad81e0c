/*
 * Handles each request on the IntentService worker thread, one after another. onHandleIntent reads
 * the extras and calls setSound. setSound checks the type with directoryFor, checks the item,
 * opens the sound with open, stores it with storeThroughMediaStore or storeAsFile depending on the
 * SDK level, and sets the stored uri as the default. Both store methods end in record, which finds
 * or inserts the media store row. Every failure becomes a Failure holding a string resource id;
 * onHandleIntent catches it once, and report then broadcasts the outcome and posts the toast.
 */
package com.mivorio.dev180329.app893586;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

/**
 * Makes a playlist track the ringtone, notification sound or alarm sound. The pages start it with
 * AUDIO_ITEM, AUDIO_FOLDER (the playlist's asset folder) and RINGTONE_TYPE (RingtoneManager type 1,
 * 2 or 4). The sound (an asset of that folder, a file given by its absolute path, or a sound file on
 * the web) is copied to the shared Ringtones, Notifications or Alarms folder and recorded in the
 * media store with the matching IS_* flag (the same file and row again when it is set once more),
 * then made the default sound of that type. The service sends the local broadcast RINGTONE_SET
 * (extra RINGTONE_URI, the media store item) or ERROR (extra ERROR_MESSAGE). The pages' receivers
 * ignore both, so a toast tells the user the outcome.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "com.mivorio.dev180329.app893586.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String EXTRA_RINGTONE_URI = PREFIX + "RINGTONE_URI";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "ERROR_MESSAGE";
    static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String ACTION_ERROR = PREFIX + "ERROR";

    /** Why the sound was not set: a string shown to the user. */
    private static class Failure extends Exception {
        /**
         * A string resource id, resolved with getString in onHandleIntent and placed in the ERROR
         * broadcast and the toast.
         */
        final int reason;

        Failure(int reason) {
            this.reason = reason;
        }
    }

    public SetRingtoneService() {
        // The name passed to IntentService names its worker thread.
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing extra gives 0, which is not 1, 2 or 4, so setSound fails with
        // ringtone_error_bad_type.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
        try {
            // Only Failure is caught here; setSound turns its own I/O, security and media store
            // errors into Failure first.
            Uri sound = setSound(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            Intent done = new Intent(ACTION_RINGTONE_SET);
            done.putExtra(EXTRA_RINGTONE_URI, sound);
            // Reached only after setSound returned, so item is non-null here and labelFor only
            // sees a type that directoryFor accepted.
            report(done, getString(R.string.ringtone_set_as, titleOf(item), getString(labelFor(type))));
        } catch (Failure f) {
            String reason = getString(f.reason);
            Intent error = new Intent(ACTION_ERROR);
            error.putExtra(EXTRA_ERROR_MESSAGE, reason);
            report(error, getString(R.string.ringtone_not_set, reason));
        }
    }

    /** @return the media store item now set as the default sound of the type */
    private Uri setSound(AudioItem item, String folder, int type) throws Failure {
        // The type is checked before the item, so a bad type is reported even when the item is
        // missing as well.
        String directory = directoryFor(type);
        if (item == null || TextUtils.isEmpty(item.uri)) {
            throw new Failure(R.string.ringtone_error_no_track);
        }
        // Checked before open, so a live stream is never downloaded; an item with a null type
        // passes.
        if (item.type != null && item.type.isLiveStream()) {
            throw new Failure(R.string.ringtone_error_live_stream);
        }
        String name = fileName(item.uri);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, titleOf(item));
        // The extension is the text after the last dot, lower-cased: track3.ogg gives ogg. A name
        // without a dot has lastIndexOf -1, so the whole name is looked up. An unknown extension
        // gives null, and MIME_TYPE is then left unset.
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        if (mime != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime);
        }
        // Exactly one of the three flags is true, because directoryFor already limited the type to
        // 1, 2 or 4. The other two are written false explicitly, so an updated row holds only this
        // type's flag.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Opened only after every check, so a failed check never starts a download. The finally
        // below closes the stream whether storing succeeds or fails.
        InputStream in = open(item, folder);
        try {
            // The choice depends only on the running SDK level; both branches return the media
            // store uri that then becomes the default.
            Uri sound = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                    ? storeThroughMediaStore(in, directory, name, values)
                    : storeAsFile(in, directory, name, values);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            return sound;
        } catch (SecurityException e) {
            // A SecurityException from storing or from setActualDefaultRingtoneUri, which writes
            // system settings, becomes ringtone_error_settings. A file or row already written
            // stays in place.
            throw new Failure(R.string.ringtone_error_settings);
        } finally {
            try {
                in.close();
            } catch (IOException e) {
                // Read to the end already.
            }
        }
    }

    /**
     * Maps RingtoneManager types 1, 2 and 4 to the shared folder names. Any other value, including
     * the 0 default for a missing extra, is a Failure, so this also serves as the type check for
     * the whole request.
     */
    private static String directoryFor(int type) throws Failure {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return Environment.DIRECTORY_RINGTONES;
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                throw new Failure(R.string.ringtone_error_bad_type);
        }
    }

    /** Label of a type that directoryFor accepted. */
    private static int labelFor(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return R.string.ringtone_kind_ringtone;
            case RingtoneManager.TYPE_NOTIFICATION:
                return R.string.ringtone_kind_notification;
            default:
                // Any value other than 1 and 2 lands here; after directoryFor, only 4 can.
                return R.string.ringtone_kind_alarm;
        }
    }

    private static String titleOf(AudioItem item) {
        // Falls back to the file name when the title is empty: an item with uri Page/track3.ogg
        // and no title gives track3.ogg. The item must be non-null.
        return TextUtils.isEmpty(item.title) ? fileName(item.uri) : item.title;
    }

    /** Last path segment of an asset name, a path or a URL (without its query). */
    private static String fileName(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        return TextUtils.isEmpty(name) ? "sound" : name;
    }

    /**
     * An absolute path is a file (a cached copy), a web track is downloaded, anything else is an
     * asset under the playlist's folder (the uri alone when there is no folder).
     */
    private InputStream open(AudioItem item, String folder) throws Failure {
        String uri = item.uri;
        try {
            // Checked first, so an absolute path is read as a file even when the item counts as
            // remote.
            if (uri.startsWith("/")) {
                return new FileInputStream(uri);
            }
            if (item.isRemote() || uri.startsWith("http://") || uri.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
                // getResponseCode performs the request, and any status but 200, for example 404 or
                // 500, is reported as not found.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    connection.disconnect();
                    throw new Failure(R.string.ringtone_error_not_found);
                }
                // The caller owns the returned stream and closes it in setSound.
                return connection.getInputStream();
            }
            // With folder Page and uri track3.ogg, the asset read is Page/track3.ogg; an empty or
            // null folder reads the uri as it is.
            return getAssets().open(TextUtils.isEmpty(folder) ? uri : folder + "/" + uri);
        } catch (FileNotFoundException e) {
            // Caught before IOException, its superclass, so a source that cannot be found is
            // reported as not found and every other I/O error as a download error. The Failure
            // thrown for a bad response code is not an IOException and passes through unchanged.
            throw new Failure(R.string.ringtone_error_not_found);
        } catch (IOException e) {
            throw new Failure(R.string.ringtone_error_download);
        }
    }

    /**
     * Android 10 and later: the media store makes the file in the shared folder (its DATA column
     * holds the path) and the sound is written through it.
     */
    private Uri storeThroughMediaStore(InputStream in, String directory, String name, ContentValues values)
            throws Failure {
        // DISPLAY_NAME and RELATIVE_PATH both locate the row and are written into it, so an insert
        // places the file at, for example, Ringtones/track3.ogg.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
        // The selection uses the same two values, so setting the same sound for the same type
        // again updates the existing row instead of adding a second one.
        Uri sound = record(MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME
                + "=?", new String[]{directory + "/", name}, values);
        try {
            // Mode wt truncates the file, so rewriting a longer earlier copy leaves no old bytes
            // at its end.
            copy(in, getContentResolver().openOutputStream(sound, "wt"));
        } catch (IOException | RuntimeException e) {
            try {
                // On a failed copy the row is deleted, whether it was just inserted or found from
                // an earlier set. A failed delete is ignored, and the copy error is still
                // reported.
                getContentResolver().delete(sound, null, null);
            } catch (RuntimeException ignored) {
                // Left to the media store.
            }
            throw new Failure(R.string.ringtone_error_copy);
        }
        return sound;
    }

    /** Before Android 10: the sound is written to the shared folder and its path (DATA) recorded. */
    private Uri storeAsFile(InputStream in, String directory, String name, ContentValues values) throws Failure {
        // For example Ringtones/track3.ogg under the shared external storage root;
        // FileOutputStream overwrites an existing file of that name.
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        try {
            // The result of mkdirs is not checked. If the folder cannot be made, FileOutputStream
            // fails with FileNotFoundException, which is reported as ringtone_error_copy.
            target.getParentFile().mkdirs();
            copy(in, new FileOutputStream(target));
        } catch (IOException e) {
            throw new Failure(R.string.ringtone_error_copy);
        }
        // DATA is added only after a successful copy. The same absolute path is the selection, so
        // setting the sound again updates the earlier row.
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        return record(MediaStore.MediaColumns.DATA + "=?", new String[]{target.getAbsolutePath()}, values);
    }

    /**
     * Copies in 8 KB chunks until read returns -1; a read of 0 bytes just loops. out is always
     * closed here, while in is left to the caller.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Updates the audio row that the selection finds (the same sound set before), else inserts one.
     */
    private Uri record(String selection, String[] args, ContentValues values) throws Failure {
        // Both store paths look up rows in, and insert into, the external audio table.
        Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        ContentResolver resolver = getContentResolver();
        try {
            // Only _ID is fetched; when several rows match, the first one is updated and returned.
            Cursor cursor = resolver.query(table, new String[]{BaseColumns._ID}, selection, args, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        Uri sound = ContentUris.withAppendedId(table, cursor.getLong(0));
                        resolver.update(sound, values, null, null);
                        return sound;
                    }
                } finally {
                    cursor.close();
                }
            }
            // An insert that returns null falls through to the same Failure as a RuntimeException
            // from the provider.
            Uri sound = resolver.insert(table, values);
            if (sound != null) {
                return sound;
            }
        } catch (RuntimeException e) {
            // Refused by the media store: reported below.
        }
        throw new Failure(R.string.ringtone_error_media);
    }

    private void report(Intent broadcast, final String message) {
        // With this category set, only receivers whose IntentFilter lists CATEGORY_DEFAULT match,
        // since every category of an intent must appear in the filter.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // The application context is captured instead of the service, because an IntentService
        // stops itself once its queue is empty and may be gone before the toast runs.
        final Context app = getApplicationContext();
        // Posted to the main looper so that the toast is shown from the main thread, not from the
        // worker thread that handles intents.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(app, message, Toast.LENGTH_LONG).show();
            }
        });
    }
}
