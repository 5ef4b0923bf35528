package org.brickred.socialauth;

/**
 * Stand-in for SocialAuth's Profile (org.brickred:socialauth, not served by any package
 * registry): the signed-in user's profile, with the fields the app reads.
 */
public class Profile {

	private String firstName;
	private String lastName;
	private String fullName;
	private String profileImageURL;

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getFullName() {
		return fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getProfileImageURL() {
		return profileImageURL;
	}

	public void setProfileImageURL(String profileImageURL) {
		this.profileImageURL = profileImageURL;
	}
}
