/*
 * Stand-in for the Wham City Lights SDK's light show screen (not served anywhere reachable). It
 * shows the demo song the app registered, read from the app's assets, on a plain coloured screen.
 */
package com.whamcitylights.lib.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.TextView;

import com.whamcitylights.lib.WhamController;

import java.io.IOException;
import java.io.InputStream;

public class WhamActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView view = new TextView(this);
		view.setBackgroundColor(Color.rgb(0x6A, 0x1B, 0x9A));
		view.setTextColor(Color.WHITE);
		String song = WhamController.getInstance(this).getDemoSongPath();
		String text = "No song";
		if (song != null) {
			try {
				InputStream in = getAssets().open(song);
				in.close();
				text = song;
			} catch (IOException e) {
				text = "Missing song: " + song;
			}
		}
		view.setText(text);
		setContentView(view);
	}
}
