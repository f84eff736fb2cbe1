// Stand-in for the attribution SDK's AppsFlyerLib (an ad service): the listener, handing data on
// to it, and storing a value through a context. No anonymous or local class may stand here:
// javac would name it AppsFlyerLib$1, the project's callback class.
package com.appsflyer;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.Map;

public class AppsFlyerLib {
    public static AppsFlyerConversionListener ˏॱ;

    static void access$3700(Map<String, String> attribution) {
        if (ˏॱ != null) {
            ˏॱ.onAppOpenAttribution(attribution);
        }
    }

    static void access$2000(Context context, String key, String value) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }
}
