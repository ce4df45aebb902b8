/*
 * Opens a web address in a Chrome Custom Tab from two image buttons, once a background fetch of a
 * remote text file has finished. The address is the static linkfire when it is set, either by a
 * launch intent extra or by a push message's data. Otherwise it is url, which the fetch overwrites
 * with the file's trimmed text. The nested Application subclass initializes Firebase, and the
 * nested messaging service writes linkfire, so a later tap opens the pushed link. On API 33 and
 * above, a tap without notification permission requests it instead of opening.
 */
package com.callerex.cplay;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.core.app.ActivityCompat;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends AppCompatActivity {

    ImageView sino;
    ImageView play;

    /**
     * Static so the messaging service, which holds no reference to this activity, can set it; once
     * set it overrides url on every later open in the same process.
     */
    static String linkfire;
    /**
     * Fallback address, replaced on the background thread only when the remote file has non-empty
     * content.
     */
    String url= "https://stream.example";
    String arquivoUrl = "https://config.example/app/siteurl.txt";
    int REQUEST_CODE = 0;
    /**
     * Set only on the UI thread; abrirSite ignores taps until it is true.
     */
    boolean urlCarregada = false;

    public static void openCustomTabs(Activity activity, CustomTabsIntent customTabsIntent, Uri uri) {
        customTabsIntent.launchUrl(activity, uri);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        sino = findViewById(R.id.sino);
        play = findViewById(R.id.play);
        // Stays disabled until buscarUrlOnline reports back, whether the fetch succeeded or
        // failed.
        play.setEnabled(false);
        buscarUrlOnline();

        if (getIntent().hasExtra("linkfire")) {
            linkfire = getIntent().getStringExtra("linkfire");
        }

        // Notification channels exist only from API 26, so older versions skip channel creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = "Notifica CPLAY";
            String id = "notificacplay";
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel(id, name, importance);
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        play.setOnClickListener(v -> abrirSite());
        sino.setOnClickListener(v -> {
            // The bell is hidden only when permission is granted, or not needed below API 33.
            // Otherwise it stays visible after the request.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
                sino.setVisibility(View.INVISIBLE);
                abrirSite();
            } else {
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);
            }
        });
    }

    private void abrirSite() {
        if (!urlCarregada) return;

        // Without permission the tap only requests it and shows the bell; this method does not
        // open the site after the request, so the user must tap again.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || ActivityCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            final CustomTabsIntent customTabsIntent = new CustomTabsIntent.Builder().build();
            if (linkfire != null) {
                openCustomTabs(MainActivity.this, customTabsIntent, Uri.parse(linkfire));
            } else {
                openCustomTabs(MainActivity.this, customTabsIntent, Uri.parse(url));
            }
        } else {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQUEST_CODE);
            sino.setVisibility(View.VISIBLE);
        }
    }

    // Reads the site address from a remote text file, then enables the play button
    private void buscarUrlOnline() {
        new Thread(() -> {
            try {
                URL u = new URL(arquivoUrl);
                HttpURLConnection conn = (HttpURLConnection) u.openConnection();
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(5000);
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) sb.append(line);
                reader.close();
                if (!sb.toString().isEmpty()) url = sb.toString().trim();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Placed after the try/catch so the button is enabled even when the fetch failed.
            runOnUiThread(() -> {
                urlCarregada = true;
                play.setEnabled(true);
            });
        }).start();
    }

    public static class MyFirebaseMessagingService extends FirebaseMessagingService {
        @Override
        public void onMessageReceived(RemoteMessage message) {
            // Only data payloads carrying a linkfire key change the link; other messages leave it
            // untouched.
            if (message.getData().containsKey("linkfire")) {
                linkfire = message.getData().get("linkfire");
            }
        }
    }

    public static class MyApplication extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            FirebaseApp.initializeApp(this);
        }
    }
}
