/*
 * Runnable example that drives AppsFlyerLib$1 once with conversion data and once with an error. It
 * then prints the value left under "deeplinkAttribution" in the default shared preferences. A
 * printing listener goes into AppsFlyerLib.ˏॱ first, because listener calls are the only other
 * output.
 */
package com.appsflyer;

import android.content.Context;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start of the attribution callback: does the SDK's part and prints what came back. Run it
 * with: mvn -B -q test -Dtest='*Example'
 */
@RunWith(RobolectricTestRunner.class)
public class AttributionExample {

    @Test
    public void run() {
        // Static and global: whatever listener is set here stays in place for any later code in
        // the same run.
        AppsFlyerLib.ˏॱ = new AppsFlyerConversionListener() {
            @Override
            public void onAppOpenAttribution(Map<String, String> attribution) {
                System.out.println("listener onAppOpenAttribution: " + attribution);
            }

            @Override
            public void onAttributionFailure(String error) {
                System.out.println("listener onAttributionFailure: " + error);
            }
        };
        Context context = RuntimeEnvironment.getApplication();
        Map<String, String> attributes = new HashMap<>();
        attributes.put("link", "https://example.com/promo");
        AppsFlyerLib$1 callback = new AppsFlyerLib$1(new AppsFlyerLib(), attributes, new WeakReference<>(context));

        Map<String, String> conversion = new HashMap<>();
        conversion.put("campaign", "winter");
        callback.ˊ(conversion);
        // Called on the same callback after ˊ, so the printed preference shows the state after
        // both calls, not after the error alone.
        callback.ˎ("timeout");
        System.out.println("saved deeplinkAttribution: "
                + PreferenceManager.getDefaultSharedPreferences(context).getString("deeplinkAttribution", null));
    }
}
