package com.facebook.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * Stand-in for the Facebook SDK 3.x ProfilePictureView (com.facebook.widget). The real view
 * downloads the picture of the given Facebook profile; this one keeps the profile id and shows
 * the blank-profile placeholder: a grey square while no profile is set, a blue one once it is.
 */
public class ProfilePictureView extends FrameLayout {

	private String profileId;

	public ProfilePictureView(Context context) {
		this(context, null, 0);
	}

	public ProfilePictureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ProfilePictureView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setBackgroundColor(Color.LTGRAY);
	}

	public void setProfileId(String profileId) {
		this.profileId = profileId;
		setBackgroundColor(profileId == null ? Color.LTGRAY : Color.rgb(0x3B, 0x59, 0x98));
	}
}
