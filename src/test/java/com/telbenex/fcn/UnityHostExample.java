/*
 * Runnable example that plays the game's part and then Firebase's, and prints what the plug-in
 * gives back. It sets the Unity activity and calls BBAPushManager.init. It then creates
 * CustomFirebaseMessagingService and feeds it a refreshed token and a data message with en and de
 * texts. The stored pushToken is printed after each token step. At the end it prints every message
 * logged under the Unity tag, and the title, text, channel and tap target of notification 42.
 */
package com.telbenex.fcn;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.google.firebase.messaging.RemoteMessage;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: does the hosts' part (the Unity game, then Firebase on the device) and prints what
 * the plug-in gave back. Run it with: mvn -B -q test -Dtest='*Example'
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() {
        // The game: its activity is current, then it asks for the token.
        UnityPlayer.currentActivity = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup().get();
        BBAPushManager.init();
        shadowOf(Looper.getMainLooper()).idle();
        // The game's activity serves as the Context for every preference and notification read
        // below.
        Context context = UnityPlayer.currentActivity;
        print("stored pushToken", PreferenceManager.getDefaultSharedPreferences(context).getString("pushToken", null));

        // Firebase: a refreshed token, then a data message.
        CustomFirebaseMessagingService service = Robolectric.buildService(CustomFirebaseMessagingService.class).create().get();
        // The refreshed token is expected to replace the one init stored, so the second print
        // should show refreshed-token-1.
        service.onNewToken("refreshed-token-1");
        print("stored pushToken", PreferenceManager.getDefaultSharedPreferences(context).getString("pushToken", null));
        // The texts come in en and de only; the printed title and text show which one the service
        // picks for the device language.
        service.onMessageReceived(new RemoteMessage.Builder("game@fcm.googleapis.com")
                .addData("headings", "{\"en\":\"Daily bonus\",\"de\":\"Tagesbonus\"}")
                .addData("contents", "{\"en\":\"Your chips are waiting\",\"de\":\"Deine Chips warten\"}")
                .addData("id", "42")
                .addData("channel_id", "bonus")
                .addData("channel_title", "Bonuses")
                .build());

        // Entries come back in log order, so the token sent by init is printed before the
        // refreshed one.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            print("sent to Unity", item.msg);
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The data id 42 becomes the notification id; if nothing was posted under 42, reading its
        // contentIntent on the next line throws NullPointerException.
        Notification notification = shadowOf(manager).getNotification(42);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        print("notification id", "42");
        print("title", notification.extras.getString(Notification.EXTRA_TITLE));
        print("text", notification.extras.getString(Notification.EXTRA_TEXT));
        print("channel", notification.getChannelId() + " (" + manager.getNotificationChannel(notification.getChannelId()).getName() + ")");
        print("tap opens", tap.getComponent().getClassName() + " with messageId " + tap.getStringExtra("messageId"));
    }

    /**
     * Prints one labelled line per value; null values appear as the word null.
     */
    private static void print(String what, String value) {
        System.out.println(what + ": " + value);
    }
}
