/*
 * Opens DelegateSelectionActivity, waits for its page list to get an adapter, and checks that only
 * delegate pages with an email are listed. Tapping page 701 brings up a confirmation dialog.
 * Pressing its positive button and idling the main looper finishes the activity with page_id 701
 * as the result.
 */
package com.miretra.mea2.delegates;

import static com.miretra.mea2.delegates.Delegates.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.miretra.mea.app.R;
import com.miretra.mea2.activities.DelegateSelectionActivity;
import com.miretra.mea2.models.Page;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** Job 4: picking one's own page, started as the external login's email button starts it. */
@RunWith(RobolectricTestRunner.class)
public class SelectionTest
{
	@Test
	public void listsTheDelegatesWithEmailAndReturnsThePick() throws Exception
	{
		Delegates.install("authPageTagId", Delegates.DELEGATES_TAG);
		// Blanking page 702's contactEmailRecipient is what removes it from the list, leaving only
		// 701.
		Delegates.setPageField(702, "contactEmailRecipient", "");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), DelegateSelectionActivity.class);
		DelegateSelectionActivity activity = Robolectric.buildActivity(DelegateSelectionActivity.class, intent).setup().get();
		final ListView list = (ListView) activity.findViewById(R.id.page_list);
		waitFor(() -> list.getAdapter() != null);

		ListAdapter adapter = list.getAdapter();
		List<Long> listed = new ArrayList<Long>();
		int dana = -1;
		// Only Page items are counted and other rows are skipped; the index of page 701 is kept
		// for the click.
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i) instanceof Page) {
				listed.add(((Page) adapter.getItem(i)).getId());
				dana = ((Page) adapter.getItem(i)).getId() == 701 ? i : dana;
			}
		}
		assertEquals("[701]", listed.toString());

		// performItemClick gets a row view, a position and an id, as a real tap would; here the id
		// is simply the position.
		list.performItemClick(adapter.getView(dana, null, list), dana, dana);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Dana Delegate", shadowOf(confirm).getTitle().toString());
		assertEquals("Is this you?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idle so the work posted by the confirm button finishes before the result is read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(701L, shadowOf(activity).getResultIntent().getLongExtra("page_id", 0));
	}
}
