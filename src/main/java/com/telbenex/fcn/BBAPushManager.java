/*
 * A lazily created singleton asks Firebase Instance ID for the device token without blocking. On
 * success it keeps the token, saves it as "pushToken" in the current Unity activity's default
 * preferences, and sends it to Unity object "BBAPushManagerCallback" via "OnTokenReceived". The
 * messaging service's onNewToken does the same store and send.
 */
package com.telbenex.fcn;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.unity3d.player.UnityPlayer;

public final class BBAPushManager {
	private static BBAPushManager instance;
	
	private static final String TAG = "bbaPushManager";
	private String pushToken;
	
	public static BBAPushManager getInstance() {
		if (instance == null) {
			instance = new BBAPushManager();
		}
		return instance;
	}

	private BBAPushManager() { }
	
	/**
	 * Each call starts a new token request, so the token may be stored and sent again.
	 */
	public static void init() {
		BBAPushManager manager = getInstance();
		manager.initFirebase();
	}
	
	public void initFirebase() {
		FirebaseInstanceId.getInstance().getInstanceId()
		.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
			@Override
			public void onComplete(Task<InstanceIdResult> task) {
				// On failure only a warning is logged; pushToken keeps its earlier value and Unity
				// gets no message.
				if (!task.isSuccessful()) {
					Log.w(TAG, "getInstanceId failed", task.getException());
					return;
				}
				
				// Get new Instance ID token
				String token = task.getResult().getToken();
				pushToken = token;
				
				// Log and store the token
				Log.d(TAG, "received token " + token);

				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(UnityPlayer.currentActivity);
				SharedPreferences.Editor editor = preferences.edit();
				editor.putString("pushToken", token);
				editor.apply();

				UnityPlayer.UnitySendMessage("BBAPushManagerCallback", "OnTokenReceived", token);
			}
		});

	}

}
