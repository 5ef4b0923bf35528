/*
 * Scrolling strip of filter tabs built by the add*Filter calls, each tab a TabView whose tag tells
 * its kind. The tag is a ButtonFilter, the shared ALL or FAVORITE sentinel, or a caller-supplied
 * object. A tap, or applyFilter, marks the tab selected by its stored index and then dispatches on
 * the tag to the FilterBarItemClickListener. Tapping an already selected filter that has
 * subfilters opens a dialog, and the chosen subfilter renames the tab. onMeasure splits the
 * available width by the tab count to set each TabView's minimum width. TabView reads
 * mTabBackground and mTextColors in its constructor, so their setters must be called before tabs
 * are added.
 */
package com.miretra.mea2.views;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.models.ButtonFilter;
import com.miretra.mea2.models.ButtonFilterItem;
import com.viewpagerindicator.FilteredTabViewAdapter;

import java.util.List;

/**
 * Horizontally scrolling bar of filter tabs.
 */
public class FilterBarView extends HorizontalScrollView {
	private static final int TAB_WITH_SUBFILTERS_ICON = R.drawable.ic_action_expand;
	/**
	 * Plain sentinel objects, matched by identity (==) in onTextViewClicked, so no caller tag can
	 * collide with them.
	 */
	protected static final Object FILTER_TAG_ALL = new Object();
	protected static final Object FILTER_TAG_FAVORITE = new Object();
	
	/** Container for the tabs. */
	protected final LinearLayout mTabLayout;

	/** Background to use for unselected tabs. */
	protected Drawable mTabBackground = null;

	/** Text colors of tabs. */
	protected ColorStateList mTextColors = null;

	/** Minimum width of a tab. Derived from the width of the filter bar */
	protected int mMinTabWidth;
	/** Index of the currently selected tab. */
	protected int mSelectedTabIndex = -1;

	/** Listener for the click event of each filter item */
	private FilterBarItemClickListener filterClickListener;
	
	/** Popup window for the subfilters list */
	private AlertDialog selectSubfilterDialog;
	
	/**
	 * Pending scroll-to-tab runnable, which clears itself after it runs.
	 */
	protected Runnable mTabSelector;

	public FilterBarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		setHorizontalScrollBarEnabled(true);
		setScrollbarFadingEnabled(true);

		mTabLayout = new LinearLayout(context);
		addView(mTabLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

	}
	
	public FilterBarView(Context context) {
		this(context, null);
	}
	
	protected void onTextViewClicked(View view) {
		
		TabView tabView = (TabView) view;
		// Selection is updated before dispatch, so isNewFilter tells whether this tap moved the
		// selection to a different tab.
		boolean isNewFilter = setSelectedFilter(tabView.getIndex());
		
		Object tag = tabView.getTag();
		if (tag instanceof ButtonFilter) {
			ButtonFilter filter = (ButtonFilter) view.getTag();
			List<ButtonFilterItem> items = filter != null ? filter.getItems() : null;
			// A filter with no subfilters always notifies with a null subfilter, which also resets
			// the tab caption to the filter name.
			if (items == null || items.size() < 1) {
				notifyOnFilterClicked(filter, null);
			} else if (isNewFilter)
				notifyOnFilterClicked(filter, tabView.getSubfilter());
			else {
				// Tapping the already selected filter opens the chooser. The first tap on it
				// instead reapplies the subfilter remembered on the tab.
				selectSubfilterDialog = createSubfiltersDialog(filter);
				selectSubfilterDialog.show();
			}
		} else if (tag == FILTER_TAG_ALL) {
			notifyOnFilterClicked(null, null);
		} else if (tag == FILTER_TAG_FAVORITE) {
			notifyOnFilterFavoriteClicked();
		} else {
			// Every other tag, including one set by addCustomFilter, is passed through unchanged.
			notifyOnFilterCustomClicked(tag);
		}
	}
	
	private void notifyOnFilterFavoriteClicked() {
		if (filterClickListener != null) {
			filterClickListener.onFavoriteFilterClicked();
		}
		
	}

	private void notifyOnFilterCustomClicked(Object filterTag) {
		if (filterClickListener != null) {
			filterClickListener.onCustomFilterClicked(filterTag);
		}
	}

