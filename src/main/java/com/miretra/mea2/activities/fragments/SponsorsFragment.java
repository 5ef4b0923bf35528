package com.miretra.mea2.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

/**
 * Sponsor list. The rows open the sponsor themselves (SponsorListAdapter).
 */
public class SponsorsFragment extends ListFragment {

	private ListView listView;
	private SponsorsFragmentListener listener;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		this.listView = getListView();
	}

	@Override
	public void onStart() {
		super.onStart();
		if(listener != null) {
			listener.onStart();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		listView = null;
	}

	public void setSponsorsFragmentListener(SponsorsFragmentListener listener) {
		this.listener = listener;
	}

	public boolean isListLoaded() {
		return(listView != null);
	}

	public int getListPosition(int defaultPosition) {
		return isListLoaded() ? listView.getFirstVisiblePosition() : defaultPosition;
	}

	public void setListPosition(int position) {
		listView.setSelection(position);
	}

	public static interface SponsorsFragmentListener {
		public void onStart();
	}
}
