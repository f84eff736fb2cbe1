/*
 * Robolectric tests for CustomFirebaseMessagingService, run with the fr qualifier so the device
 * language is French. setUp finds the service the way Firebase would, by resolving the
 * MESSAGING_EVENT intent inside the app's package, and creates it. The helper receive builds a
 * RemoteMessage from key/value pairs and passes it to onMessageReceived. The tests read posted
 * notifications by id from the shadow NotificationManager, the token from default shared
 * preferences, and game messages from the Unity log tag.
 */
package com.telbenex.fcn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.preference.PreferenceManager;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr")
public class CustomFirebaseMessagingServiceTest {
    /**
     * Title and text are JSON objects keyed by language code; under fr the expected picks are
     * Prime and Reviens.
     */
    private static final String HEADINGS = "{\"en\":\"Bonus\",\"fr\":\"Prime\"}";
    private static final String CONTENTS = "{\"en\":\"Come back\",\"fr\":\"Reviens\"}";

    private Application app;
    private CustomFirebaseMessagingService service;
    private NotificationManager manager;
    private ShadowNotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        // The service that Firebase on the device finds through the manifest.
        app = RuntimeEnvironment.getApplication();
        // Resolving through the manifest, rather than naming the class, also checks that the
        // service is declared for this action; without that declaration this gives null, and the
        // next line throws NullPointerException.
        ResolveInfo declared = app.getPackageManager().resolveService(
                new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName()), 0);
        Class<? extends Service> type = Class.forName(declared.serviceInfo.name).asSubclass(Service.class);
        service = (CustomFirebaseMessagingService) Robolectric.buildService(type).create().get();
        manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        notifications = shadowOf(manager);
    }

    /**
     * Arguments come in pairs, key then value; an odd count throws ArrayIndexOutOfBoundsException
     * when reading the last key's value.
     */
    private void receive(String... keysAndValues) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        }
        service.onMessageReceived(message.build());
    }

    @Test
    public void tokenRefreshIsStoredAndSentToUnity() {
        service.onNewToken("fresh-token");

        assertEquals("fresh-token", PreferenceManager.getDefaultSharedPreferences(app).getString("pushToken", null));
        assertEquals("BBAPushManagerCallback.OnTokenReceived(fresh-token)", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }

    @Test
    public void dataMessageBecomesNotificationInDeviceLanguage() {
        receive("headings", HEADINGS, "contents", CONTENTS, "id", "7", "channel_id", "news", "channel_title", "News");

        // The data field id=7 is expected to become the notification id, so the notification is
        // looked up by 7.
        Notification notification = notifications.getNotification(7);
        assertEquals("Prime", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Reviens", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("news", notification.getChannelId());
        assertEquals("News", manager.getNotificationChannel("news").getName());
        // The small icon is expected to be the app's mipmap app_icon; the nonzero check makes sure
        // that resource exists before the ids are compared.
        int appIcon = app.getResources().getIdentifier("app_icon", "mipmap", app.getPackageName());
        assertNotEquals(0, appIcon);
        assertEquals(appIcon, notification.getSmallIcon().getResId());
        // Tapping should open MessagingUnityPlayerActivity, with the message id carried as the
        // messageId extra.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MessagingUnityPlayerActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("7", tap.getStringExtra("messageId"));
    }

    @Test
    public void missingLanguageFallsBackToEnglish() {
        // Only en is given while the device is fr, so English is the expected fallback.
        receive("headings", "{\"en\":\"Bonus\"}", "contents", "{\"en\":\"Come back\"}", "id", "1");

        Notification notification = notifications.getNotification(1);
        assertEquals("Bonus", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void missingOrNonNumericIdPostsUnderZeroInDefaultChannel() {
        // With no id the notification is expected under 0, in a channel with id default_channel_id
        // and title Default Channel Title.
        receive("headings", HEADINGS, "contents", "{\"fr\":\"Premier\"}");
        assertEquals("default_channel_id", notifications.getNotification(0).getChannelId());
        assertEquals("Default Channel Title", manager.getNotificationChannel("default_channel_id").getName());

        // A non-numeric id like abc also maps to 0, so the second message replaces the first: the
        // count stays 1 and the text reads Second.
        receive("headings", HEADINGS, "contents", "{\"fr\":\"Second\"}", "id", "abc");
        assertEquals(1, notifications.size());
        assertEquals("Second", notifications.getNotification(0).extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void emptyOrMalformedPayloadPostsNothing() {
        // Three bad inputs: no data at all, a headings value that is not JSON, and contents JSON
        // cut off mid-object; none of them may post.
        receive();
        receive("headings", "Bonus", "contents", CONTENTS);
        receive("headings", HEADINGS, "contents", "{\"fr\":");

        assertEquals(0, notifications.size());
    }

    @Test
    public void largeImageIsFetchedForTheBigPicture() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/mipmap/app_icon.png"));
        // Port 0 lets the system pick a free local port, which is read back below to build the
        // base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Only /big.png is served; any other path gets the server's 404, which makes the second
        // message's image download fail.
        server.createContext("/big.png", exchange -> {
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            receive("headings", HEADINGS, "contents", CONTENTS, "id", "1", "large_image", base + "/big.png");
            receive("headings", HEADINGS, "contents", CONTENTS, "id", "2", "large_image", base + "/missing.png");
        } finally {
            // Stopped in finally so the port is released even if a receive throws.
            server.stop(0);
        }

        // Notification 1 should carry the fetched bitmap as its big picture; notification 2, whose
        // download failed, is still posted but has none.
        assertNotNull(notifications.getNotification(1).extras.getParcelable(Notification.EXTRA_PICTURE));
        assertNull(notifications.getNotification(2).extras.getParcelable(Notification.EXTRA_PICTURE));
    }
}
