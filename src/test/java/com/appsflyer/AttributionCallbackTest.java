/*
 * Robolectric tests that check what AppsFlyerLib$1 does with attribution data and with errors.
 * setUp puts a recording listener into the static AppsFlyerLib.ˏॱ. It then builds a fresh callback
 * around a map holding link=old and a weak reference to the application context. Each test reads
 * back the JSON string saved under "deeplinkAttribution" in the default shared preferences, and
 * the listener calls it recorded.
 */
package com.appsflyer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AttributionCallbackTest {
    /**
     * Each listener call is appended as "open <map>" or "failure <error>", so tests can check both
     * the kind and the number of calls.
     */
    private final List<String> heard = new ArrayList<>();
    private final AppsFlyerConversionListener listener = new AppsFlyerConversionListener() {
        @Override
        public void onAppOpenAttribution(Map<String, String> attribution) {
            heard.add("open " + attribution);
        }

        @Override
        public void onAttributionFailure(String error) {
            heard.add("failure " + error);
        }
    };
    private SharedPreferences preferences;
    private WeakReference<Context> contextRef;
    private AppsFlyerLib$1 callback;

    @Before
    public void setUp() {
        // The listener field is static and global, so it is set again before every test;
        // errorWithoutListenerDoesNothing nulls it and would otherwise leave it null.
        AppsFlyerLib.ˏॱ = listener;
        Context context = RuntimeEnvironment.getApplication();
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        contextRef = new WeakReference<>(context);
        // The singleton map is wrapped in a HashMap, which can be changed; every saved JSON in
        // these tests is expected to still hold its link=old entry.
        callback = new AppsFlyerLib$1(new AppsFlyerLib(), new HashMap<>(Collections.singletonMap("link", "old")), contextRef);
    }

    @Test
    public void dataIsMergedSavedAndHandedOn() throws Exception {
        callback.ˊ(Collections.singletonMap("campaign", "winter"));

        // Parsed back as JSON: after ˊ with campaign=winter it is expected to hold link=old and
        // campaign=winter together.
        JSONObject saved = new JSONObject(preferences.getString("deeplinkAttribution", null));
        assertEquals("old", saved.getString("link"));
        assertEquals("winter", saved.getString("campaign"));
        assertEquals(1, heard.size());
        assertTrue(heard.get(0).contains("campaign=winter"));
    }

    @Test
    public void errorWithListenerSavesAndReportsFailure() throws Exception {
        callback.ˎ("timeout");

        assertEquals("old", new JSONObject(preferences.getString("deeplinkAttribution", null)).getString("link"));
        // On an error the saved JSON still holds link=old, and the listener hears exactly one
        // call, the failure with the error text.
        assertEquals(Collections.singletonList("failure timeout"), heard);
    }

    @Test
    public void errorWithoutListenerDoesNothing() {
        AppsFlyerLib.ˏॱ = null;

        callback.ˎ("timeout");

        // With no listener the error path is expected to store nothing at all, not even the
        // original link.
        assertNull(preferences.getString("deeplinkAttribution", null));
    }

    @Test
    public void clearedContextSavesNothingButStillHandsOn() {
        // With the weak reference cleared there is no context to store through, yet the listener
        // is still expected to get the data once.
        contextRef.clear();

        callback.ˊ(Collections.singletonMap("campaign", "winter"));

        assertNull(preferences.getString("deeplinkAttribution", null));
        assertEquals(1, heard.size());
    }
}
