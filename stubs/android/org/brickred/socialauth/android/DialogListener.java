package org.brickred.socialauth.android;

import android.os.Bundle;

/**
 * Stand-in for SocialAuth Android's DialogListener (org.brickred:socialauth-android, not served by
 * any package registry): hears how a sign-in through SocialAuthAdapter.authorize ended.
 */
public interface DialogListener {

	void onComplete(Bundle values);

	void onError(SocialAuthError error);

	void onCancel();

	void onBack();
}
