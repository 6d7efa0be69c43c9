/*
 * Runs UltimateInfoServiceForGear under Robolectric with the SDK classes from stubs and checks its
 * lifecycle and what it answers a watch. The static helpers, which the other tests share, open the
 * app's MyPrefsFile preferences and the notification manager. They also connect a watch, send it
 * one request word on HELLOACCESSORY_CHANNEL_ID and wait for the reply. A reply is the frame rate
 * followed by nine name and URL pairs, all joined by "|:". replyRules walks the cases that decide
 * whether URLs are sent: the request word, the randomCounter budget, startTime and a screen in
 * front.
 */
package com.mideno.gear.ipcamviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /** Cameras 3 to 9, empty. */
    static final String EMPTY_CAMERAS = "|:".repeat(14);

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }

    static NotificationManager notifications() {
        return RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    }

    /** What a stand-in watch that asks with the given word receives from a service it connected to. */
    static String ask(SAPeerAgent watch, String word) throws InterruptedException {
        // send runs the service's onReceive on this thread; the reply may come from another one,
        // so receive waits up to 5 seconds, and a missing reply gives null, which makes new String
        // throw NullPointerException.
        watch.send(UltimateInfoServiceForGear.HELLOACCESSORY_CHANNEL_ID, word.getBytes());
        return new String(watch.receive(5000));
    }

    static String askNewWatch(UltimateInfoServiceForGear service, String word) throws InterruptedException {
        SAPeerAgent watch = new SAPeerAgent(null);
        watch.requestServiceConnection(service);
        return ask(watch, word);
    }

    @Test
    public void startPostsForegroundAndWarningThenStopLeavesForeground() {
        ServiceController<UltimateInfoServiceForGear> controller =
                Robolectric.buildService(UltimateInfoServiceForGear.class).create();
        UltimateInfoServiceForGear service = controller.get();

        assertNotNull(shadowOf(service).getLastForegroundNotification());
        // Id 10 is the warning that replyRules also expects after a names-only reply.
        assertNotNull(shadowOf(notifications()).getNotification(10));
        assertSame(service, ((UltimateInfoServiceForGear.LocalBinder) service.onBind(new Intent())).getService());

        controller.destroy();
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void watchReceivesCameraListAndDisconnects() throws InterruptedException {
        prefs().edit().putString("cam1n", "Door").putString("cam1u", "http://door/img.jpg")
                .putString("cam2n", "Yard").putString("cam2u", "http://yard/img.jpg").commit();
        UltimateInfoServiceForGear service = Robolectric.setupService(UltimateInfoServiceForGear.class);
        SAPeerAgent watch = new SAPeerAgent(null);
        watch.requestServiceConnection(service);
        // Accepting the watch adds one entry to mConnectionsMap, and closing it removes the entry
        // again.
        assertEquals(1, service.mConnectionsMap.size());

        assertEquals("200|:Door|:http://door/img.jpg|:Yard|:http://yard/img.jpg" + EMPTY_CAMERAS,
                ask(watch, "multipcam"));
        // A multipcam request stores appv "yeni" and starts MainActivity; replyRules shows that
        // another word stores "eski".
        assertEquals("yeni", prefs().getString("appv", ""));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        watch.close();
        assertTrue(service.mConnectionsMap.isEmpty());
    }

    @Test
    public void replyRules() throws InterruptedException {
        prefs().edit().putString("cam1n", "Door").putString("cam1u", "http://door/img.jpg").putInt("fps", 500)
                .putInt("credit", -1).commit();
        UltimateInfoServiceForGear service = Robolectric.setupService(UltimateInfoServiceForGear.class);
        // Any word but multipcam gets the rate and the names, with every URL left empty.
        assertEquals("500|:Door|:|:|:" + EMPTY_CAMERAS, askNewWatch(service, "other"));
        assertEquals("eski", prefs().getString("appv", ""));

        // Budget spent, app last opened two hours ago, no screen in front: names only, and the warning.
        notifications().cancelAll();
        // The notifications are cleared first, so notification 10 below can come only from this
        // request.
        prefs().edit().remove("credit").putInt("randomCounter", 0)
                .putLong("startTime", System.currentTimeMillis() / 1000 - 7200).commit();
        assertEquals("500|:Door|:|:|:" + EMPTY_CAMERAS, askNewWatch(service, "multipcam"));
        assertNotNull(shadowOf(notifications()).getNotification(10));

        // Budget spent, but a screen in front: full reply.
        ActivityController<FrmActivity> screen = Robolectric.buildActivity(FrmActivity.class).setup();
        assertEquals("500|:Door|:http://door/img.jpg|:|:" + EMPTY_CAMERAS, askNewWatch(service, "multipcam"));
        // Pausing clears FrmActivity's flag, so the next case runs with no screen in front again.
        screen.pause();

        // Within the budget: full reply, one request less.
        prefs().edit().putInt("randomCounter", 5).commit();
        assertEquals("500|:Door|:http://door/img.jpg|:|:" + EMPTY_CAMERAS, askNewWatch(service, "multipcam"));
        // 5 becomes 4: each full reply within the budget takes one off randomCounter.
        assertEquals(4, prefs().getInt("randomCounter", 0));
    }
}
