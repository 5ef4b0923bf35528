package org.brickred.socialauth.android;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.brickred.socialauth.Profile;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for SocialAuth Android's SocialAuthAdapter (org.brickred:socialauth-android, not served
 * by any package registry), a sign-in service. authorize signs in, with any provider, the local
 * test account of the Facebook stand-in: facebook-account.properties (keys id, first_name,
 * last_name, name, picture) in the directory named by the system property "stubs.dir", or else in
 * "stubs" relative to the working directory. Without that account the sign-in fails. The listener
 * hears on the main thread, the profile comes on a background thread, as with the real library.
 */
public class SocialAuthAdapter {

	public enum Provider {
		FACEBOOK, LINKEDIN
	}

	private DialogListener listener;
	private Provider provider;
	private Properties account;

	public SocialAuthAdapter(DialogListener listener) {
		this.listener = listener;
	}

	public void setListener(DialogListener listener) {
		this.listener = listener;
	}

	public void authorize(Context context, final Provider provider) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				try {
					account = loadAccount();
					SocialAuthAdapter.this.provider = provider;
					if (listener != null) {
						listener.onComplete(new Bundle());
					}
				} catch (IOException e) {
					account = null;
					if (listener != null) {
						listener.onError(new SocialAuthError("not available"));
					}
				}
			}
		});
	}

	public void getUserProfileAsync(final SocialAuthListener<Profile> listener) {
		final Properties signedIn = account;
		final Provider from = provider;
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (signedIn == null) {
					listener.onError(new SocialAuthError("not signed in"));
					return;
				}
				Profile profile = new Profile();
				profile.setFirstName(signedIn.getProperty("first_name"));
				profile.setLastName(signedIn.getProperty("last_name"));
				profile.setFullName(signedIn.getProperty("name"));
				profile.setProfileImageURL(signedIn.getProperty("picture"));
				listener.onExecute(from.name().toLowerCase(), profile);
			}
		}).start();
	}

	private static Properties loadAccount() throws IOException {
		File file = new File(System.getProperty("stubs.dir", "stubs"), "facebook-account.properties");
		Properties properties = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			properties.load(in);
		} finally {
			in.close();
		}
		if (properties.getProperty("id") == null) {
			throw new IOException("No account id in " + file);
		}
		return properties;
	}
}
