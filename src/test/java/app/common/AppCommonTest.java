/*
 * Each test checks one helper through its static or singleton entry point under Robolectric. The
 * preference tests use keys with a common_test_ prefix, so they don't touch other entries in the
 * shared store.
 */
package app.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.lanlatro.aipeilian.MainActivity;
import com.lanlatro.aipeilian.app.ActivityHolder;
import com.lanlatro.aipeilian.bean.BackupTokenBean;
import com.lanlatro.aipeilian.bean.TrackBean;
import com.lanlatro.aipeilian.util.Digest;

import java.io.IOException;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app.common rules the jobs rest on: stored objects and lists, permission check, note pairing, paths, errors, current activity. */
@RunWith(RobolectricTestRunner.class)
public class AppCommonTest {

    @Test
    public void prefsKeepSerializableObjectsAndIntegerLists() {
        AppPrefs prefs = AppPrefs.getInstance();
        BackupTokenBean token = new BackupTokenBean();
        token.setPlatForm(1);
        token.setExpiration(1_900_000_000L);
        token.setQiniuToken("ak:sign:policy");
        prefs.putObject("common_test_token", token);
        BackupTokenBean read = (BackupTokenBean) prefs.getObject("common_test_token");
        assertEquals(1, read.getPlatForm());
        assertEquals(1_900_000_000L, read.getExpiration());
        assertEquals("ak:sign:policy", read.getQiniuToken());

        // After a non-Serializable object is stored, getObject gives null for that key, just as it
        // does for a key that was never written.
        prefs.putObject("common_test_token", new Object());
        assertNull(prefs.getObject("common_test_token"));
        assertNull(prefs.getObject("common_test_missing"));

        // The list is parsed from a JSON array string, and a missing key yields an empty list
        // rather than null.
        prefs.putString("common_test_list", "[1,2,3]");
        assertEquals(List.of(1, 2, 3), prefs.getIntegerList("common_test_list"));
        assertTrue(prefs.getIntegerList("common_test_missing").isEmpty());
    }

    @Test
    public void permissionCheckFollowsTheGrant() {
        Application app = RuntimeEnvironment.getApplication();
        // With ACCESS_NETWORK_STATE denied, isNetworkAvailable is false as well, so the network
        // check depends on that permission being granted.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        assertFalse(PermissionUtils.checkPermission(app, Manifest.permission.ACCESS_NETWORK_STATE));
        assertFalse(NetworkUtils.isNetworkAvailable(app));

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE);
        assertTrue(PermissionUtils.checkPermission(app, Manifest.permission.ACCESS_NETWORK_STATE));
        assertTrue(NetworkUtils.isNetworkAvailable(app));
    }

    @Test
    public void noteReleasePairsWithItsPress() {
        // 0x90 is a MIDI note-on, here pitch 61 at velocity 100 and index 12; the TrackBean keeps
        // that pitch and index.
        TrackBean press = NoteTracker.parseMidiEvent(new byte[]{(byte) 0x90, 61, 100}, 12);
        assertEquals(61, press.pitch);
        assertEquals(12, press.indice);
        // A note-off (0x80) for the same pitch returns the same object as the open press, now with
        // its duration set.
        assertSame(press, NoteTracker.parseMidiEvent(new byte[]{(byte) 0x80, 61, 0}, 14));
        assertTrue(press.duration >= 0);

        TrackBean again = NoteTracker.parseMidiEvent(new byte[]{(byte) 0x90, 61, 90}, 20);
        assertNotSame(press, again);
        // A note-on with velocity 0 also counts as a release, so it closes the second press
        // instead of opening a third.
        assertSame(again, NoteTracker.parseMidiEvent(new byte[]{(byte) 0x90, 61, 0}, 22));

        // A control change (0xB0) gives null, and so does a message of only two bytes.
        assertNull(NoteTracker.parseMidiEvent(new byte[]{(byte) 0xB0, 61, 0}, 0));
        assertNull(NoteTracker.parseMidiEvent(new byte[]{(byte) 0x90, 61}, 0));
    }

    @Test
    public void uploadKeysAndDigests() {
        // The lowercase hex MD5 of "abc".
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Digest.hash("abc"));
        // The record path ends in 32 hex digits, the length of an MD5 name. The audio path nests
        // both given parts and ends in a 36-character UUID followed by .aac.
        assertTrue(RecordPaths.buildRecordPath().matches("result/piano/record/[0-9a-f]{32}"));
        assertTrue(RecordPaths.buildAudioPath("202401021530", "42").matches("shipu/202401021530/42/[0-9a-f-]{36}\\.aac"));
    }

    @Test
    public void rootCauseMessageNamesTheDeepestCause() {
        RuntimeException outer = new RuntimeException("upload", new IllegalStateException("token", new IOException("disk full")));
        // The result is the deepest cause's simple class name, a colon and its message.
        assertEquals("IOException: disk full", ThrowableUtils.getRootCauseMessage(outer));
        RuntimeException a = new RuntimeException("a");
        RuntimeException b = new RuntimeException("b", a);
        // a and b are now each other's cause; the assertion requires the walk to stop at b instead
        // of looping forever.
        a.initCause(b);
        assertEquals("RuntimeException: b", ThrowableUtils.getRootCauseMessage(a));
    }

    @Test
    public void currentActivityIsTrackedFromTheApplication() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // setup takes the activity through resume, and the application's registered callbacks make
        // it the current one.
        assertSame(controller.get(), ActivityHolder.getInstance().getCurrentActivity());
        controller.pause().stop().destroy();
        // Destroy clears the holder because this activity was still the current one.
        assertNull(ActivityHolder.getInstance().getCurrentActivity());
    }
}
