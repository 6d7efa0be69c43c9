/*
 * Runs the service against the local StatServer and checks what the service does with the answer.
 * The lock is stored as AppLock. The message and its version are stored, and the message is posted
 * as notification 11 only when its version is above dontShowVersion. While locked, a watch gets a
 * blank reply. The query runs on the service's own thread, so startService polls the preferences
 * before the assertions run. Each test starts its own server on the fixed port, and stopServer
 * stops it afterwards so the next test can bind that port.
 */
package com.mideno.gear.ipcamviewer;

import static com.mideno.gear.ipcamviewer.ServiceTest.askNewWatch;
import static com.mideno.gear.ipcamviewer.ServiceTest.notifications;
import static com.mideno.gear.ipcamviewer.ServiceTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import statserver.StatServer;

@RunWith(RobolectricTestRunner.class)
public class StatQueryTest {
    private HttpsServer server;

    @After
    public void stopServer() {
        // server stays null in serverDownStoresNothing, which starts no server.
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the service and waits for its stat query, which runs on a thread of its own. */
    private static UltimateInfoServiceForGear startService() throws InterruptedException {
        UltimateInfoServiceForGear service = Robolectric.setupService(UltimateInfoServiceForGear.class);
        // Polls up to 100 times, 50 ms each, about 5 seconds; if the key never appears the loop
        // just ends and the assertions below fail.
        for (int i = 0; i < 100 && !prefs().contains("AppMessageVersion"); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(300); // the message follows the stored answer
        return service;
    }

    @Test
    public void answerStoredAndMessagePosted() throws Exception {
        // A minimum version of 0 never locks, because the server locks only an appVersion strictly
        // below it.
        server = StatServer.start(0, "Version 5.2 is out", 2);
        startService();
        assertFalse(prefs().getBoolean("AppLock", true));
        assertEquals("Version 5.2 is out", prefs().getString("AppMessage", ""));
        assertEquals(2, prefs().getInt("AppMessageVersion", 0));
        Notification message = shadowOf(notifications()).getNotification(11);
        assertEquals("INFORMATION !", message.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Version 5.2 is out", message.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void lockedVersionGetsBlankReply() throws Exception {
        // The AppLock assertion below holds only if the app reports an appVersion below 52.
        server = StatServer.start(52, "", 0);
        prefs().edit().putString("cam1n", "Door").putString("cam1u", "http://door/img.jpg").commit();
        UltimateInfoServiceForGear service = startService();
        assertTrue(prefs().getBoolean("AppLock", false));
        // While locked, the watch gets a single space, with neither the rate nor any camera.
        assertEquals(" ", askNewWatch(service, "multipcam"));
    }

    @Test
    public void messageNotAboveDontShowVersionNotPosted() throws Exception {
        server = StatServer.start(0, "Version 5.2 is out", 2);
        prefs().edit().putInt("dontShowVersion", 2).commit();
        startService();
        assertEquals(2, prefs().getInt("AppMessageVersion", 0));
        assertNull(shadowOf(notifications()).getNotification(11));
    }

    @Test
    public void serverDownStoresNothing() throws Exception {
        // With no server the query fails and stores nothing, so the test waits one fixed second
        // instead of polling for a key.
        UltimateInfoServiceForGear service = Robolectric.setupService(UltimateInfoServiceForGear.class);
        Thread.sleep(1000);
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(prefs().contains("AppLock"));
    }
}
