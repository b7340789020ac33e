/*
 * Fetches the Firebase registration token when the Unity activity is created and hands it to Unity
 * on request. The fetch result is saved only to the TOKEN_PREF preferences, not to the token
 * field; getRegistrationToken later reads it from there and caches it.
 */
package com.renbevo.plugins.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.renbevo.plugins.UnityPlugin;
import com.unity3d.player.UnityPlayer;

public class RemoteNotificationPlugin extends UnityPlugin 
{
	private Context context;
	private String token = "";

	private RemoteNotificationPlugin() {
		TAG = "[ " + RemoteNotificationPlugin.class.getSimpleName() + " ]";
	}
	
	@Override
	public void onCreate(Activity unityActivity, UnityPlayer unityPlayer)
	{
		super.onCreate(unityActivity, unityPlayer);
		context = getRootContext();
		FirebaseMessaging.getInstance().getToken()
			.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						if (!task.isSuccessful()) {
							Log.w(TAG, "getInstanceId failed", task.getException());
							return;
						}

						// Get new FCM registration token
						String newToken = task.getResult();

						Log.d(TAG, "NewToken:" + newToken);

						// A failed fetch or a null result leaves any token stored earlier in
						// place.
						if (newToken != null && context != null) {
							SharedPreferences prefs =
										context.getSharedPreferences("TOKEN_PREF", Context.MODE_PRIVATE);
								SharedPreferences.Editor editor = prefs.edit();
								editor.putString("token", newToken);
								editor.apply();
							}
						}
					});

	}

	@Override
	public void onPause() {
		
	}

	@Override
	public void onResume() {
		
	}

	public String getRegistrationToken() {
		// Once a non-empty token is cached it is returned as is, so a token written to the
		// preferences afterwards is not seen by this object.
		if(token != null && !token.isEmpty()) {
			return token;
		}

		if(context == null) {
			return token;
		}

		SharedPreferences prefs = context.getSharedPreferences(
						"TOKEN_PREF", Context.MODE_PRIVATE);
		// Gives an empty string when nothing has been stored yet; an empty result is read again
		// from the preferences on the next call.
		token = prefs.getString("token", "");
		return token;
	}
	//Singleton creation
	private static RemoteNotificationPlugin instance;
	public static RemoteNotificationPlugin instance() {
		if (instance == null) {
			instance = new RemoteNotificationPlugin();
		}
		return instance;
	}
}
