/*
 * Read-only contract for a named, weighted button filter and its items.
 */
package com.miretra.mea2.models;

import java.util.List;

public interface ButtonFilter
{
	long getId();
	String getName();
	int getWeight();
	Image getIcon();
	List<ButtonFilterItem> getItems();
	long[] getMatchingIds();
}
