/*
 * Contract for an adapter that narrows its rows by a chosen filter item and exposes its filter.
 */
package com.miretra.mea2.activities.fragments;

import com.miretra.mea2.models.ButtonFilter;
import com.miretra.mea2.models.ButtonFilterItem;

public interface IAdapterWithSubfilters {
	void applySubfilter(ButtonFilterItem subfilter);
	ButtonFilter getButtonFilter();
}