	private void notifyOnFilterClicked(ButtonFilter filter, ButtonFilterItem subfilter) {
		// The tab is looked up by filter id. For the All case the filter is null, so no caption
		// changes and the listener still gets (null, null).
		TabView filterTab = getFilterTabView(filter);
		if (filterTab != null) {
			String tabCaption = filter.getName();
			if (subfilter != null) {
				// The caption prefers the subfilter's short name and falls back to its full name
				// when that is null or empty.
				tabCaption = subfilter.getShortName();
				if (tabCaption == null || tabCaption.isEmpty())
					tabCaption = subfilter.getName();
			}
			
			filterTab.setText(tabCaption);
			filterTab.setSubfilter(subfilter);
		}
		
		if (filterClickListener != null) {
			filterClickListener.onFilterClicked(filter, subfilter);
		}
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		// An exact width makes the content fill the viewport, so the tabs stretch instead of
		// leaving a gap.
		final boolean lockedExpanded = widthMode == MeasureSpec.EXACTLY;
		setFillViewport(lockedExpanded);

		final int tabCount = mTabLayout.getChildCount();
		if (tabCount > 0 && (widthMode == MeasureSpec.EXACTLY || widthMode == MeasureSpec.AT_MOST)) {
			// Gives each tab an equal share as a minimum. For example, 1080 px over 4 tabs gives
			// 270 px per tab.
			mMinTabWidth = MeasureSpec.getSize(widthMeasureSpec) / tabCount;
		} else {
			// A value of -1 switches the minimum off in TabView.onMeasure.
			mMinTabWidth = -1;
		}
			
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
	}

