/*
 * Merges conversion data into a captured attribute map and passes the result on. ˊ adds every
 * received entry to the map, sends the map as JSON labelled "deeplinkAttribution" through
 * AppsFlyerLib.access$2000, then hands it to AppsFlyerLib.access$3700. ˎ sends the map unmerged
 * and reports the error.
 */
package com.appsflyer;

import android.content.Context;

import java.lang.ref.WeakReference;
import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerLib$1 implements s.c {
    private Map<String, String> attributes;
    private AppsFlyerLib appsFlyerLib;
    private WeakReference<Context> contextRef;

    AppsFlyerLib$1(AppsFlyerLib appsFlyerLib, Map<String, String> attributes,
                     WeakReference<Context> contextRef) {
        this.appsFlyerLib = appsFlyerLib;
        this.attributes = attributes;
        this.contextRef = contextRef;
    }

    @Override
    public final void ˊ(Map<String, String> conversion_data) {
        // Received values overwrite same-key attributes in place, and the constructor stored the
        // caller's map reference.
        for (String key : conversion_data.keySet()) {
            this.attributes.put(key, conversion_data.get(key));
        }
        sendDeeplinkAttribution(attributes);
        AppsFlyerLib.access$3700(this.attributes);
    }

    @Override
    public final void ˎ(String error) {
        // When AppsFlyerLib.ˏॱ is null, nothing is sent at all.
        if (AppsFlyerLib.ˏॱ != null) {
            sendDeeplinkAttribution(attributes);
            AppsFlyerLib.ˏॱ.onAttributionFailure(error);
        }
    }

    private void sendDeeplinkAttribution(Map<String, String> params) {
        // The context is held weakly, so the send is skipped once it has been collected.
        if (this.contextRef.get() != null) {
            String jsonData = new JSONObject(params).toString();
            AppsFlyerLib.access$2000(contextRef.get(), "deeplinkAttribution", jsonData);
        }
    }
}
