/*
 * Drives the context-menu entries that make a track the ringtone, notification or alarm sound,
 * against an activity launched with the content server running. Each test sets the write-settings
 * app op through the AppOpsManager shadow, grants or withholds WRITE_EXTERNAL_STORAGE, selects an
 * entry found by TrackInfoTest.item by row and group, and pumps the host. It then checks the
 * default URI and its MediaStore row, a dialog or permission request, a toast, or whether
 * SetRingtoneService appears in host.services. External storage is marked mounted for every test,
 * since the copied sound files are looked for under it.
 */
package com.dorsalia.app.zrikaphone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    private AppHost host;
    private Audio222052 activity;

    @Before
    public void setUp() throws Exception {
        // A new host per test; tearDown shuts it down after each test, failing or not, so no
        // server or host state carries into the next one.
        host = new AppHost().withServer();
        activity = TrackInfoTest.launch(host);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void tearDown() {
        host.shutdown();
    }

    /** What the system's "modify system settings" screen switches. */
    private void allowWriteSettings(boolean allowed) {
        // The mode is keyed by op, uid and package, so it is set for this process's uid and the
        // app's own package; MODE_ERRORED is how the refusal is expressed.
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void eachTypeBecomesTheSystemDefaultForThatType() throws Exception {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Row 0 under group 1 must become the ringtone, a copy in the public ringtones folder with
        // IS_RINGTONE 1 and the bytes of intro.wav; row 1 under group 2 the notification, from
        // remote.wav; row 0 under group 3 the alarm.
        assertSets(0, 1, RingtoneManager.TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.Media.IS_RINGTONE, "src/main/assets/intro.wav");
        assertSets(1, 2, RingtoneManager.TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS,
                MediaStore.Audio.Media.IS_NOTIFICATION, "stubs/server/files/remote.wav");
        assertSets(0, 3, RingtoneManager.TYPE_ALARM, Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.Media.IS_ALARM, "src/main/assets/intro.wav");
    }

    /**
     * Selects the entry and pumps until the default of the type has a URI, then reads that URI's
     * file path and type flag: the flag must be 1, the file must lie directly in the public folder
     * for the type, and its bytes must equal the source, a path relative to the working directory.
     */
    private void assertSets(int row, int group, int type, String directory, String flag, String source) throws Exception {
        activity.onContextItemSelected(TrackInfoTest.item(activity, row, group));
        host.pumpUntil(() -> RingtoneManager.getActualDefaultRingtoneUri(host.app, type) != null);
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
        try (Cursor entry = host.app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            assertTrue(entry.moveToFirst());
            assertEquals(1, entry.getInt(1));
            File copy = new File(entry.getString(0));
            assertEquals(new File(Environment.getExternalStorageDirectory(), directory), copy.getParentFile());
            assertArrayEquals(Files.readAllBytes(new File(source).toPath()), Files.readAllBytes(copy.toPath()));
        }
    }

    @Test
    public void declinedPermissionSetsNothing() {
        // The settings screen left without allowing
        allowWriteSettings(false);
        activity.onContextItemSelected(TrackInfoTest.item(activity, 0, 1));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.pump();
        // Cancelling the settings screen with the op still errored must end the flow, so no
        // storage permission is requested afterwards.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // Storage access refused
        allowWriteSettings(true);
        activity.onContextItemSelected(TrackInfoTest.item(activity, 0, 3));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        host.pump();
        assertFalse(host.services.containsKey(SetRingtoneService.class));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void liveStreamAndPhonelessRingtoneAreRefused() {
        allowWriteSettings(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onContextItemSelected(TrackInfoTest.item(activity, 2, 2));
        assertEquals("Unable to set a live stream as the notification sound", ShadowToast.getTextOfLatestToast());

        // The menu was opened before the device reported no phone
        android.view.MenuItem ringtone = TrackInfoTest.item(activity, 0, 1);
        // The phone type changes after the menu was built, so the ringtone entry is still offered
        // and only the check made on selection can refuse it.
        shadowOf(activity.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        activity.onContextItemSelected(ringtone);
        assertEquals("Unable to set a ringtone on a device without a phone", ShadowToast.getTextOfLatestToast());
        host.pump();
        assertFalse(host.services.containsKey(SetRingtoneService.class));
    }
}
