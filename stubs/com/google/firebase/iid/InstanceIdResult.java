// Stand-in for the instance-ID service's result (Google Play services can't be had here).
package com.google.firebase.iid;

/**
 * The real one also has getId().
 */
public interface InstanceIdResult {
    String getToken();
}
