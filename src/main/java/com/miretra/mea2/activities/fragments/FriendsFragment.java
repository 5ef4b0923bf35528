/*
 * Lists the friends checked in for a Facebook user and hands a tapped friend to the hosting map
 * screen. Loading starts only when the host is a MapDisplayActivity: onActivityCreated asks it to
 * load app data with this fragment as listener. onAppDataLoad then starts a background task if the
 * arguments carry a Facebook user id. The task fetches the check-ins off the main thread and, on
 * success, replaces the adapter's rows on the main thread; on failure the list keeps its earlier
 * rows.
 */
package com.miretra.mea2.activities.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.facebook.widget.ProfilePictureView;
import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.MapDisplayActivity;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.SynchronizeException;
import com.miretra.mea2.models.checkin.CheckinInfo;
import com.miretra.util.network.FacebookUtils;

import java.util.List;

public class FriendsFragment extends Fragment implements AppState.OnAppDataLoadedListener {
	
	private static final String TAG = FriendsFragment.class.getCanonicalName();
	
	private FacebookFriendAdapter adapter;
	/**
	 * Stays null when the host is another activity, which skips loading and makes taps do nothing.
	 */
	private MapDisplayActivity mapDisplayActivity;
	/**
	 * Written on the background thread. The click handler reads the adapter's rows instead, which
	 * onPostExecute refills on the main thread, so a tap's position always matches its row.
	 */
	List<CheckinInfo> checkins;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ListView list = (ListView) inflater.inflate(R.layout.fragment_friends, null);
		// Starts empty; rows arrive only through LoadFriendsTask.onPostExecute.
		adapter = new FacebookFriendAdapter(getActivity(), R.layout.friends_list_item, R.id.friend_name);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,	long id) {
				if(mapDisplayActivity != null) {
					mapDisplayActivity.displayFriend(adapter.getItem(position));
				}
			}
		});
		
		return list;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Check if the activity is MapDisplay and load friends
		Activity parent = getActivity();
		if(parent instanceof MapDisplayActivity) {
			mapDisplayActivity = (MapDisplayActivity) parent;
			mapDisplayActivity.loadData(this);
		}
	}
	
	@Override
	public void onAppDataLoad(AppData appData) {
		// Fetch friend checkins from FB API
		Bundle arguments = getArguments();
		// Without the user id key nothing is fetched and the list stays empty.
		if(arguments != null && arguments.containsKey(MapDisplayActivity.BUNDLE_KEY_FACEBOOK_USER_ID)) {
    		String facebookUserId = arguments.getString(MapDisplayActivity.BUNDLE_KEY_FACEBOOK_USER_ID);
			new LoadFriendsTask(appData).execute(facebookUserId);
		}
	}

	private class FacebookFriendAdapter extends ArrayAdapter<CheckinInfo> {

		public FacebookFriendAdapter(Context context, int resource, int textViewResourceId) {
			super(context, resource, textViewResourceId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if(convertView == null) {
				// A reused row keeps its child views; the picture and the name are set on every
				// bind so no earlier friend shows through.
				convertView = LinearLayout.inflate(getContext(), R.layout.friends_list_item, null);
			}
			
			CheckinInfo checkinInfo = this.getItem(position);
			ProfilePictureView profilePicture = (ProfilePictureView) convertView.findViewById(R.id.friend_profile_picture);
			profilePicture.setProfileId(checkinInfo.getFacebookId());
			TextView name = (TextView) convertView.findViewById(R.id.friend_name);
			name.setText(checkinInfo.getLabel());
			
			return convertView;
		}

	}
	
	private class LoadFriendsTask extends AsyncTask<String, Void, List<CheckinInfo>> {

		private AppData appData;
		
		public LoadFriendsTask(AppData appData) {
			this.appData = appData;
		}
		
		@Override
		protected List<CheckinInfo> doInBackground(String ... facebookUserId) {
			try {
				checkins = FacebookUtils.getCheckedInFriends(appData, facebookUserId[0]);
				return checkins;
			}
			catch(SynchronizeException e) {
				Log.e(TAG, "Could not parse checkins", e);
				Crashlytics.logException(e);
				return null;
			}

		}
		
		@Override
		protected void onPostExecute(List<CheckinInfo> result) {
			if(result != null) {
				// Clearing before adding makes a repeated load replace the rows instead of
				// appending duplicates.
				adapter.clear();
				for (CheckinInfo eachFriend : result) {
					adapter.add(eachFriend);						
				}
				adapter.notifyDataSetChanged();
			}
		}

	}

}
