/*
 * Supplies a tab list in which position 0 is a fixed all tab and positions 1 to n map to the items
 * of a ButtonFilter, so every index is shifted by one against the item list. The item list is set
 * once in the constructor, and registered observers are never stored or notified.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.models.ButtonFilter;
import com.miretra.mea2.models.ButtonFilterItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter which provides the list of filtered tabs to the tab view
 * 
 */
public class FilteredTabViewAdapter implements ListAdapter {

	private Context context;

	private CharSequence title;	
	/**
	 * Starts empty, so a missing filter or item list still leaves a valid adapter with just the
	 * all tab.
	 */
	private List<ButtonFilterItem> subFilters = new ArrayList<ButtonFilterItem>();
	
	/**
	 * Constructor
	 * 
	 * @param context
	 *          activity context
	 * @param title
	 *          the tab title for the default tab (not null)
	 * @param buttonFilter
	 *          the button filter whose items become the sub-filters, or else null
	 */
	public FilteredTabViewAdapter(Context context, CharSequence title, ButtonFilter buttonFilter) {
		if (context == null) {
			throw new IllegalArgumentException("Parameter context is null");
		}
		this.context = context;

		if (title == null) {
			throw new IllegalArgumentException("Parameter title is null");
		}
		this.title = title;

		if (buttonFilter != null) {
			List<ButtonFilterItem> subfilters = buttonFilter.getItems();
			if (subfilters != null) {
				this.subFilters = subfilters;
			}
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String title;
		TextView textView = new TextView(context);
		// The first tab's label comes from a string resource rather than from title, and its tag
		// is null; every other tab carries its ButtonFilterItem as the tag.
		if (position == 0) {
			title = context.getString(R.string.tab_all_title);
			textView.setTag(null);
		} else {
			ButtonFilterItem item = subFilters.get(position - 1);
			title = item.getName();
			textView.setTag(item);
		}
		textView.setText(title);
		textView.setTextAppearance(context, android.R.style.TextAppearance_Medium);
		return textView;
	}

	@Override
	public int getCount() {
		// The count includes the all tab: three sub-filters give 4, and position 2 maps to
		// subFilters[1].
		return subFilters.size() + 1;
	}

	@Override
	public Object getItem(int position) {
		return (position == 0) ? title : subFilters.get(position - 1);
	}

	@Override
	public long getItemId(int position) {
		return 0; // Not implemented
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		// Always false, consistent with getCount never returning less than 1.
		return false;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		// Not implemented
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	  // Not implemented
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}
}
