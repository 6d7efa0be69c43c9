/*
 * Checks that, with isAuthentication on, the service connects only a watch whose token carries the
 * public key of the certificate the app is signed with. The test reads the certificate asset and
 * installs it as the package's signature in Robolectric's package manager. It then takes the
 * expected key from that same certificate. A token whose key differs in one bit leaves
 * mConnectionsMap null. The right key connects and receives the camera list.
 */
package com.mideno.gear.ipcamviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.Signature;

import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {
    @Test
    public void onlyWatchWithAppCertificateKeyConnects() throws Exception {
        // The app is signed with the certificate that ships as the asset.
        Application app = RuntimeEnvironment.getApplication();
        byte[] certificate;
        try (InputStream in = app.getAssets().open("alexaDebugHttpsServerCert.crt")) {
            certificate = in.readAllBytes();
        }
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[] {new Signature(certificate)};
        byte[] key = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate)).getPublicKey().getEncoded();

        ServiceTest.prefs().edit().putString("cam1n", "Door").putString("cam1u", "http://door/img.jpg").commit();
        // isAuthentication is switched on through the binder right after setup, before any watch
        // asks to connect.
        UltimateInfoServiceForGear service = Robolectric.setupService(UltimateInfoServiceForGear.class);
        ((UltimateInfoServiceForGear.LocalBinder) service.onBind(new Intent())).getService().isAuthentication = true;

        byte[] otherKey = key.clone();
        // Flipping the lowest bit of the last byte gives a key of the same length that differs in
        // exactly one bit.
        otherKey[otherKey.length - 1] ^= 1;
        // Both tokens use type 1548, so only the key decides whether the connection is accepted.
        new SAPeerAgent(new SAAuthenticationToken(1548, otherKey)).requestServiceConnection(service);
        // A rejected watch leaves the map null, as it is before any connection.
        assertNull(service.mConnectionsMap);

        SAPeerAgent watch = new SAPeerAgent(new SAAuthenticationToken(1548, key));
        watch.requestServiceConnection(service);
        // 200 is the default frame rate, because fps was never stored.
        assertEquals("200|:Door|:http://door/img.jpg|:|:" + ServiceTest.EMPTY_CAMERAS, ServiceTest.ask(watch, "multipcam"));
    }
}
