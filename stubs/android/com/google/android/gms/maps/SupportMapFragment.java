/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment of Google Play services maps (not
 * served by any registry). A support-library fragment whose view is a plain FrameLayout; it keeps
 * one GoogleMap for its whole life and hands it the view each time the view is made.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(0xFFE4EBDD);
		if (map == null) {
			map = new GoogleMap();
		}
		map.attach(view);
		return view;
	}

	/** The map, or null while no view has been made. */
	public final GoogleMap getMap() {
		return map;
	}
}
