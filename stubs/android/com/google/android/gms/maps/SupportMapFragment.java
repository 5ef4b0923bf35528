/*
 * Stand-in for com.google.android.gms.maps.SupportMapFragment of Google Play services maps (not
 * served by any registry). A support-library fragment that keeps one GoogleMap for its whole life;
 * its view is the plain view the map makes each time the view is made.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap map;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (map == null) {
			map = new GoogleMap();
		}
		return map.attach(inflater.getContext());
	}

	/** The map, or null while no view has been made. */
	public final GoogleMap getMap() {
		return map;
	}
}
