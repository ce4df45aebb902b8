/*
 * Robolectric tests that launch MainActivity against a small local HTTP server standing in for the
 * remote text file, wait until the activity reports the address as loaded, then click the play or
 * bell view and check which address was opened. Every check of an opened address reads the next
 * activity intent the shadow recorded. The server field and the static MainActivity.linkfire are
 * shared with tearDown, which stops the server and clears the link after each test. arquivoUrl
 * must be set on the activity before setup() drives its lifecycle.
 */
package com.callerex.cplay;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Test application used to grant permissions and to reach the notification and package
     * managers.
     */
    private final Application application = RuntimeEnvironment.getApplication();
    private HttpServer server;

    @After
    public void tearDown() {
        // A link left by a push or tap test would otherwise win over the address in the next test.
        MainActivity.linkfire = null;
        if (server != null) server.stop(0);
    }

    // Serves body as the remote text file, on this machine.
    private String serve(String body) throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build the address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // A length of -1 tells HttpServer there is no body. The tests send only ASCII, so the
            // character count equals the byte count.
            exchange.sendResponseHeaders(200, body.isEmpty() ? -1 : body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        // The context "/" matches any path, so the file name only makes the address look like the
        // real one.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/siteurl.txt";
    }

    private MainActivity launch(Intent intent, String arquivoUrl, boolean permitted) {
        if (permitted) shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent);
        // The field is set on the activity that is not yet created, so it is in place before
        // setup() runs create, start and resume.
        controller.get().arquivoUrl = arquivoUrl;
        return controller.setup().get();
    }

    private MainActivity launchLoaded(Intent intent, String arquivoUrl, boolean permitted) throws Exception {
        MainActivity activity = launch(intent, arquivoUrl, permitted);
        // Polls at most 1000 times, 10 ms apart (about ten seconds), idling the main looper so
        // results posted from the fetch get handled. It stops early once urlCarregada turns true.
        for (int i = 0; i < 1000 && !activity.urlCarregada; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(activity.play.isEnabled());
        return activity;
    }

    private static String opened(MainActivity activity) {
        // Each call takes the recorded intent off the queue, so a second call sees only a later
        // start. It returns null when nothing was started.
        Intent started = shadowOf(activity).getNextStartedActivity();
        return started == null ? null : started.getDataString();
    }

    @Test
    public void applicationFromManifestInitializesFirebase() {
        assertTrue(application instanceof MainActivity.MyApplication);
        assertEquals(application.getString(R.string.google_app_id),
                FirebaseApp.getInstance().getOptions().getApplicationId());
    }

    @Test
    public void launchShowsBellAndDisabledPlayAndCreatesChannel() throws Exception {
        // A server that never answers keeps the fetch running.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket is bound but never accepts, so the fetch gets no reply and play stays
            // disabled. The click below must then open nothing.
            MainActivity activity = launch(null, "http://127.0.0.1:" + silent.getLocalPort(), true);
            assertEquals(View.VISIBLE, activity.sino.getVisibility());
            assertNotNull(activity.sino.getDrawable());
            assertNotNull(activity.play.getDrawable());
            assertFalse(activity.play.isEnabled());
            activity.play.performClick();
            assertNull(opened(activity));
            NotificationChannel channel = application.getSystemService(NotificationManager.class)
                    .getNotificationChannel("notificacplay");
            assertEquals("Notifica CPLAY", channel.getName());
            assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        }
    }

    @Test
    public void playOpensAddressReadFromRemoteFile() throws Exception {
        MainActivity activity = launchLoaded(null, serve(" https://site.example/\nlive \n"), true);
        activity.play.performClick();
        assertEquals("https://site.example/live", opened(activity));
    }

    @Test
    public void emptyBodyOrFailedFetchKeepsDefaultUrl() throws Exception {
        String address = serve("");
        MainActivity empty = launchLoaded(null, address, true);
        // The same address is used again with the server stopped, so the second fetch fails. Both
        // cases must open the built-in default.
        server.stop(0);
        MainActivity failed = launchLoaded(null, address, true);
        for (MainActivity each : new MainActivity[] {empty, failed}) {
            each.play.performClick();
            assertEquals("https://stream.example", opened(each));
        }
    }

    @Test
    public void playWithoutPermissionAsksForItAndShowsBell() throws Exception {
        MainActivity activity = launchLoaded(null, serve("https://site.example"), false);
        // The bell is hidden first, so seeing it visible afterwards proves the click showed it
        // again.
        activity.sino.setVisibility(View.INVISIBLE);
        activity.play.performClick();
        assertNull(opened(activity));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(View.VISIBLE, activity.sino.getVisibility());

        // Below API 33 the permission does not exist, so play opens the site.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        try {
            activity.play.performClick();
            assertEquals("https://site.example", opened(activity));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }

    @Test
    public void bellAsksForPermissionOrHidesItselfAndOpensSite() throws Exception {
        MainActivity activity = launchLoaded(null, serve("https://site.example"), false);
        activity.sino.performClick();
        assertNull(opened(activity));
        assertNotNull(shadowOf(activity).getLastRequestedPermission());
        assertEquals(View.VISIBLE, activity.sino.getVisibility());

        // Once the permission is granted, the same bell click hides the bell and opens the site
        // instead of asking again.
        shadowOf(application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        activity.sino.performClick();
        assertEquals(View.INVISIBLE, activity.sino.getVisibility());
        assertEquals("https://site.example", opened(activity));
    }

    @Test
    public void linkFromNotificationWinsOverAddress() throws Exception {
        // The "linkfire" extra plays the part of the intent a tapped notification would deliver.
        Intent tap = new Intent(application, MainActivity.class).putExtra("linkfire", "https://link.example/tap");
        MainActivity activity = launchLoaded(tap, serve("https://site.example"), true);
        activity.play.performClick();
        assertEquals("https://link.example/tap", opened(activity));
    }

    @Test
    public void pushedLinkIsOpenedByPlay() throws Exception {
        MainActivity activity = launchLoaded(null, serve("https://site.example"), true);
        // Resolving the messaging action checks that the manifest registers this service for it.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(application.getPackageName());
        assertEquals(MainActivity.MyFirebaseMessagingService.class.getName(),
                application.getPackageManager().resolveService(event, 0).serviceInfo.name);
        FirebaseMessagingService service = Robolectric.setupService(MainActivity.MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("cplay@fcm").addData("linkfire", "https://link.example/push").build());
        // A message with no "linkfire" entry must not clear the link stored by the first one.
        service.onMessageReceived(new RemoteMessage.Builder("cplay@fcm").addData("title", "no link").build());
        activity.play.performClick();
        assertEquals("https://link.example/push", opened(activity));
    }
}
