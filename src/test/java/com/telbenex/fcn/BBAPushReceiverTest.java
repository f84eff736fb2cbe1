/*
 * Checks that the manifest declares BBAPushReceiver, so an explicit intent with any action
 * resolves to exactly one receiver. It also checks that delivering such a broadcast finishes
 * without throwing.
 */
package com.telbenex.fcn;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BBAPushReceiverTest {

    @Test
    public void declaredReceiverTakesAnyBroadcast() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("any.action").setClass(app, BBAPushReceiver.class);

        assertEquals(1, app.getPackageManager().queryBroadcastReceivers(intent, 0).size());
        // The broadcast is sent and the main looper idled only so the receiver runs; the test
        // passes as long as it doesn't throw.
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
