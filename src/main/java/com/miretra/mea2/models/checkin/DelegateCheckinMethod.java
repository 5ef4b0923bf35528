/*
 * Enumerates the two ways a delegate check-in can be done, each tied to an Android string resource
 * that describes it for display.
 */
package com.miretra.mea2.models.checkin;

import com.miretra.mea.app.R;

public enum DelegateCheckinMethod {
	TRUSTED(R.string.delegateCheckinMethodTrusted),
	EMAIL(R.string.delegateCheckinMethodEmail);

	private int descriptionResId;

	private DelegateCheckinMethod(int descriptionResId) {
		this.descriptionResId = descriptionResId;
	}

	public int getDescriptionResId() {
		return descriptionResId;
	}
}
