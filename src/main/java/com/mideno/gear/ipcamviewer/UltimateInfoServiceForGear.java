/*
 * Runs a Samsung Accessory SDK provider service that keeps itself in the foreground and answers
 * each request from a connected watch with the stored camera list. onCreate loads settings from
 * the "MyPrefsFile" preferences and starts a background stats request whose reply can lock the app
 * or post an info message. It then initializes the accessory framework, and the connection
 * callbacks register each socket in mConnectionsMap, optionally after a signing-key check. Each
 * incoming message goes to HelloAccessoryProviderConnection.onReceive, which rereads preferences,
 * builds a "|:"-separated reply and, on some devices, rations camera URLs with a persisted request
 * counter. The AppLock and message fields are shared by the stats thread, the receive path and the
 * notification code.
 */
package com.mideno.gear.ipcamviewer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.accessory.SA;
import com.samsung.android.sdk.accessory.SAAgent;
import com.samsung.android.sdk.accessory.SAAuthenticationToken;
import com.samsung.android.sdk.accessory.SAPeerAgent;
import com.samsung.android.sdk.accessory.SASocket;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.security.cert.X509Certificate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * This service accesory Samsung watch server service
 */

public class UltimateInfoServiceForGear extends SAAgent {
    /**
     * Handed to every client in onBind; LocalBinder lets in-process callers reach this service
     * instance directly.
     */
    private final IBinder mBinder = new LocalBinder();
    public static final String TAG = "UltmateInfoService";
    /**
     * Channel on which onReceive sends its reply back to the watch.
     */
    public static final int HELLOACCESSORY_CHANNEL_ID = 104;
    /**
     * Result code that onServiceConnectionResponse treats as success; with any other value the
     * socket is never registered.
     */
    public static final int SERVICE_CONNECTION_RESULT_OK = 0;

    /**
     * Number of full replies allowed before rationing starts; also the default when no
     * "randomCounter" is stored.
     */
    public static final int MAX_REQUEST_COUNTER_VALUE = 20;

    /**
     * 1 * 60 * 60 = 3600 seconds, the window measured from the stored "startTime".
     */
    public static final int ONE_HOUR_IN_SECONDS = 1 * 60 * 60;

    /**
     * Mirrored from preferences in onCreate and onReceive and overwritten by the stats reply; when
     * true, onReceive sends a single space instead of the payload.
     */
    private Boolean AppLock = false;
    private String AppMessage = "";
    /**
     * A message notification is posted only when this exceeds dontShowVersion: version 3 against
     * dontShowVersion 2 shows it, but 2 against 2 does not.
     */
    private Integer AppMessageVersion = 0;
    private Integer dontShowVersion = 0;

    /**
     * Working copy of the persisted "randomCounter"; it is reloaded and written back on every
     * rationed request.
     */
    private int currentRemainingRequestCounter = MAX_REQUEST_COUNTER_VALUE;

    /**
     * Created lazily on the first successful connection. Keys are the ids assigned in
     * onServiceConnectionResponse, and entries are dropped in onServiceConnectionLost.
     */
    HashMap<Integer, HelloAccessoryProviderConnection> mConnectionsMap = null;

    /**
     * Chooses in onServiceConnectionRequested between authenticating the peer first and accepting
     * it straight away.
     */
    public Boolean isAuthentication = false;
    public Context mContext = null;
    public Handler serviceHandler;

