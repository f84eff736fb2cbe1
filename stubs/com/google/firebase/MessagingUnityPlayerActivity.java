// Stand-in for Firebase's Unity player activity, which a notification's tap opens.
package com.google.firebase;

import android.app.Activity;

/**
 * The real one extends UnityPlayerActivity.
 */
public class MessagingUnityPlayerActivity extends Activity {
}
