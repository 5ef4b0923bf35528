package org.brickred.socialauth.android;

/**
 * Stand-in for SocialAuth Android's SocialAuthError (not served by any package registry).
 */
public class SocialAuthError extends Exception {

	public SocialAuthError(String message) {
		super(message);
	}
}
