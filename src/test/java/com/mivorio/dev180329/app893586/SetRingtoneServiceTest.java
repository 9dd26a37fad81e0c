/*
 * Runs SetRingtoneService the way the pages start it, on an asset of Audio465976/playlist_9, and
 * reads the outcome back. It checks the local broadcast, the toast, the media store row, the
 * copied file and the system sound setting. setSound builds the service with the intent, calls
 * onHandleIntent on the test thread and runs the main looper. One test sets a notification sound
 * twice and finds a single row. The other names a missing asset and finds an error with nothing
 * written.
 */
package com.mivorio.dev180329.app893586;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * SetRingtoneService as the pages start it. The media store is Robolectric's own provider (a
 * database and files under the emulated shared storage, with the rules of Android 10 and later);
 * the copied file, the row and the system setting are read back. Robolectric's RingtoneManager
 * writes the setting without the system's own checks of the sound.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    /**
     * Shared prefix of the extra keys and broadcast actions of SetRingtoneService.
     */
    private static final String SERVICE = "com.mivorio.dev180329.app893586.SetRingtoneService.";
    /**
     * The asset folder the service reads the sound file from.
     */
    private static final String FOLDER = "Audio465976/playlist_9";

    private Application app;
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private void setSound(String file, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM",
                new AudioItem(file, "Morning Theme", "A short spoken sample", AudioItem.TrackType.ASSET));
        intent.putExtra(SERVICE + "AUDIO_FOLDER", FOLDER);
        intent.putExtra(SERVICE + "RINGTONE_TYPE", type);
        // The service gets its intent through buildService and again through onHandleIntent, which
        // is called directly, with no worker thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        // Running the main looper delivers the broadcast and shows the toast before the checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetBecomesTheNotificationSound() throws Exception {
        setSound("track1.ogg", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(1, broadcasts.size());
        assertEquals(SERVICE + "RINGTONE_SET", broadcasts.get(0).getAction());
        Uri sound = broadcasts.get(0).getParcelableExtra(SERVICE + "RINGTONE_URI");
        assertEquals(sound, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(sound.toString(), Settings.System.getString(app.getContentResolver(), Settings.System.NOTIFICATION_SOUND));
        // Only the requested type is set; the ringtone setting stays empty.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertEquals("Morning Theme is now your notification sound", ShadowToast.getTextOfLatestToast());

        Cursor row = app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.TITLE,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
                MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_ALARM}, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("Morning Theme", row.getString(0));
        assertEquals("audio/ogg", row.getString(1));
        // Columns 3 to 5 are IS_NOTIFICATION, IS_RINGTONE and IS_ALARM. Only the notification flag
        // is 1.
        assertEquals(Arrays.asList(1, 0, 0), Arrays.asList(row.getInt(3), row.getInt(4), row.getInt(5)));
        // The DATA column holds the path of the copy.
        File copy = new File(row.getString(2));
        row.close();
        // The shared Notifications folder; this provider adds a number to every file name.
        assertEquals(new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_NOTIFICATIONS), copy.getParentFile());
        assertTrue(copy.getName(), copy.getName().matches("track1.*\\.ogg"));
        // The copy must be byte for byte the asset in the source tree. The path is relative to the
        // working directory the tests run in.
        assertArrayEquals(Files.readAllBytes(new File("src/main/assets/" + FOLDER + "/track1.ogg").toPath()),
                Files.readAllBytes(copy.toPath()));

        // Set once more: the same row and file, no second copy.
        setSound("track1.ogg", RingtoneManager.TYPE_NOTIFICATION);
        // The second broadcast carries the same URI as the first, and the store still holds a
        // single audio row.
        assertEquals(sound, broadcasts.get(1).getParcelableExtra(SERVICE + "RINGTONE_URI"));
        Cursor all = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(1, all.getCount());
        all.close();
    }

    @Test
    public void missingAssetIsAnError() {
        // The asset does not exist, so the service sends ERROR with its message and writes no row
        // and no setting.
        setSound("missing.ogg", RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(1, broadcasts.size());
        assertEquals(SERVICE + "ERROR", broadcasts.get(0).getAction());
        assertEquals("the sound file was not found", broadcasts.get(0).getStringExtra(SERVICE + "ERROR_MESSAGE"));
        Cursor all = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
        assertEquals(0, all.getCount());
        all.close();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        // The toast puts "Sound not set: " before the same message the broadcast carries.
        assertEquals("Sound not set: the sound file was not found", ShadowToast.getTextOfLatestToast());
    }
}
