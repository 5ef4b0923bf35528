/*
 * Defines the contract for an RSS button, which supplies only its feed address as text.
 */
package com.miretra.mea2.models.configurations;

public interface RssButtonConfig {
	public String getFeedUrl();
}
