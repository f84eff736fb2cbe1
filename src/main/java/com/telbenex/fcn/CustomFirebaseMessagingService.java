/*
 * Handles Firebase data messages and token refreshes for a Unity app. onMessageReceived overlays
 * optional payload fields on defaults and picks text for the device language, falling back to
 * "en". It then calls createNotification, which makes sure the channel exists on Android O and
 * later. That method builds a notification that opens MessagingUnityPlayerActivity with the
 * message id, may add a downloaded picture, and posts it under that id. onNewToken stores and
 * forwards the token the way BBAPushManager does.
 */
package com.telbenex.fcn;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.MessagingUnityPlayerActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.unity3d.player.UnityPlayer;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Builds a notification from a data-only payload: "headings" gives the title and "contents" the
 * text. Both must hold JSON maps of language code to string.
 */
public class CustomFirebaseMessagingService extends FirebaseMessagingService {

	private static final String TAG = "fcnService";

	private static final String DEFAULT_LANGUAGE = "en";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d(TAG, "From: " + remoteMessage.getFrom());
		Log.d(TAG, "Message data payload: " + remoteMessage.getData());

		final String data_key_large_image = "large_image";
		final String data_key_contents = "contents";
		final String data_key_small_image = "small_image";
		final String data_key_headings = "headings";
		final String data_key_message_id = "id";
		final String data_key_channel_id = "channel_id";
		final String data_key_channel_title = "channel_title";

		Map<String, String> data = remoteMessage.getData();
		String largeImage = "";
		String contentsJson = "";
		String smallImage = "";
		String headingsJson = "";
		// Stays 0 when "id" is absent or unparsable, so such messages share notification id 0 and
		// each replaces the last.
		Integer message_id = 0;

		// Defaults when the payload names no channel; on Android O and later the title matters
		// only when the channel does not exist yet.
		String channel_id = "default_channel_id";
		String channel_title = "Default Channel Title";

		if (data.size() > 0) {
			// ------------
			// large image
			// ------------
			if (data.containsKey(data_key_large_image)) {
				largeImage = data.get(data_key_large_image);
			}
			// ------------

			// ------------
			// contents
			// ------------
			if (data.containsKey(data_key_contents)) {
				contentsJson = data.get(data_key_contents);
			}
			// ------------

			// ------------
			// small image
			// ------------
			if (data.containsKey(data_key_small_image)) {
				smallImage = data.get(data_key_small_image);
			}
			// ------------

			// ------------
			// headings
			// ------------
			if (data.containsKey(data_key_headings)) {
				headingsJson = data.get(data_key_headings);
			}
			// ------------

			// ------------
			// message_id
			// ------------
			if (data.containsKey(data_key_message_id)) {
				try {
					// A value such as "12a", or one beyond int range like "3000000000", throws
					// NumberFormatException, which is swallowed and leaves message_id at 0.
					message_id = Integer.parseInt(data.get(data_key_message_id));
				} catch (NumberFormatException e) {
				}
			}
			// ------------


			// ------------
			// channel_id
			// ------------
			if (data.containsKey(data_key_channel_id)) {
				channel_id = data.get(data_key_channel_id);
			}
			// ------------


			// ------------
			// channel_title
			// ------------
			if (data.containsKey(data_key_channel_title)) {
				channel_title = data.get(data_key_channel_title);
			}
			// ------------

		}

