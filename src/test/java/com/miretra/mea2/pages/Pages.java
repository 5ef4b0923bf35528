package com.miretra.mea2.pages;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.services.DelegateMessagesService;
import com.miretra.mea2.testutil.Backend;
import com.miretra.mea2.testutil.Wait;
import com.miretra.mea2.testutil.SampleData;
import com.miretra.mea2.views.SlideshowLayout;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** What the page tests share: the sample app 1561, waiting for background work, and reading list rows. */
final class Pages
{
	static final long APP_ID = SampleData.APP_ID;

	private Pages()
	{
	}

	/** The sample app as a first start leaves it: data saved, app 1561 chosen, no chat poller left running. */
	static AppState install()
	{
		Backend.reset();
		SampleData.install(APP_ID);
		AppState appState = new AppState(RuntimeEnvironment.getApplication());
		appState.setAppId(APP_ID);
		// The chat poller is a process-wide singleton bound to the previous test's application: drop it.
		DelegateMessagesService.getInstance(RuntimeEnvironment.getApplication()).stop();
		try {
			Field instance = DelegateMessagesService.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		return appState;
	}

	static <T extends Activity> T start(Class<T> type, Intent intent)
	{
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** Runs the main looper until the condition holds (background threads go on meanwhile); fails after 20 s. */
	static void waitFor(Callable<Boolean> condition) throws Exception
	{
		Wait.until(20000, () -> {
			try {
				return condition.call();
			} catch (Exception e) {
				throw new AssertionError(e);
			}
		});
	}

	/** The views of the type in the tree, depth first. */
	static <T extends View> List<T> find(View root, Class<T> type)
	{
		List<T> found = new ArrayList<T>();
		if (type.isInstance(root)) {
			found.add(type.cast(root));
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				found.addAll(find(((ViewGroup) root).getChildAt(i), type));
			}
		}
		return found;
	}

	/** The rows as the user reads them: a header as "[A]", a page or sponsor row as its title. */
	static List<String> rows(ListView list)
	{
		List<String> rows = new ArrayList<String>();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			View row = adapter.getView(i, null, list);
			TextView title = (TextView) row.findViewById(R.id.page_title);
			rows.add(title != null ? title.getText().toString()
					: "[" + ((TextView) row.findViewById(R.id.header_text)).getText() + "]");
		}
		return rows;
	}

	/** Taps the row showing the title. */
	static void tapRow(ListView list, String title)
	{
		int position = rows(list).indexOf(title);
		if (position < 0) {
			throw new AssertionError("No row " + title + " in " + rows(list));
		}
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The intent LandingActivity builds for a button (before its function's own extras), with the button recorded. */
	static Intent landingIntent(long buttonId, Class<?> screen, String title)
	{
		AppState.setLastButtonId(buttonId);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen);
		intent.putExtra("title", title);
		intent.putExtra(SlideshowLayout.BUNDLE_KEY_HAS_SLIDESHOW, false);
		return intent;
	}
}
