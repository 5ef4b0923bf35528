package org.mariotaku.actionbarcompat;

import android.app.ActionBar;
import android.support.v4.app.FragmentActivity;

/**
 * Stand-in for mariotaku's ActionBarCompat library (org.mariotaku.actionbarcompat), which is not
 * served by any package registry. The screens run on a platform with a native action bar, so the
 * "support" action bar is the platform one and window features go straight to the window.
 */
public class ActionBarFragmentActivity extends FragmentActivity {

	public ActionBar getSupportActionBar() {
		return getActionBar();
	}

	public boolean requestSupportWindowFeature(int featureId) {
		return requestWindowFeature(featureId);
	}
}
