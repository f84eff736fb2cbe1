// Stand-in for the attribution SDK's request class; only its callback type is used.
package com.appsflyer;

import java.util.Map;

public class s {
    public interface c {
        void ˊ(Map<String, String> data);

        void ˎ(String error);
    }
}
