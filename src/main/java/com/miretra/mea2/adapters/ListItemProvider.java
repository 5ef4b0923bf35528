package com.miretra.mea2.adapters;

import android.view.View;
import android.view.ViewGroup;

/**
 * Builds and fills the row and header views of a FilteredItemListAdapter.
 */
public interface ListItemProvider<T>
{
	View createItemView(ViewGroup parent);

	View createHeaderView(ViewGroup parent);

	void updateItemView(ViewGroup parent, View itemView, T item);

	void updateHeaderView(ViewGroup parent, View headerView, HeaderData<T> headerData);
}
