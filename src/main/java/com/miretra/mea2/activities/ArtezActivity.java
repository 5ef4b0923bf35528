package com.miretra.mea2.activities;

import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import com.miretra.mea.app.R;

import org.mariotaku.actionbarcompat.ActionBarFragmentActivity;

/**
 * The ARTEZ button's screen. The Artez service it would talk to is an outside server that is not
 * available here, so the screen shows which Artez event the button is for.
 */
public class ArtezActivity extends ActionBarFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artez);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		String title = getIntent().getStringExtra("title");
		if (title != null) {
			setTitle(title);
		}
		TextView eventView = (TextView) findViewById(R.id.artez_event_id);
		eventView.setText(getString(R.string.artez_event, getIntent().getStringExtra("ArtezEventId")));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
