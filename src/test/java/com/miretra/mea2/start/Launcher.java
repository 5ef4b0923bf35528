package com.miretra.mea2.start;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.miretra.mea.app.R;
import com.miretra.mea2.activities.LandingActivity;
import com.miretra.mea2.activities.MyEventAppActivity;
import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.testutil.Wait;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

/**
 * Starts the app as a user does, with Robolectric as its host: the backend stand-in and the host's part
 * (Backend.reset: the manifest's permissions granted as at install, the calendar provider), then the launcher
 * activity, its splash, a tap on the first open child offered (not the locked-down one), the landing screen. Prints the landing buttons
 * and saves the screen to &lt;build dir&gt;/landing.png. Run: mvn -B test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void run() throws Exception {
		Backend.reset();
		MyEventAppActivity splash = Robolectric.buildActivity(MyEventAppActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		Wait.until(30000, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return splash.isFinishing() || splash.findViewById(R.id.children_list_container).getVisibility() == View.VISIBLE;
		});
		if (!splash.isFinishing()) {
			ListView children = (ListView) splash.findViewById(R.id.children_list);
			shadowOf(children).populateItems();
			children.getChildAt(1).performClick(); // 0: Members Summit, locked down
		}

		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
		Wait.until(30000, () -> !StartTest.labels(landing).isEmpty()
				&& ((ImageView) landing.findViewById(R.id.landing_image)).getDrawable() != null);
		List<String> buttons = StartTest.labels(landing);
		System.out.println("Landing buttons: " + buttons);
		assertFalse(buttons.isEmpty());

		View screen = landing.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(shot));
		File png = new File(System.getProperty("buildDir", "target"), "landing.png");
		try (OutputStream out = new FileOutputStream(png)) {
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}
}
