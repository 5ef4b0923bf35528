package org.brickred.socialauth.android;

/**
 * Stand-in for SocialAuth Android's SocialAuthListener (not served by any package registry):
 * receives the result of an asynchronous call such as SocialAuthAdapter.getUserProfileAsync.
 */
public interface SocialAuthListener<T> {

	void onExecute(String provider, T t);

	void onError(SocialAuthError error);
}
