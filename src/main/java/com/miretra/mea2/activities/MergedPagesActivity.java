package com.miretra.mea2.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.ListView;

import com.miretra.mea.app.R;
import com.miretra.mea2.AppState;
import com.miretra.mea2.AppState.OnAppDataLoadedListener;
import com.miretra.mea2.adapters.MergedPagesListAdapter;
import com.miretra.mea2.models.AppData;
import com.miretra.mea2.models.Criteria;
import com.miretra.mea2.models.Page;
import com.miretra.mea2.models.tags.PageTag;

import java.util.Collections;
import java.util.List;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * Activity to display a list of merged pages.
 * 
 * This activity accepts the following extras:
 * - "title": The name of the activity.
 * - "tagIds": The ids of the page tags.
 * 
 */
public class MergedPagesActivity extends ActionBarFragmentActivity implements OnAppDataLoadedListener {

	/**
	 * Key for filter tag ids.
	 */
	public static final String EXTRA_TAG_IDS = "tagIds";

	private AppState appState;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_merged_pages);
		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		appState = new AppState(this);
		appState.loadData(this);
	}

	@Override
	public void onAppDataLoad(AppData appData) {

		// Needs extras on the launching intent; both title and tag ids are read from them.
		Bundle extras = getIntent().getExtras();

		// set the title if given
		if (extras.containsKey("title")) {
			setTitle(extras.getString("title"));
		}

		// filter by page tags if specified
		long[] filterTagIds = (long[]) extras.getSerializable(EXTRA_TAG_IDS);
		final List<PageTag> filterTags = appData.findPageTags(filterTagIds);
		filterTags.removeAll(Collections.singleton(null));

		Criteria<Page> criteria;
		// If no tags are found, every page is listed. This holds both when no ids were given and
		// when none of them match a tag.
		if (filterTags.size() > 0) {
			criteria = new Criteria<Page>() {

				@Override
				public boolean matches(Page page) {
					return page.hasTags(filterTags);
				}
			};
		} else {
			criteria = Page.ALL;
		}

		List<Page> pages = appData.findPages(criteria);

		// sort by page weight
		Collections.sort(pages, new Page.PageWeightComparator(true));

		MergedPagesListAdapter adapter = new MergedPagesListAdapter(this, pages);

		ListView lv = (ListView) findViewById(R.id.activity_merged_pages_list_view);
		lv.setAdapter(adapter);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
		case android.R.id.home:
			// app icon
			this.finish();
			handled = true;
			break;

		default:
			handled = super.onOptionsItemSelected(item);
			break;
		}
		return handled;

	}

}