    public UltimateInfoServiceForGear() {
        // Passing the socket class makes the SDK create HelloAccessoryProviderConnection instances
        // for new connections; the cast in onServiceConnectionResponse relies on this.
        super(TAG, HelloAccessoryProviderConnection.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = getApplicationContext();

        // Everything up to SA initialization runs only on API 26+, where a foreground service
        // needs a notification channel. On older versions the settings fields keep their initial
        // values until the first request.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel chan = new NotificationChannel("sample_channel_01", "Accessory_SDK_Sample", NotificationManager.IMPORTANCE_LOW);
            Notification notification =
                    new Notification.Builder(getBaseContext(), "sample_channel_01")
                            .setContentTitle("UltmateInfoService")
                            .setContentText("").setChannelId("sample_channel_01").build();
            // The channel must exist before startForeground posts notification 1 on it.
            notificationManager.createNotificationChannel(chan);
            startForeground(1, notification);

            // Loaded before queryStat so the stats thread starts from the stored values; the
            // defaults apply on first run.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                    "MyPrefsFile", Context.MODE_PRIVATE);
            AppLock = prefs.getBoolean("AppLock", false);
            AppMessage = prefs.getString("AppMessage", "");
            AppMessageVersion = prefs.getInt("AppMessageVersion", 0);
            dontShowVersion = prefs.getInt("dontShowVersion", 0);

            // Returns at once. The network work runs on its own thread and may update AppLock and
            // the message fields later.
            queryStat();

            String brand = Build.BRAND.toLowerCase();
            // The lowercased Build.BRAND is matched against whole entries only, so "Xiaomi"
            // matches but any other spelling does not.
            List<String> brandList = Arrays.asList("xiaomi,oppo,vivo,letv,honor,huawei".split(","));
            // && binds tighter than ||, so the test passes on API 29+, or on API 24+ for the
            // listed brands. Because this block already requires API 26, the else branch runs only
            // on API 26–28 for other brands.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q ||
                    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N &&
                            brandList.contains(brand)) {
                // The warning opens MainActivity when tapped or shown full screen; FLAG_IMMUTABLE
                // means the intent cannot be filled in by whoever fires it.
                Intent intent = new Intent(mContext, MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                        PendingIntent.FLAG_IMMUTABLE);

                // Built for channel "10" before that channel is registered below; only notify
                // needs the channel to exist.
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(mContext, "10")
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle("Wearable IPCamViewer WARNING !")
                                .setContentText("Please click this notification and open app when you see this. Otherwise service may be unstable.")
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setCategory(NotificationCompat.CATEGORY_STATUS)
                                .setAutoCancel(true)
                                .setSound(null)
                                .setFullScreenIntent(pendingIntent, true);

                // Scans the active notifications so a warning still on screen is not posted again;
                // id 10 is the same one onReceive uses.
                boolean alreadyShown = false;
                for (StatusBarNotification activeNotification : notificationManager.getActiveNotifications()) {
                    if (activeNotification.getId() == 10) {
                        alreadyShown = true;
                    }
                }
                if (!alreadyShown) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        CharSequence name = "IPCamViewerWarning";
                        String description = "IPCamViewer Warning";
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel channel = new NotificationChannel("10", name, importance);
                        channel.setDescription(description);
                        // Register the channel with the system. You can't change the importance
                        // or other notification behaviors after this.
                        notificationManager.createNotificationChannel(channel);
                    }
                    // Posted after the channel is registered; on API 26+ a notification sent to a
                    // missing channel is not displayed.
                    notificationManager.notify(10, builder.build());
                }


            } else {
                // Opens MainActivity directly only when neither activity reports itself visible.
                // NEW_TASK is required to start an activity from a service context, and SINGLE_TOP
                // reuses an instance already on top.
                if (!MainActivity.isActivityVisible() && !FrmActivity.isActivityVisible()) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                }
            }
        }
        // Runs on every API level; if the SDK cannot be used, the service stops itself instead of
        // registering with the accessory framework.
        SA mAccessory = new SA();
        try {
            mAccessory.initialize(this);
        } catch (SsdkUnsupportedException e) {
            // Thrown when the device does not support the accessory SDK.
            stopSelf();
        } catch (Exception e1) {
            e1.printStackTrace();
            /*
             * Your application can not use Samsung Accessory SDK. Your application should work smoothly
             * without using this SDK, or you may want to notify user and close your application gracefully
             * (release resources, stop Service threads, close UI thread, etc.)
             */
            stopSelf();
        }
    }

    /*
     * get the values when a scan result is received
     */
    @Override
    protected void onFindPeerAgentsResponse(SAPeerAgent[] peerAgents, int result) {
        // Only logs; this provider waits for the watch to connect and does not act on search
        // results.
        Log.d(TAG, "onFindPeerAgentResponse : result =" + result);
    }

    @Override
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        // Authenticate the watch first when a bound client asked for it
        if (isAuthentication)
        {
            // Acceptance is deferred to onAuthenticationResponse, so a peer that fails the key
            // check is never accepted.
            authenticatePeerAgent(peerAgent);

        } else {
            acceptServiceConnectionRequest(peerAgent);
        }
    }

    /**
     * Registers each new socket under a fresh id; failure results other than the logged one are
     * ignored.
     */
    @Override
    protected void onServiceConnectionResponse(SAPeerAgent peerAgent, SASocket socket, int result) {

        if (result == SERVICE_CONNECTION_RESULT_OK) {

            if (socket != null) {

                HelloAccessoryProviderConnection uHandler = (HelloAccessoryProviderConnection) socket;

                if (mConnectionsMap == null) {
                    mConnectionsMap = new HashMap<Integer, HelloAccessoryProviderConnection>();
                }

                // The id is the low 8 bits of the current time (0–255), then bumped past ids
                // already taken. If 37 and 38 are in use, a new connection gets 39, so ids can
                // exceed 255 this way.
                uHandler.mConnectionId = (int) (System.currentTimeMillis() & 255);
                while (mConnectionsMap.containsKey(uHandler.mConnectionId)) {
                    uHandler.mConnectionId++;
                }

                // onReceive looks itself up by this id to send its reply, so a socket that was
                // never registered never answers.
                mConnectionsMap.put(uHandler.mConnectionId, uHandler);

            }
        } else if (result == 1029) {
            Log.e(TAG, "onServiceConnectionResponse, CONNECTION_ALREADY_EXIST");
        }
    }

    /**
     * Accepts the peer only when the token's key matches the app's own signing public key byte for
     * byte. Other token types, a null key or a mismatch leave the request unaccepted.
     */
    @Override
    protected void onAuthenticationResponse(SAPeerAgent peerAgent, SAAuthenticationToken authToken, int error) {
        // 1548: certificate based authentication
        if (authToken.getAuthenticationType() == 1548) {

            mContext = getApplicationContext();
            byte[] appCert = getApplicationCertificate(mContext);

            if (authToken.getKey() != null) {
                // The lengths are compared first so the loop can index both arrays with the same
                // i.
                boolean result = (authToken.getKey().length == appCert.length);
                if (result) {
                    for (int i = 0; i < authToken.getKey().length; i++) {
                        // &= folds each byte comparison into result, and the loop stops at the
                        // first differing byte.
                        if (!(result &= (authToken.getKey()[i] == appCert[i])))
                            break;
                    }
                }
                if (result) {
                    acceptServiceConnectionRequest(peerAgent);
                }
            }
        }
    }

    /**
     * Returns the encoded public key of the first signing certificate, not the whole certificate.
     * Returns null when the context, package info or signatures are missing, or when parsing
     * fails.
     */
    private static byte[] getApplicationCertificate(Context context) {
        if (context == null) {
            return null;
        }
        String packageName = context.getPackageName();
        byte[] cert = null;

        if (context != null) {
            try {
                // GET_SIGNATURES fills packageInfo.signatures; only its first entry is used.
                PackageInfo packageInfo = context.getPackageManager()
                        .getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (packageInfo == null)
                    return null;

                Signature[] signatures = packageInfo.signatures;
                if (signatures != null) {
                    CertificateFactory
                            .getInstance("X.509");
                    // Parsed with the javax.security.cert X509Certificate class imported at the
                    // top, whose exception is caught separately below.
                    cert = X509Certificate.getInstance(
                                    new ByteArrayInputStream(
                                            signatures[0].toByteArray()
                                    )
                            ).getPublicKey().getEncoded();
                }

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            } catch (CertificateException e) {
                e.printStackTrace();
            } catch (javax.security.cert.CertificateException e) {
                e.printStackTrace();
            }
        }
        return cert;
    }

    /*
     * When an error occurs, parameters are not set to null.
     * Take care of errorCode and errorMessage
     */

    @Override
    protected void onError(SAPeerAgent peerAgent, String errorMessage, int errorCode) {
        // Defers entirely to SAAgent; no local state such as mConnectionsMap is touched here.
        super.onError(peerAgent, errorMessage, errorCode);
    }

    /**
     * Returned by onBind. getService gives the caller this outer instance, so it can read or set
     * public fields such as isAuthentication.
     */
    public class LocalBinder extends Binder {
        public UltimateInfoServiceForGear getService() { // Return this instance of LocalService so clients can call public methods

            return UltimateInfoServiceForGear.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {

        // The same binder instance is returned for every bind request.
        return mBinder;
    }

    /*
     * Purpose: receive data from peer ep. manager
     */
    public class HelloAccessoryProviderConnection extends SASocket {

        /**
         * Assigned by onServiceConnectionResponse; used to find this socket in mConnectionsMap
         * when sending and to remove it when the connection is lost.
         */
        private int mConnectionId;

        public HelloAccessoryProviderConnection() {
            super(HelloAccessoryProviderConnection.class.getName());
        }

        /**
         * Socket errors are ignored; the connection stays in mConnectionsMap until
         * onServiceConnectionLost.
         */
        @Override
        public void onError(int channelId, String errorMessage, int errorCode) {
        }

        /**
         * Each message from the watch triggers one reply built from the current preferences. The
         * request text only decides the "appv" value and whether MainActivity is opened.
         */
        @Override
        public void onReceive(int channelId, byte[] dataString) {
            // Reread on every request so changes made in the activities since onCreate are picked
            // up.
            SharedPreferences prefs = getApplicationContext().getSharedPreferences(
                    "MyPrefsFile", Context.MODE_PRIVATE);
            AppLock = prefs.getBoolean("AppLock", false);
            AppMessage = prefs.getString("AppMessage", "");
            AppMessageVersion = prefs.getInt("AppMessageVersion", 0);
            dontShowVersion = prefs.getInt("dontShowVersion", 0);
            // Decoded with the platform default charset.
            String request = new String(dataString);
            // Defaults when nothing is stored: credit 10, fps 200, and empty names and URLs.
            Integer credit = prefs.getInt("credit", 10);
            Integer fps = prefs.getInt("fps", 200);
            String cam1n = prefs.getString("cam1n", "");
            String cam2n = prefs.getString("cam2n", "");
            String cam3n = prefs.getString("cam3n", "");
            String cam4n = prefs.getString("cam4n", "");
            String cam5n = prefs.getString("cam5n", "");
            String cam6n = prefs.getString("cam6n", "");
            String cam7n = prefs.getString("cam7n", "");
            String cam8n = prefs.getString("cam8n", "");
            String cam9n = prefs.getString("cam9n", "");
            String cam1u = prefs.getString("cam1u", "");
            String cam2u = prefs.getString("cam2u", "");
            String cam3u = prefs.getString("cam3u", "");
            String cam4u = prefs.getString("cam4u", "");
            String cam5u = prefs.getString("cam5u", "");
            String cam6u = prefs.getString("cam6u", "");
            String cam7u = prefs.getString("cam7u", "");
            String cam8u = prefs.getString("cam8u", "");
            String cam9u = prefs.getString("cam9u", "");


            // A negative credit blanks every URL, so the reply carries names with empty URL
            // fields; a credit of 0 keeps the URLs.
            if (credit < 0) {
                cam1u = "";
                cam2u = "";
                cam5u = "";
                cam6u = "";
                cam7u = "";
                cam8u = "";
                cam9u = "";
                cam3u = "";
                cam4u = "";
            }
            // The non-short-circuit | evaluates all four tests. MainActivity is opened when camera
            // 1 has no name or no URL, or the request is "demo" or "multipcam", unless an activity
            // is already visible.
            if (("".equals(cam1n)) | ("".equals(cam1u)) | (request.equals("demo")) |
                    (request.equals("multipcam"))){
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (!MainActivity.isActivityVisible() && !FrmActivity.isActivityVisible()) {
                    startActivity(intent);
                }
            }
            // Records which kind of request arrived last: "multipcam" stores "yeni", anything else
            // stores "eski".
            if (request.equals("multipcam")) {
                SharedPreferences.Editor editor = getApplicationContext()
                        .getSharedPreferences(
                                "MyPrefsFile", Context.MODE_PRIVATE)
                        .edit();
                editor.putString("appv", "yeni");
                editor.apply();
            } else {
                SharedPreferences.Editor editor = getApplicationContext()
                        .getSharedPreferences(
                                "MyPrefsFile", Context.MODE_PRIVATE)
                        .edit();
                editor.putString("appv", "eski");
                editor.apply();
            }
            String data = new String();

            String brand = android.os.Build.BRAND.toLowerCase();
            List<String> brandList = Arrays.asList("xiaomi,oppo,vivo,letv,honor,huawei".split(","));
            // The same device test as in onCreate, written differently: API 24+ and either API 29+
            // or a listed brand. Only these devices ration URLs through the persisted counter.
            if (((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) &&
                            ((android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) ||
                                    brandList.contains(brand)))) {
                long millis = System.currentTimeMillis();
                long second = millis / 1000;
                currentRemainingRequestCounter = prefs.getInt("randomCounter", MAX_REQUEST_COUNTER_VALUE);
                // Without a stored "startTime", the default makes second - startTime exactly 3600.
                // That fails the < 3600 test below, so an exhausted counter then yields the
                // names-only reply.
                Long startTime = prefs.getLong("startTime", second - ONE_HOUR_IN_SECONDS);

                // While budget remains, or while the user has the app open, the full list is sent
                // and the counter drops (20 becomes 19 and is saved). A visible activity can push
                // the counter below zero.
                if ((currentRemainingRequestCounter > 0) ||
                        MainActivity.isActivityVisible() ||
                        FrmActivity.isActivityVisible()) {
                    --currentRemainingRequestCounter;
                    // Format: fps, then the name and URL of cameras 1 to 9, joined by "|:", 19
                    // fields in all. With every camera empty and fps 200, the reply is "200"
                    // followed by 18 "|:" separators.
                    data = fps.toString() + "|:" + cam1n.toString() + "|:" + cam1u.toString() + "|:" +
                            cam2n.toString() + "|:" + cam2u.toString() + "|:" +
                            cam3n.toString() + "|:" +
                            cam3u.toString() + "|:" +
                            cam4n.toString() + "|:" +
                            cam4u.toString() + "|:" +
                            cam5n.toString() + "|:" +
                            cam5u.toString() + "|:" +
                            cam6n.toString() + "|:" +
                            cam6u.toString() + "|:" +
                            cam7n.toString() + "|:" +
                            cam7u.toString() + "|:" +
                            cam8n.toString() + "|:" +
                            cam8u.toString() + "|:" +
                            cam9n.toString() + "|:" +
                            cam9u.toString();
                } else {
                    // The budget is spent: within an hour of startTime the full list is still
                    // sent.
                    if ((second - startTime) < ONE_HOUR_IN_SECONDS) {
                        data = fps.toString() + "|:" + cam1n.toString() + "|:" + cam1u.toString() + "|:" +
                                cam2n.toString() + "|:" + cam2u.toString() + "|:" +
                                cam3n.toString() + "|:" +
                                cam3u.toString() + "|:" +
                                cam4n.toString() + "|:" +
                                cam4u.toString() + "|:" +
                                cam5n.toString() + "|:" +
                                cam5u.toString() + "|:" +
                                cam6n.toString() + "|:" +
                                cam6u.toString() + "|:" +
                                cam7n.toString() + "|:" +
                                cam7u.toString() + "|:" +
                                cam8n.toString() + "|:" +
                                cam8u.toString() + "|:" +
                                cam9n.toString() + "|:" +
                                cam9u.toString();
                        // The counter is set to 2, so this reply raises no warning. The next
                        // request with the app closed decrements it to 1 and does raise one.
                        currentRemainingRequestCounter = 2;
                    } else {
                        // Camera names only, without URLs
                        data = fps.toString() + "|:" + cam1n.toString() + "|:" + "" + "|:" +
                                cam2n.toString() + "|:" + "" + "|:" +
                                cam3n.toString() + "|:" +
                                "" + "|:" +
                                cam4n.toString() + "|:" +
                                "" + "|:" +
                                cam5n.toString() + "|:" +
                                "" + "|:" +
                                cam6n.toString() + "|:" +
                                "" + "|:" +
                                cam7n.toString() + "|:" +
                                "" + "|:" +
                                cam8n.toString() + "|:" +
                                "" + "|:" +
                                cam9n.toString() + "|:" +
                                "";
                        // Zero keeps later requests in this rationed path and triggers the warning
                        // below whenever no activity is visible. The URL fields stay as empty
                        // strings, so the field count is still 19.
                        currentRemainingRequestCounter = 0;
                    }
                }

                // Warns once fewer than two full replies remain and no activity is visible: for
                // example, 1 after a decrement or 0 after the names-only reply.
                if ((currentRemainingRequestCounter < 2) &&
                        !MainActivity.isActivityVisible() &&
                        !FrmActivity.isActivityVisible()) {
                    Intent intent = new Intent(mContext, MainActivity.class);
                    PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent,
                            PendingIntent.FLAG_IMMUTABLE);

                    NotificationCompat.Builder builder =
                            new NotificationCompat.Builder(mContext, "10")
                                    .setSmallIcon(R.drawable.ic_launcher)
                                    .setContentTitle("Wearable IPCamViewer WARNING !")
                                    .setContentText("Please click this notification and open app when you see this. Otherwise service may be unstable.")
                                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                                    .setCategory(NotificationCompat.CATEGORY_STATUS)
                                    .setColorized(true)
                                    .setColor(Color.WHITE)
                                    .setAutoCancel(true)
                                    .setFullScreenIntent(pendingIntent, true);

                    // Uses the same id 10 as onCreate, so a warning still shown from either place
                    // is not duplicated.
                    NotificationManager notificationManager2 = UltimateInfoServiceForGear.this.getSystemService(NotificationManager.class);
                    boolean alreadyShown = false;
                    for (StatusBarNotification activeNotification : notificationManager2.getActiveNotifications()) {
                        if (activeNotification.getId() == 10) {
                            alreadyShown = true;
                        }
                    }
                    if (!alreadyShown) {
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            CharSequence name = "IPCamViewerWarning";
                            String description = "IPCamViewer Warning";
                            int importance = NotificationManager.IMPORTANCE_HIGH;
                            NotificationChannel channel = new NotificationChannel("10", name, importance);
                            channel.setDescription(description);
                            // Register the channel with the system. You can't change the importance
                            // or other notification behaviors after this.


                            notificationManager2.createNotificationChannel(channel);
                        }
                        notificationManager2.notify(10, builder.build());
                    }
                }
                // Persists the new counter so the rationing survives service restarts; apply
                // writes it asynchronously.
                SharedPreferences.Editor editor = getApplicationContext()
                        .getSharedPreferences(
                                "MyPrefsFile", Context.MODE_PRIVATE)
                        .edit();
                editor.putInt("randomCounter", currentRemainingRequestCounter);
                editor.apply();
                // On API 24–28, which reach this branch only for listed brands, MainActivity is
                // also started directly when no activity is visible.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                    if (!MainActivity.isActivityVisible() && !FrmActivity.isActivityVisible()) {

                        startActivity(intent);
                    }
                }
            } else {
                // All other devices always get the full payload with no counter, and MainActivity
                // is opened whenever neither activity is visible.
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                if (!MainActivity.isActivityVisible() && !FrmActivity.isActivityVisible()) {
                    startActivity(intent);
                }
                data = fps.toString() + "|:" + cam1n.toString() + "|:" + cam1u.toString() + "|:" +
                        cam2n.toString() + "|:" + cam2u.toString() + "|:" +
                        cam3n.toString() + "|:" +
                        cam3u.toString() + "|:" +
                        cam4n.toString() + "|:" +
                        cam4u.toString() + "|:" +
                        cam5n.toString() + "|:" +
                        cam5u.toString() + "|:" +
                        cam6n.toString() + "|:" +
                        cam6u.toString() + "|:" +
                        cam7n.toString() + "|:" +
                        cam7u.toString() + "|:" +
                        cam8n.toString() + "|:" +
                        cam8u.toString() + "|:" +
                        cam9n.toString() + "|:" +
                        cam9u.toString();
            }


            Log.d(TAG, request + " " + data);
            // Finds this socket by its own id; if it was never registered or has been removed, the
            // reply is dropped.
            final HelloAccessoryProviderConnection uHandler = mConnectionsMap.get(mConnectionId);

            if (uHandler == null) {
                return;
            }
            final String message = data;
            // Sending happens off the callback thread. AppLock is read when that thread runs, not
            // when the payload was built.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        if (AppLock == false) {
                            uHandler.send(HELLOACCESSORY_CHANNEL_ID, message.getBytes());
                        } else {
                            // A locked app replies with a single space instead of the camera list.
                            uHandler.send(HELLOACCESSORY_CHANNEL_ID, " ".getBytes());
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        /**
         * Unregisters by id, so a later connection may be given the same id.
         */
        @Override
        protected void onServiceConnectionLost(int reason) {
            if (mConnectionsMap != null) {
                mConnectionsMap.remove(mConnectionId);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Matches startForeground in onCreate, which also ran only on API 26+; true also
            // removes the foreground notification.
            stopForeground(true);
        }
        super.onDestroy();
    }

    /**
     * Builds a TLS context that trusts only the certificate read from the bundled asset, for use
     * by queryStat. Returns null if reading or parsing fails.
     */
    private static SSLContext buildSslContext(Context context) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            InputStream caInput = context.getResources().getAssets().open("alexaDebugHttpsServerCert.crt");
            Certificate ca;
            try {
                // caInput is reassigned to the buffered wrapper, which the finally block closes
                // whether or not parsing succeeds.
                caInput = new BufferedInputStream(caInput);
                ca = cf.generateCertificate(caInput);
            }
            finally {
                caInput.close();
            }

// Create a KeyStore containing our trusted CAs
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null, null) creates an empty keystore before the single "ca" entry is added.
            keyStore.load(null, null);
            keyStore.setCertificateEntry("ca", ca);

