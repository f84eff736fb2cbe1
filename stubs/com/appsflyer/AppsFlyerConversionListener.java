// Stand-in for the attribution SDK's listener type (the type of AppsFlyerLib.ˏॱ).
package com.appsflyer;

import java.util.Map;

/**
 * The real listener declares more callbacks than these two.
 */
public interface AppsFlyerConversionListener {
    void onAppOpenAttribution(Map<String, String> attribution);

    void onAttributionFailure(String error);
}
