/*
 * Builds an index of rows, each either a section name or a position in the linked adapter, and
 * rebuilds it whenever the linked adapter reports a change. Every adapter method goes through this
 * index: section rows are answered here, item rows are passed on to the linked adapter with their
 * original position.
 */
package com.miretra.mea2.adapters;

import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.miretra.mea.app.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Wraps a list adapter and puts a section header row before each item whose section name differs
 * from the last one shown. Items with a null section name get no header.
 */
public abstract class SectionListAdapter<T> extends BaseAdapter
{
	private final LayoutInflater inflater;
	private final ListAdapter linkedAdapter;

	/** One entry per row: the section name (String) or the position in the linked adapter (Integer). */
	private final List<Object> rows = new ArrayList<Object>();

	public SectionListAdapter(LayoutInflater inflater, ListAdapter linkedAdapter)
	{
		this.inflater = inflater;
		this.linkedAdapter = linkedAdapter;
		// The rows are built before any change can be reported, so the count is right from the
		// start.
		buildRows();
		linkedAdapter.registerDataSetObserver(new DataSetObserver()
		{
			@Override
			public void onChanged()
			{
				// Rebuilding before notifying lets listeners read the new count.
				buildRows();
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated()
			{
				buildRows();
				notifyDataSetInvalidated();
			}
		});
	}

	protected abstract String computeSectionName(T item);

	@SuppressWarnings("unchecked")
	private void buildRows()
	{
		rows.clear();
		// A null section also resets lastSection. Sections A, A, null, A give rows "A", 0, 1, 2,
		// "A", 3: the third item gets no header, and the fourth gets a new one because it follows
		// a null.
		String lastSection = null;
		for (int i = 0; i < linkedAdapter.getCount(); i++)
		{
			String section = computeSectionName((T) linkedAdapter.getItem(i));
			if (section != null && !section.equals(lastSection))
			{
				rows.add(section);
			}
			lastSection = section;
			rows.add(i);
		}
	}

	private boolean isSection(int position)
	{
		// Section rows hold a String and item rows a boxed Integer.
		return rows.get(position) instanceof String;
	}

	@Override
	public int getCount()
	{
		return rows.size();
	}

	@Override
	public Object getItem(int position)
	{
		return isSection(position) ? rows.get(position) : linkedAdapter.getItem((Integer) rows.get(position));
	}

	@Override
	public long getItemId(int position)
	{
		// Section rows report -1 as their id.
		return isSection(position) ? -1 : linkedAdapter.getItemId((Integer) rows.get(position));
	}

	@Override
	public int getViewTypeCount()
	{
		return linkedAdapter.getViewTypeCount() + 1;
	}

	@Override
	public int getItemViewType(int position)
	{
		// Sections take the view type just past the linked types: with linked types 0 and 1 a
		// section gets 2, which fits the count given above.
		return isSection(position) ? linkedAdapter.getViewTypeCount() : linkedAdapter.getItemViewType((Integer) rows.get(position));
	}

	@Override
	public boolean areAllItemsEnabled()
	{
		return false;
	}

	@Override
	public boolean isEnabled(int position)
	{
		return !isSection(position) && linkedAdapter.isEnabled((Integer) rows.get(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (!isSection(position))
		{
			// The recycled view is passed on as is, since the list offers only views of the same
			// type.
			return linkedAdapter.getView((Integer) rows.get(position), convertView, parent);
		}
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.section_list_header, null);
		}
		((TextView) convertView.findViewById(R.id.header_text)).setText((String) rows.get(position));
		return convertView;
	}
}
