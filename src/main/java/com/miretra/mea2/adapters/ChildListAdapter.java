/*
 * Lists festival children for selection, moving up to three featured children into a separated top
 * section and treating the first row as the default. The constructor reorders the children once
 * and sets topItemsCount and defaultChildId, which getView reads. When a countdown interval is
 * set, binding the default row starts a single timer that selects that child when it runs out. A
 * click and the timer both go through onChildClicked, which cancels the timer and reports to the
 * listener.
 */
package com.miretra.mea2.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.CountDownTimer;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.models.Festival;
import com.miretra.util.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ChildListAdapter extends BaseAdapter
{
	/**
	 * An interval of zero turns the auto-select countdown off, and any other value is a number of
	 * seconds.
	 */
	public static final int COUNTDOWN_DISABLED = 0;

	private int countDownInterval = COUNTDOWN_DISABLED;

	private final LayoutInflater inflater;
	private final ImageLoader loader;
	private final List<Festival.Child> children;
	private final Long defaultChildId;
	/**
	 * Number of featured rows at the top of the list, from zero to three, set by reorderChildren.
	 */
	private int topItemsCount;

	private final Context context;

	private CountDownTimer timer;
	private TextView countdownTextView;
	private ChildListAdapterListener listener;

	public ChildListAdapter(Activity parentActivity, List<Festival.Child> children, long closestByPlaceChildId, long closestByAverageChildId, long lastChildId, ChildListAdapterListener listener)
	{
		this.inflater = (LayoutInflater) parentActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.children = reorderChildren(closestByPlaceChildId, closestByAverageChildId, lastChildId, children);
		// The first child after reordering is the default row; an empty list has none.
		this.defaultChildId = this.children.isEmpty() ? null : this.children.get(0).getId();
		this.loader = new ImageLoader(parentActivity);
		this.context = parentActivity;
		this.listener = listener;
	}

	/**
	 * Pulls out the children matching the three ids, keeps the rest in their given order, and puts
	 * the matches in front in the order place, average, last selected. For ids 1 to 5 with place
	 * 3, average 5 and last 1, the rest are [2, 4]. Each insert then gives [1, 2, 4], [5, 1, 2, 4]
	 * and finally [3, 5, 1, 2, 4], with topItemsCount 3. A child matching several ids is caught
	 * only by the first test, so it appears once, and null children are dropped.
	 */
	private List<Festival.Child> reorderChildren(long closestByPlaceChildId, long closestByAverageChildId, long lastChildId, List<Festival.Child> children)
	{
		List<Festival.Child> res = new ArrayList<Festival.Child>();
		Festival.Child closestByPlace = null;
		Festival.Child closestByAverage = null;
		Festival.Child latestSelected = null;

		for (Festival.Child child : children)
		{
			if (child != null)
			{
				if (child.getId() == closestByPlaceChildId)
				{
					closestByPlace = child;
				}
				else if (child.getId() == closestByAverageChildId)
				{
					closestByAverage = child;
				}
				else if (child.getId() == lastChildId)
				{
					latestSelected = child;
				}
				else
				{
					res.add(child);
				}
			}
		}

		//calculate the number of top items
		topItemsCount = 0;
		if (latestSelected != null)
		{
			res.add(0, latestSelected);
			topItemsCount++;
		}
		if (closestByAverage != null && closestByAverage != latestSelected)
		{
			res.add(0, closestByAverage);
			topItemsCount++;
		}
		if (closestByPlace != null && closestByPlace != closestByAverage && closestByPlace != latestSelected)
		{
			res.add(0, closestByPlace);
			topItemsCount++;
		}

		return res;
	}

	@Override
	public int getCount()
	{
		return this.children == null ? 0 : this.children.size();
	}

	@Override
	public Object getItem(int position)
	{
		return this.children == null || position < 0 || position > this.children.size() - 1 ? null : this.children.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return this.children == null || position < 0 || position > this.children.size() - 1 ? -1 : this.children.get(position).getId();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			convertView = inflater.inflate(R.layout.child_selection_list_item, null);
		}
		else
		{
			// A recycled row may have been the default row, so its indicator is hidden again
			// before this child is checked.
			View defaultItemIndicatorContainer = convertView.findViewById(R.id.child_selection_list_item_default_indicator_container);
			defaultItemIndicatorContainer.setVisibility(View.GONE);
		}

		View sectionsSeparator = convertView.findViewById(R.id.child_selection_list_sections_separator);
		sectionsSeparator.setVisibility(View.GONE);

		Festival.Child child = (Festival.Child) getItem(position);
		convertView.setTag(child);

		if (child.getId() == defaultChildId)
		{
			convertView.findViewById(R.id.child_selection_list_item_default_indicator_container).setVisibility(View.VISIBLE);
			// Rebinding the default row points countdownTextView at the newest view, which the
			// running timer writes to.
			if (countDownInterval != COUNTDOWN_DISABLED)
			{
				convertView.findViewById(R.id.child_selection_list_item_countdown_text).setVisibility(View.VISIBLE);

				countdownTextView = (TextView) convertView.findViewById(R.id.child_selection_list_item_countdown_text);
				startSelectCountDownTimer(child, countdownTextView);
			}
		}

		TextView titleView = (TextView) convertView.findViewById(R.id.child_selection_list_item_description_text);
		titleView.setText(child.getTitle());

		convertView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onChildClicked((Festival.Child) v.getTag());
			}
		});

		// The separator goes under the last featured row; with no featured rows topItemsCount - 1
		// is -1, so it never shows.
		if (position == topItemsCount - 1)
		{
			sectionsSeparator.setVisibility(View.VISIBLE);
		}

		return convertView;
	}

	private void startSelectCountDownTimer(final Festival.Child child, final TextView countdownTextView)
	{
		// Only one timer is ever created, and cancelling does not clear the field, so after a
		// click or a finish the countdown does not restart on later binds.
		if (timer == null)
		{
			// An interval of 5 gives a 5000 ms countdown that ticks once a second.
			timer = new CountDownTimer(countDownInterval * DateUtils.SECOND_IN_MILLIS, DateUtils.SECOND_IN_MILLIS)
			{
				@Override
				public void onTick(long millisUntilFinished)
				{
					// Shows whole seconds left, truncated, so 4300 ms shows 4. The text view is the
					// one the default row was last bound to.
					ChildListAdapter.this.countdownTextView.setText(Integer.toString((int) (millisUntilFinished / DateUtils.SECOND_IN_MILLIS)));
				}

				@Override
				public void onFinish()
				{
					ChildListAdapter.this.countdownTextView.setText("");
					// When time runs out, the default child is selected as if the user had clicked
					// it.
					onChildClicked(child);
				}
			}.start();
		}
	}

	private void onChildClicked(Festival.Child child)
	{
		// Cancelling first keeps the timer from firing a second selection after a click.
		cancelAutoSelectTimer();
		if (listener != null)
		{
			listener.onItemSelected(child);
		}
	}

	public void cancelAutoSelectTimer()
	{
		if (timer != null)
		{
			timer.cancel();
		}
	}

	public int getCountDownInterval()
	{
		return countDownInterval;
	}

	/**
	 * Takes effect the next time the default row is bound, and only if no timer has been created
	 * yet.
	 */
	public void setCountDownInterval(int countDownInterval)
	{
		this.countDownInterval = countDownInterval;
	}

	public interface ChildListAdapterListener
	{
		void onItemSelected(Festival.Child child);
	}
}
