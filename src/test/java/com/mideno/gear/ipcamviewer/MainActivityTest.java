/*
 * Drives MainActivity under Robolectric and follows its stored settings into the service. Typed
 * cameras and a typed frame rate reach a watch. An empty fps field keeps the stored rate. Opening
 * the screen renews startTime, so a spent budget still gets full replies. The stored app message
 * shows in a dialog until its "Don't show again" button is pressed. The test uses ServiceTest's
 * helpers for preferences and watch requests.
 */
package com.mideno.gear.ipcamviewer;

import static com.mideno.gear.ipcamviewer.ServiceTest.EMPTY_CAMERAS;
import static com.mideno.gear.ipcamviewer.ServiceTest.askNewWatch;
import static com.mideno.gear.ipcamviewer.ServiceTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * This only sets the field's text; nothing reaches the preferences until the save button is
     * clicked.
     */
    private static void type(MainActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void savedCamerasReachTheWatch() throws InterruptedException {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = screen.get();
        type(activity, R.id.cam1n, "Door");
        type(activity, R.id.cam1u, "http://door/img.jpg");
        type(activity, R.id.cam2n, "Yard");
        type(activity, R.id.cam2u, "http://yard/img.jpg");
        type(activity, R.id.fps, "300");
        activity.findViewById(R.id.save).performClick();
        screen.pause();

        UltimateInfoServiceForGear service = Robolectric.setupService(UltimateInfoServiceForGear.class);
        // 300 is the typed rate, followed by the two typed cameras and then seven empty ones.
        assertEquals("300|:Door|:http://door/img.jpg|:Yard|:http://yard/img.jpg" + EMPTY_CAMERAS,
                askNewWatch(service, "multipcam"));
    }

    @Test
    public void emptyFrameRateKeepsStoredOne() {
        // commit writes at once, so onCreate loads 500 into the field before the test empties it.
        prefs().edit().putInt("fps", 500).commit();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        type(screen.get(), R.id.fps, "");
        screen.get().findViewById(R.id.save).performClick();
        screen.pause();
        assertEquals(500, prefs().getInt("fps", 0));
    }

    @Test
    public void openingScreenRenewsFullReplies() throws InterruptedException {
        // A startTime two hours old with randomCounter 0 would give names only (see
        // ServiceTest.replyRules); the activity's onResume then overwrites startTime with the
        // present time.
        prefs().edit().putString("cam1n", "Door").putString("cam1u", "http://door/img.jpg")
                .putInt("randomCounter", 0).putLong("startTime", System.currentTimeMillis() / 1000 - 7200).commit();
        UltimateInfoServiceForGear service = Robolectric.setupService(UltimateInfoServiceForGear.class);
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        // The URL in the reply shows that the renewed startTime took effect.
        assertEquals("200|:Door|:http://door/img.jpg|:|:" + EMPTY_CAMERAS, askNewWatch(service, "multipcam"));
    }

    @Test
    public void pendingMessageShownUntilPutAway() {
        // Message version 3 is above dontShowVersion 2, so the message is due on the first resume.
        prefs().edit().putString("AppMessage", "Version 5.2 is out").putInt("AppMessageVersion", 3)
                .putInt("dontShowVersion", 2).commit();
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Version 5.2 is out", shadowOf(dialog).getMessage());

        // The dialog passes the button click on through the main looper, so the looper must be
        // idled before dontShowVersion is stored.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, prefs().getInt("dontShowVersion", 0));
        // The second resume runs the check again; with dontShowVersion now 3 no new dialog opens,
        // so only the first one was ever shown.
        screen.pause().resume().pause();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
