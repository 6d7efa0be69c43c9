/*
 * Sets things up in the order the real parts run. The activity's setup stamps startTime, then the
 * service starts and a watch connects and sends a single word. The reply is printed as soon as it
 * arrives; if nothing comes within 5 seconds, new String throws on the null. A two-second sleep
 * then lets the service's own thread post its notifications before they are listed.
 */
package com.mideno.gear.ipcamviewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;

import com.samsung.android.sdk.accessory.SAPeerAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/*
 * The start, not a test: does the host's part under Robolectric. The launcher opens MainActivity, the accessory
 * framework creates the service as the watch app connects, a stand-in watch connects and sends the request word
 * (-Drequest=..., multipcam if not given); prints what the watch receives and the notifications the service posted.
 * Run with the README's command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void run() throws Exception {
        // Setting up MainActivity first stores startTime as the present time, so the service
        // counts the app as just opened.
        Robolectric.buildActivity(MainActivity.class).setup();
        UltimateInfoServiceForGear service = Robolectric.setupService(UltimateInfoServiceForGear.class);
        SAPeerAgent watch = new SAPeerAgent(null);
        watch.requestServiceConnection(service);
        watch.send(UltimateInfoServiceForGear.HELLOACCESSORY_CHANNEL_ID,
                System.getProperty("request", "multipcam").getBytes());
        System.out.println("watch received: " + new String(watch.receive(5000)));

        Thread.sleep(2000); // the stat server's answer comes on the service's own thread
        // Lists every notification still posted; a missing title or text prints as null.
        for (Notification notification : shadowOf(service.getSystemService(NotificationManager.class))
                .getAllNotifications()) {
            System.out.println("notification: " + notification.extras.getCharSequence(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getCharSequence(Notification.EXTRA_TEXT));
        }
    }
}