		// Only the language code of the default locale is used, e.g. "fr" for a French-Canadian
		// locale, matched against the JSON map keys.
		String language = Locale.getDefault().getLanguage();
		// An empty payload leaves these strings empty. Gson returns null for empty input, and
		// parseJson returns null for text that is not a JSON map, so no notification is shown.
		HashMap<String, String>  headings = parseJson(headingsJson);
		HashMap<String, String>  contents = parseJson(contentsJson);
		// Both maps must parse, or the notification is skipped.
		if (headings != null && contents != null) {
			// When neither the device language nor "en" is present the value is null; e.g.
			// {"de":"Hallo"} on an "fr" device gives a null title, which createNotification leaves
			// unset.
			String headingStr = headings.containsKey(language) ? headings.get(language) : headings.get(DEFAULT_LANGUAGE);
			String contentsStr = contents.containsKey(language) ? contents.get(language) : contents.get(DEFAULT_LANGUAGE);

			// The service itself serves as the context; an empty largeImage means no picture is
			// added.
			createNotification(channel_id, channel_title, message_id, headingStr, contentsStr, this, largeImage, smallImage);
		}

	}

	@Override
	public void onNewToken(String token) {
		Log.d(TAG, "token" + token);
		// The token is stored and forwarded here as in BBAPushManager, so Unity gets it both from
		// the explicit request and from a refresh.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("pushToken", token);
		editor.apply();

		UnityPlayer.UnitySendMessage("BBAPushManagerCallback", "OnTokenReceived", token);

		super.onNewToken(token);
	}

	/**
	 * Downloads on the calling thread and returns null on any exception. The stream is closed by
	 * try-with-resources before finally disconnects an opened connection.
	 */
	public Bitmap getBitmapfromUrl(String imageUrl) {
		HttpURLConnection connection = null;
		try {
			URL url = new URL(imageUrl);
			connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();
			try (InputStream input = connection.getInputStream()) {
				return BitmapFactory.decodeStream(input);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private HashMap<String, String> parseJson(String param) {
		// The anonymous TypeToken subclass keeps the generic type for Gson; numeric values are
		// read as text, so {"en":5} gives "5", while a nested value such as {"en":{}} raises
		// JsonSyntaxException and yields null.
		Type type = new TypeToken<HashMap<String, String>>(){}.getType();
		try {
			return new Gson().fromJson(param, type);
		} catch (JsonSyntaxException e) {
			return null;
		}
	}

	/**
	 * Looked up on the first createNotification call and reused afterwards.
	 */
	private NotificationManager notifManager;

	public void createNotification(String channel_id, String channel_title, Integer message_id, String title, String text,
								   Context context, String largeImageUrl, String smallImageUrl) {
		// Kept only if the lookup below throws; otherwise the "app_icon" mipmap lookup result
		// replaces it.
		int smallIconsId = android.R.drawable.ic_popup_reminder;

		if (notifManager == null) {
			notifManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}

		try {
			String packageName = context.getPackageName();
			smallIconsId = context.getResources().getIdentifier("app_icon", "mipmap", packageName);
		} catch (Exception e) {
			e.printStackTrace();
		}

		NotificationCompat.Builder builder;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

			// Created only when absent, so a later payload with the same channel_id but another
			// channel_title does not change the existing channel.
			NotificationChannel mChannel = notifManager.getNotificationChannel(channel_id);
			if (mChannel == null) {
				mChannel = new NotificationChannel(channel_id, channel_title, NotificationManager.IMPORTANCE_HIGH);
				mChannel.enableVibration(true);
				// Alternating off and on times in milliseconds: wait 100, vibrate 200, wait 300,
				// vibrate 400.
				mChannel.setVibrationPattern(new long[]{100, 200, 300, 400});
				notifManager.createNotificationChannel(mChannel);
			}
			builder = new NotificationCompat.Builder(context, channel_id);

			Intent intent = new Intent(getApplicationContext(), MessagingUnityPlayerActivity.class);
			// SINGLE_TOP delivers the tap to an existing top instance instead of stacking a new
			// one.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("messageId", message_id.toString());
			// The request code comes from the clock, cut to int, so this pending intent differs
			// from earlier ones and FLAG_UPDATE_CURRENT does not rewrite the "messageId" extra of
			// a notification still shown.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);


			builder.setSmallIcon(smallIconsId)
							.setContentText(text)
							.setDefaults(Notification.DEFAULT_ALL)
							.setAutoCancel(true)
							.setContentIntent(pendingIntent)
							.setTicker(text)
							.setVibrate(new long[]{100, 200, 300, 400})
			;

			// ------------------------
			// Big Picture
			// ------------------------
			if (largeImageUrl != null) {
				if (!largeImageUrl.equals("")) {
					// The download happens inside message handling, and whatever bitmap comes
					// back, null included, goes to both setters.
					Bitmap picture = getBitmapfromUrl(largeImageUrl);

					builder.setLargeIcon(picture)
									.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture));
				}
			}
			// ------------------------

			// ------------------------
			// Set title
			// ------------------------
			if (title != null) {
				// A null or empty title leaves the content title unset, so only the text shows.
				if (!title.equals("")) {
					builder.setContentTitle(title);
				}
			}
			// ------------------------

		} else {
			// Below Android O no channel is created; the id is passed along, and setPriority below
			// governs prominence.
			builder = new NotificationCompat.Builder(context, channel_id);

			Intent intent = new Intent(getApplicationContext(), MessagingUnityPlayerActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra("messageId", message_id.toString());
			PendingIntent pendingIntent = PendingIntent.getActivity(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);


			builder.setSmallIcon(smallIconsId)
							.setContentText(text)
							.setDefaults(Notification.DEFAULT_ALL)
							.setAutoCancel(true)
							.setContentIntent(pendingIntent)
							.setTicker(text)
							.setVibrate(new long[]{100, 200, 300, 400})
							.setPriority(Notification.PRIORITY_HIGH)
			;

			// ------------------------
			// Big Picture
			// ------------------------
			if (largeImageUrl != null) {
				if (!largeImageUrl.equals("")) {
					Bitmap picture = getBitmapfromUrl(largeImageUrl);

					builder.setLargeIcon(picture)
									.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(picture));
				}
			}
			// ------------------------

			// ------------------------
			// Set title
			// ------------------------
			if (title != null) {
				if (!title.equals("")) {
					builder.setContentTitle(title);
				}
			}
			// ------------------------
		}


		Notification notification = builder.build();
		// An id already in use replaces that notification instead of adding another.
		notifManager.notify(message_id, notification);

	}

}
