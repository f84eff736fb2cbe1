/*
 * Robolectric test that BBAPushManager.init takes the instance-ID token, stores it under
 * "pushToken" in the activity's default shared preferences, and sends it to the game as
 * BBAPushManagerCallback.OnTokenReceived.
 */
package com.telbenex.fcn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.google.firebase.iid.FirebaseInstanceId;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BBAPushManagerTest {

    @Test
    public void tokenOnRequestIsStoredAndSentToUnity() {
        // The game's activity is set before init; the stored token is then read back through that
        // same activity.
        UnityPlayer.currentActivity = Robolectric.buildActivity(MessagingUnityPlayerActivity.class).setup().get();

        BBAPushManager.init();
        // Idling the main looper lets any work queued on it finish before the checks run.
        shadowOf(Looper.getMainLooper()).idle();

        String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity).getString("pushToken", null));
        assertEquals("BBAPushManagerCallback.OnTokenReceived(" + token + ")", ShadowLog.getLogsForTag("Unity").get(0).msg);
    }
}
