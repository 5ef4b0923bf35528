/*
 * Screen that holds the information items layout, sets its title and shows an Up button; selecting
 * Up closes the activity, and any other menu item goes to the superclass.
 */
package com.miretra.mea2.activities;

import android.os.Bundle;
import android.view.MenuItem;

import com.miretra.mea.app.R;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

public class InfoItemsActivity extends ActionBarFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_info_items);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setTitle(R.string.tab_information_items_title);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
