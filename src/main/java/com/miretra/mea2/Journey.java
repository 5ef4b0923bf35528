package com.miretra.mea2;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/**
 * The GPS fixes of one tracked journey. Fixes that arrive while the journey is paused are not
 * recorded.
 */
public class Journey {
	private final List<Location> locations = new ArrayList<Location>();
	private boolean paused;

	public synchronized void pause() {
		paused = true;
	}

	public synchronized void resume() {
		paused = false;
	}

	public synchronized void addLocation(Location location) {
		if (!paused && location != null) {
			locations.add(new Location(location));
		}
	}
}