	@Override
	public void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	@SuppressLint("DefaultLocale")
	public void addFilter(final ButtonFilter filter) {
		TabView view = new TabView(getContext());
		view.setFocusable(true);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onTextViewClicked(v);
			}
		});
		view.setText(filter.getName());
		view.setTag(filter);
		// The index is the child position at add time. It stays equal to the tab's real position
		// only while tabs are appended and removed all together through clearTabs.
		view.mIndex = mTabLayout.getChildCount();
		List<ButtonFilterItem> subfilters = filter.getItems();
		if (subfilters != null && !subfilters.isEmpty()) {
			// An expand icon on the left marks filters that open a subfilter chooser.
			view.setCompoundDrawablesWithIntrinsicBounds(TAB_WITH_SUBFILTERS_ICON, 0, 0, 0);
		}
		mTabLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private TabView getFilterTabView(ButtonFilter filter) {
		TabView resultTab = null;
		
		if (filter != null && mTabLayout != null) {
			for (int i = 0; i < mTabLayout.getChildCount(); i++) {
				View child = mTabLayout.getChildAt(i);
				if (child != null && child instanceof TabView) {
					TabView view = (TabView) child;
					Object tag = view.getTag();
					if (tag != null && tag instanceof ButtonFilter) {
						ButtonFilter tagFilter = (ButtonFilter) tag;
						// Tabs are matched by filter id, not by object identity, so an equal
						// filter instance still finds its tab.
						if (tagFilter.getId() == filter.getId()) {
							resultTab = view;
							break;
						}
					}
 				}
			}
		}
		return resultTab;
	}

	public void addFavoriteFilter(CharSequence title) {
		addCustomFilter(title, FILTER_TAG_FAVORITE);
	}

	@SuppressLint("DefaultLocale")
	public void addCustomFilter(CharSequence title, Object tag) {
		TabView view = new TabView(getContext());
		view.setFocusable(true);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onTextViewClicked(v);
			}
		});
		view.setText(title);
		view.setTag(tag);
		view.mIndex = mTabLayout.getChildCount();
		mTabLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}
	
	public void addAllFilter(CharSequence title) {
		TabView view = new TabView(getContext());
		view.setFocusable(true);
		view.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				onTextViewClicked(v);
			}
		});
		view.setText(title);
		view.setTag(FILTER_TAG_ALL);
		view.mIndex = mTabLayout.getChildCount();
		mTabLayout.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setTabBackground(Drawable tabBackground) {
		mTabBackground = tabBackground;
	}
	
	public void setTextColors(ColorStateList textColors) {
		mTextColors = textColors;
	}

	public void setFilterClickListener(FilterBarItemClickListener clickListener) {
		filterClickListener = clickListener;
	}

	public void clearTabs() {
		mTabLayout.removeAllViews();
		// Resetting the index makes the next tap on any tab count as a new filter.
		mSelectedTabIndex = -1;
	}

	/**
	 * Marks the desired tab as selected.
	 * 
	 * @param idx
	 *            Index of the tab to select.
	 * @return true if a different tab than before is now selected.
	 */
	protected boolean setSelectedFilter(int idx) {
		// Reselecting the current index returns false, which onTextViewClicked uses to open the
		// subfilter dialog.
		boolean newFilter = idx != mSelectedTabIndex;
		
		mSelectedTabIndex = idx;
		final int tabCount = mTabLayout.getChildCount();
		for (int i = 0; i < tabCount; i++) {
			final View child = mTabLayout.getChildAt(i);
			final boolean isSelected = i == idx;
			child.setSelected(isSelected);
		}
		
		return newFilter;
	}
	
	public boolean applyFilter(int tabIndex) {
		boolean filterApplied = false;
		// An out-of-range index, or an empty bar, does nothing and returns false.
		if (tabIndex >= 0 && tabIndex <= mTabLayout.getChildCount() - 1) {
			onTextViewClicked(mTabLayout.getChildAt(tabIndex));
			animateToTab(tabIndex);
			filterApplied = true;
		}
		return filterApplied;
	}

	private void animateToTab(final int position) {
		final View tabView = mTabLayout.getChildAt(position);
		mTabSelector = new Runnable() {
			public void run() {
				// Centres the tab in the bar. For example, a tab with left 600 and width 200 in a
				// bar 1000 wide scrolls to 600 - 400 = 200. The runnable is posted so it runs
				// after layout has set these positions.
				final int scrollPos = tabView.getLeft() - (getWidth() - tabView.getWidth()) / 2;
				smoothScrollTo(scrollPos, 0);
				mTabSelector = null;
			}
		};
		post(mTabSelector);
	}

	private AlertDialog createSubfiltersDialog(final ButtonFilter filter) {
		CharSequence title = filter.getName();

		FilteredTabViewAdapter listAdapter = new FilteredTabViewAdapter(getContext(), title, filter);
		
		ListView listView = new ListView(getContext());
		listView.setAdapter(listAdapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				// The subfilter comes from the clicked row's tag, not from the position.
				ButtonFilterItem subfilter = (ButtonFilterItem) view.getTag();
				notifyOnFilterClicked(filter, subfilter);
				
				// Dismissing and clearing the field lets the next repeated tap build a fresh
				// dialog.
				if (selectSubfilterDialog != null) {
					selectSubfilterDialog.dismiss();
					selectSubfilterDialog = null;
				}
			}
		});

		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
		dialogBuilder.setTitle(title);
		dialogBuilder.setView(listView);
		dialogBuilder.setCancelable(true);

		return dialogBuilder.create();
	}
	
	class TabView extends TextView {
		/**
		 * Tab position, used by setSelectedFilter to mark selection.
		 */
		private int mIndex;
		/**
		 * Last chosen subfilter, reapplied when this tab is tapped again after another tab was
		 * selected.
		 */
		private ButtonFilterItem subfilter;

		@SuppressWarnings("deprecation")
		@SuppressLint({ "NewApi", "Override" })
		public TabView(Context context) {
			super(context, null, R.attr.vpiTabPageIndicatorStyle);

			if (mTabBackground != null) {
				// newDrawable gives each tab its own Drawable instance instead of sharing the one
				// passed to setTabBackground.
				final Drawable bg = mTabBackground.getConstantState().newDrawable();
				// setBackground exists only from Jelly Bean on, so older versions use the
				// deprecated setter.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
					setBackgroundDrawable(bg);
				else
					setBackground(bg);
			}
			
			if (mTextColors != null)
				setTextColor(mTextColors);
		}

		@Override
		public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			// We don't want the tab widths to be limited by the available screen width.
			super.onMeasure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), heightMeasureSpec);
			
			// After the unconstrained pass, the measured width is the tab's natural width. It is
			// raised to mMinTabWidth if that is larger and then measured again exactly. For
			// example, a natural 150 with a minimum of 270 becomes 270.
			final int desiredTabWidth = getMeasuredWidth();
			int minTabWidth = desiredTabWidth;
			
			if (mMinTabWidth > 0) {
				minTabWidth = Math.max(desiredTabWidth, mMinTabWidth);
			}
			super.onMeasure(MeasureSpec.makeMeasureSpec(minTabWidth, MeasureSpec.EXACTLY), heightMeasureSpec);
		}

		public int getIndex() {
			return mIndex;
		}
		
		public void setSubfilter(ButtonFilterItem subfilter) {
			this.subfilter = subfilter;
		}
		
		public ButtonFilterItem getSubfilter() {
			return subfilter;
		}
	}
}
