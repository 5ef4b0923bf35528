/*
 * Defines a link button's contract: its target address and whether it opens internally.
 */
package com.miretra.mea2.models.configurations;

import java.net.URL;

public interface LinkButtonConfig {

	public boolean openInternally();

	public URL getUrl();

	public String getUrlAsString();
}
