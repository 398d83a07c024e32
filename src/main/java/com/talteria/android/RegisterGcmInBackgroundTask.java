/*
 * Registers the device with GCM on a background thread, then sends the registration id, the app
 * UUID and a client tag to user/register_device. The id is stored on the application only when the
 * backend replies with JSON that has a "success" key. The pre- and post-execute hooks do nothing.
 * An IOException from registering, a null reply or unparsable JSON leaves nothing stored.
 */
package com.talteria.android;

import android.os.AsyncTask;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.talteria.android.webservice.RestClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import oauth.signpost.OAuthConsumer;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterGcmInBackgroundTask extends AsyncTask<Void, Void, Void> {

	private TalteriaApplication mApp;

	/**
	 * Being protected, this constructor can only be called from this package or from subclasses.
	 */
	protected RegisterGcmInBackgroundTask(TalteriaApplication app) {
		this.mApp = app;
	}

	@Override
	protected void onPreExecute() {

	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mApp
					.getApplicationContext());
			String regid = gcm.register("YOUR_GCM_SENDER_ID");

			if (sendRegistrationIdToBackend(regid)) {
				// Send succeeded, now store the regId so we don't have to
				// register every time
				mApp.storeRegistrationId(regid);
			}
		} catch (IOException ex) {
			// Registration failed; ignored
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void v) {

	}

	private boolean sendRegistrationIdToBackend(String regid) {
		Map<String, Object> params = new HashMap<String, Object>();

		OAuthConsumer consumer = mApp.getConsumer();
		RestClient restClient = new RestClient(
				"https://api.journal-service.example/api/");

		params.put("uuid", mApp.getAppUuid());
		params.put("registration_id", regid);
		params.put("client", "talteria_android");

		String jsonData = restClient.putJSON(consumer,
				"user/register_device", params);

		if (jsonData == null) {
			return false;
		} else {
			try {
				JSONObject j = new JSONObject(jsonData);
				// Only the presence of the key is checked, so {"success": false} also counts as
				// success.
				if (j.has("success")) {
					return true;
				}
			} catch (JSONException e) {
				// if we got this far, there's some sort of error
				return false;
			}
		}
		// This is reached when the JSON parses but has no "success" key.
		return false;
	}
}
