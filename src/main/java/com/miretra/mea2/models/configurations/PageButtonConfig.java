package com.miretra.mea2.models.configurations;

/**
 * Settings for a page button: the page it opens.
 */
public interface PageButtonConfig {
	public long getPageId();
}
