/*
 * Stand-in for the Wham City Lights SDK's controller (com.whamcitylights.lib, not served anywhere
 * reachable). The real SDK syncs a light show on the phone's screen with the audio around it; this
 * stand-in only keeps the songs the app registers and which one is the demo song, for WhamActivity.
 */
package com.whamcitylights.lib;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class WhamController {

	public enum SongLocation { ASSETS }

	private static WhamController instance;

	private final Map<Integer, String> songs = new HashMap<Integer, String>();
	private int demoSongNumber = -1;

	private WhamController() {
	}

	public static synchronized WhamController getInstance(Context context) {
		if (instance == null) {
			instance = new WhamController();
		}
		return instance;
	}

	/** The real SDK fetches new scores here; the stand-in has nowhere to fetch them from. */
	public void checkForUpdates() {
	}

	public void addSong(int number, SongLocation location, String path) {
		songs.put(number, path);
	}

	public void setDemoSongNumber(int number) {
		demoSongNumber = number;
	}

	/** The asset path of the demo song, or null when none is set. */
	public String getDemoSongPath() {
		return songs.get(demoSongNumber);
	}

}
