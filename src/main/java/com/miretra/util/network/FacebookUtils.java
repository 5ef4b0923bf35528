/*
 * Connects the app to Facebook. logIn opens the active session and, once it is open, looks up the
 * current user and hands that user's ID to a callback. getCheckedInFriends then uses such an ID to
 * download the app's check-ins from the app server as a JSON array, drops the entry belonging to
 * the user and returns the rest. Network, protocol and JSON errors all surface as
 * SynchronizeException.
 */
package com.miretra.util.network;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.miretra.mea.app.R;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.MEAJsonReader;
import com.miretra.mea2.models.SynchronizeException;
import com.miretra.mea2.models.checkin.CheckinInfo;
import com.miretra.mea2.models.checkin.JsonCheckinInfo;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;

/**
 * Utility class for Facebook check-in integration
 * 
 */
public class FacebookUtils {

	public static final String TAG = FacebookUtils.class.getCanonicalName();

	public static final String API_CHECKINS_SUFFIX = "/checkins?fbid=";

	/**
	 * Nothing is returned; the result arrives only through callback.success, which runs only when
	 * the session opens and the me request yields a user. Every other outcome never reaches the
	 * callback.
	 */
	public static void logIn(final Activity activity, final FacebookLogInCallback callback) {
		Session.openActiveSession(activity, true, new Session.StatusCallback() {

			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					Request.executeMeRequestAsync(session, new Request.GraphUserCallback() {

						@Override
						public void onCompleted(GraphUser user, Response response) {
							// When the me request yields no user, nothing further happens.
							if (user != null) {
								Log.d(TAG, "Logged in as Facebook user ID " + user.getId());
								callback.success(user.getId());
							}
						}
					});
				} else if (session.isClosed()) {
					// Only a failed login shows a toast; any other closed state passes silently.
					if (state == SessionState.CLOSED_LOGIN_FAILED) {
						Log.w(TAG, "Failed to log into Facebook", exception);
						Toast.makeText(activity, activity.getString(R.string.message_facebook_checkin_failed),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
	}

	/**
	 * Gets a list of check-ins by the current user's friends
	 * 
	 * @param appData
	 *          the app whose check-ins are downloaded
	 * @param userFacebookId
	 *          the Facebook ID of the current user, who is left out of the list
	 * @return the check-ins of the user's friends
	 * @throws SynchronizeException
	 */
	public static List<CheckinInfo> getCheckedInFriends(AppData appData, String userFacebookId)
			throws SynchronizeException {
		List<CheckinInfo> checkins = new ArrayList<CheckinInfo>();
		try {
			HttpClient client = HttpClientFactory.getClient();
			// The URL joins the app ID, the API version path and the user's ID as the fbid query
			// value, so app 7 and user 42 end in /festival/7/api/v51/checkins?fbid=42.
			String url = "https://mea.appserver.example/festival/" + appData.getAppId() + "/api/v51" + API_CHECKINS_SUFFIX
					+ userFacebookId;
			HttpGet get = new HttpGet(url);
			Log.d(TAG, "Downloading " + url);
			get.setHeader("Cache-Control", "no-cache");
			get.setHeader("Cache-Control", "no-store");
			HttpResponse httpResponse = client.execute(get);
			InputStream stream = httpResponse.getEntity().getContent();
			MEAJsonReader jsonReader = new MEAJsonReader(new InputStreamReader(stream));
			// The reader is closed in the finally block whether parsing succeeds or throws.
			try {
				jsonReader.beginArray();
				while (jsonReader.hasNext()) {
					CheckinInfo checkin = new JsonCheckinInfo(jsonReader.nextObject(), appData);
					// userFacebookId must be non-null here; an entry whose ID equals it is the
					// user's own check-in and is skipped.
					if (userFacebookId.equals(checkin.getFacebookId())) {
						Log.d(TAG, "This checked in friend is the current user " + checkin.getFacebookId());
					} else {
						Log.d(TAG, "Found a friend checked in with Facebook: " + checkin.getFacebookId());
						checkins.add(checkin);
					}
				}
				jsonReader.endArray();
			} catch (JSONException e) {
				throw new SynchronizeException(e);
			} finally {
				jsonReader.close();
			}
		} catch (ClientProtocolException e) {
			throw new SynchronizeException(e);
		} catch (IOException e) {
			throw new SynchronizeException(e);
		}
		return checkins;
	}

	/**
	 * Callback interface for Facebook log in
	 * 
	 */
	public interface FacebookLogInCallback {

		public void success(String userId);

	}
}
