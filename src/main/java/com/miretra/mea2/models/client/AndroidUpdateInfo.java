package com.miretra.mea2.models.client;

/**
 * The Android app version offered by the server, with the text and address of the update
 * dialog.
 */
public interface AndroidUpdateInfo {

	/**
	 * @return the version name, "X.Y.Z"
	 */
	String getVersion();

	long getVersionCode();

	String getTitle();

	/**
	 * @return the dialog's message, HTML
	 */
	String getMessage();

	/**
	 * @return where the update can be had
	 */
	String getUrl();
}