// Create a TrustManager that trusts the CAs in our KeyStore
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(keyStore);

            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers mean no client certificate is offered; a null random uses the
            // default source.
            sslContext.init(null, tmf.getTrustManagers(), null);
            return sslContext;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs the stats request on a new thread so onCreate is not blocked on network I/O. Results
     * reach the service only through the shared fields and preferences.
     */
    private void queryStat() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                HttpsURLConnection urlConnection = null;
                InputStream ips = null;
                String packageName = getApplicationContext().getPackageName();
                // Stays 0 if the package lookup fails; the request is still sent.
                int versionCode = 0;
                try {
                    versionCode = getApplicationContext()
                            .getPackageManager()
                            .getPackageInfo(
                                    getPackageName(), 0
                            )
                            .versionCode;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Accepts exactly one host name, the one in the request URL; any other name fails
                // the connection's host check.
                HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {

                        if (hostname.equals("api.example")) {
                            return true;
                        } else {
                            return false;
                        }
                    }
                };

                try {
                    // If buildSslContext returned null, getSocketFactory throws, and the Throwable
                    // catch ends the thread before any request is sent.
                    SSLContext sslContext = buildSslContext(getApplicationContext());
                    urlConnection = (HttpsURLConnection) new URL("https://api.example:8443/queryStat").openConnection();
                    urlConnection.setSSLSocketFactory(sslContext.getSocketFactory());
                    urlConnection.setHostnameVerifier(hostnameVerifier);


                    urlConnection.setRequestMethod("POST");
                    urlConnection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                    urlConnection.setUseCaches(false);
                    urlConnection.setDoInput(true);
                    urlConnection.setDoOutput(true);
                    JSONObject parameters = new JSONObject();
                    // The body is a JSON object with "appVersion" set to the version code and
                    // "packageName" set to the package name.
                    parameters.put("appVersion", versionCode);
                    parameters.put("packageName", packageName);

                    byte[] outputInBytes = parameters.toString().getBytes();
                    OutputStream os = urlConnection.getOutputStream();
                    os.write(outputInBytes);
                    os.flush();
                    os.close();
                    // A non-null error stream is read only to drain it and is then discarded.
                    // Otherwise the normal response body is read and processed.
                    if (urlConnection.getErrorStream() != null) {
                        ips = urlConnection.getErrorStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(ips));
                        StringBuffer buffer = new StringBuffer();
                        String line = "";

                        // Lines are rejoined with "\r" so the text passed to the JSON parser keeps
                        // line breaks as whitespace.
                        String lineSeparator = "\r";
                        while ((line = reader.readLine()) != null) {
                            buffer.append(line);
                            buffer.append(lineSeparator);
                        }
                        reader.close();
                        ips.close();
                    } else {
                        ips = urlConnection.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(ips));
                        StringBuffer buffer = new StringBuffer();
                        String line = "";
                        String lineSeparator = "\r";
                        while ((line = reader.readLine()) != null) {
                            buffer.append(line);
                            buffer.append(lineSeparator);
                        }
                        reader.close();
                        ips.close();
                        // isJson also accepts an array, but the JSONObject constructor on the next
                        // line throws for one, and the outer catch ends the thread.
                        if (isJson(buffer.toString())) {
                            Log.d(TAG, buffer.toString());
                            JSONObject jsonObject = new JSONObject(buffer.toString());

                            SharedPreferences.Editor editor = getApplicationContext()
                                    .getSharedPreferences(
                                            "MyPrefsFile", Context.MODE_PRIVATE)
                                    .edit();
                            // Only keys present in the reply are changed, in both the fields and
                            // preferences. A reply containing only "lock" sets AppLock and leaves
                            // the message fields as loaded.
                            if (jsonObject.has("lock")) {
                                AppLock = jsonObject.getBoolean("lock");
                                editor.putBoolean("AppLock", AppLock);
                            }
                            if (jsonObject.has("message")) {
                                AppMessage = jsonObject.getString("message");
                                editor.putString("AppMessage", AppMessage);
                            }
                            if (jsonObject.has("messageVersion")) {
                                AppMessageVersion = jsonObject.getInt("messageVersion");
                                editor.putInt("AppMessageVersion", AppMessageVersion);
                            }
                            // All present keys are written together in one asynchronous commit.
                            editor.apply();

                            // Runs on this background thread and reads the fields that were just
                            // set.
                            checkLockAndMessage();
                        }
                    }
                } catch (Throwable e) {
                    // Any failure, including a JSON value of the wrong type, is only logged.
                    e.printStackTrace();
                } finally {
                    // Each cleanup has its own catch, so a null stream or connection left by an
                    // early failure does not stop the other cleanup.
                    try {
                        ips.close();
                    } catch (Throwable t) {
                    }
                    try {
                        urlConnection.disconnect();
                    } catch (Throwable t) {
                    }
                }
            }
        });
        t.start();
    }

    /**
     * Posts notification 11 with AppMessage when the message is non-empty and newer than
     * dontShowVersion; does nothing below API 26.
     */
    public void checkLockAndMessage() {
        if ((AppMessage.length() > 0) && (AppMessageVersion > dontShowVersion)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationChannel chan = new NotificationChannel("sample_channel_02", "sample_channel_02", NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(chan);
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        getApplicationContext(),
                        0,
                        intent,
                        PendingIntent.FLAG_IMMUTABLE);

                // Built for channel "11", which is registered below before notify is called.
                NotificationCompat.Builder builder =
                        new NotificationCompat.Builder(getApplicationContext(), "11")
                                .setSmallIcon(R.drawable.ic_launcher)
                                .setContentTitle("INFORMATION !")
                                .setContentText(AppMessage)
                                .setPriority(NotificationCompat.PRIORITY_MAX)
                                .setCategory(NotificationCompat.CATEGORY_STATUS)
                                .setColorized(true)
                                .setColor(Color.WHITE)
                                .setAutoCancel(true)
                                .setSound(null)
                                .setFullScreenIntent(pendingIntent, true);

                NotificationManager notificationManager2 = getSystemService(NotificationManager.class);
                boolean alreadyShown = false;
                // Checks id 11 so an unread info message is not posted twice.
                for (StatusBarNotification activeNotification : notificationManager2.getActiveNotifications()) {
                    if (activeNotification.getId() == 11) {
                        alreadyShown = true;
                    }
                }
                if (!alreadyShown) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                        CharSequence name = "Info";
                        String description = "Info";
                        int importance = NotificationManager.IMPORTANCE_HIGH;
                        NotificationChannel channel = new NotificationChannel("11", name, importance);
                        channel.setDescription(description);
                        // Register the channel with the system. You can't change the importance
                        // or other notification behaviors after this.


                        notificationManager2.createNotificationChannel(channel);
                    }
                    notificationManager2.notify(11, builder.build());
                }
            }
        }
    }

    /**
     * Returns true when the text parses as either a JSON object or a JSON array: "{}" and "[]"
     * both pass, while plain words fail both.
     */
    public boolean isJson(String json) {
        try {
            new JSONObject(json);
        } catch (JSONException ex) {
            // a JSONArray is valid as well
            try {
                // Tried only after the object parse has failed.
                new JSONArray(json);
            } catch (JSONException ex1) {
                return false;
            }
        }
        return true;
    }
}
