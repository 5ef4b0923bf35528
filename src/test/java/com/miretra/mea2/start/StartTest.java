package com.miretra.mea2.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.activities.LandingActivity;
import com.miretra.mea2.activities.MyEventAppActivity;
import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.testutil.Wait;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The start: splash, first download, child pick, landing screen. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		Backend.reset();
	}

	@Test
	public void firstStartDownloadsOffersTheChildrenAndOpensTheLandingScreen() {
		MyEventAppActivity splash = Robolectric.buildActivity(MyEventAppActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		Wait.until(20000, () -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return splash.findViewById(R.id.children_list_container).getVisibility() == View.VISIBLE;
		});
		ListView children = (ListView) splash.findViewById(R.id.children_list);
		shadowOf(children).populateItems();
		System.out.println("CHILDREN " + children.getCount());
		for (int i = 0; i < children.getChildCount(); i++) {
			TextView t = (TextView) children.getChildAt(i).findViewById(R.id.child_selection_list_item_description_text);
			System.out.println("ROW " + (t == null ? null : t.getText()));
		}
		children.getChildAt(children.getChildCount() - 1).performClick();
		Wait.until(5000, () -> shadowOf(splash).peekNextStartedActivity() != null);
		Intent landingIntent = shadowOf(splash).getNextStartedActivity();
		System.out.println("NEXT " + landingIntent + " appId=" + new AppState(splash).getAppId());
		LandingActivity landing = Robolectric.buildActivity(LandingActivity.class, landingIntent).setup().get();
		Wait.until(20000, () -> ((ViewGroup) landing.findViewById(R.id.landing_buttons)).getChildCount() > 0);
		for (String b : labels(landing)) System.out.println("BUTTON " + b);
	}

	static List<String> labels(LandingActivity landing) {
		List<String> out = new ArrayList<String>();
		for (int id : new int[] {R.id.top_buttons_container, R.id.landing_buttons, R.id.landing_buttons_lastrow, R.id.bottom_buttons}) {
			collect(landing.findViewById(id), out);
		}
		return out;
	}

	private static void collect(View view, List<String> out) {
		if (view instanceof TextView) {
			out.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}
}
