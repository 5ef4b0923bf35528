/*
 * Callback contract through which the filter bar reports which tab was tapped: the favorites tab,
 * a button filter with an optional subfilter, or a custom tag.
 */
package com.miretra.mea2.views;

import com.miretra.mea2.models.ButtonFilter;
import com.miretra.mea2.models.ButtonFilterItem;

public interface FilterBarItemClickListener {
	
	public void onFavoriteFilterClicked();
	
	public void onFilterClicked(ButtonFilter filter, ButtonFilterItem subfilter);

	public void onCustomFilterClicked(Object filterTag);
}
