package com.miretra.mea2.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miretra.mea.app.R;
import com.miretra.mea2.models.Event;
import com.miretra.mea2.models.Image;
import com.miretra.util.ImageLoader;

import java.util.List;

/**
 * Pages of the featured events gallery: each shows an event's best-fitting photo and its title. A
 * tap reports the event as clicked, an upward fling as swiped up.
 */
public class FeaturedEventsImageAdapter extends PagerAdapter
{
	public interface FeaturedEventsImageAdapterClickListener
	{
		void onFeaturedEventsImageAdapterEventSwipeUp(Event event);

		void onFeaturedEventsImageAdapterEventClicked(Event event);
	}

	private final Context context;
	private final List<Event> events;
	private final ImageLoader imageLoader;
	private FeaturedEventsImageAdapterClickListener resultListener;

	/**
	 * A null list gives an empty gallery.
	 */
	public FeaturedEventsImageAdapter(Context context, List<Event> events)
	{
		this.context = context;
		this.events = events;
		this.imageLoader = new ImageLoader(context);
	}

	public void setResultListener(FeaturedEventsImageAdapterClickListener resultListener)
	{
		this.resultListener = resultListener;
	}

	@Override
	public int getCount()
	{
		return events == null ? 0 : events.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		final Event event = events.get(position);
		View view = LayoutInflater.from(context).inflate(R.layout.featured_events_item, container, false);

		((TextView) view.findViewById(R.id.featured_event_title)).setText(event.getTitle());

		List<Image> photos = event.getPhotos();
		if (photos != null && !photos.isEmpty())
		{
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			Image image = ImageLoader.findBestFit(photos, metrics.widthPixels, metrics.heightPixels);
			imageLoader.loadInto(image.getSafeURL(), view.findViewById(R.id.featured_event_image));
		}

		view.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (resultListener != null)
				{
					resultListener.onFeaturedEventsImageAdapterEventClicked(event);
				}
			}
		});

		final GestureDetector swipeDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY)
			{
				boolean upward = velocityY < 0 && Math.abs(velocityY) > Math.abs(velocityX);
				if (upward && resultListener != null)
				{
					resultListener.onFeaturedEventsImageAdapterEventSwipeUp(event);
				}
				return upward;
			}
		});
		// Returning false lets the view still see the touch as a click when it was no upward fling.
		view.setOnTouchListener(new View.OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent motionEvent)
			{
				return swipeDetector.onTouchEvent(motionEvent);
			}
		});

		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);
	}
}
