package com.miretra.mea2.activities.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.miretra.mea.app.R;
import com.miretra.mea2.adapters.FeaturedEventsImageAdapter;
import com.miretra.mea2.adapters.FeaturedEventsImageAdapterManager;

/**
 * A swipeable gallery of the featured events. Its adapter comes from
 * FeaturedEventsImageAdapterManager, so a recreated dialog finds it again.
 */
public class FeaturedEventsGalleryDialog extends DialogFragment
{
	private ViewPager pager;

	public FeaturedEventsGalleryDialog()
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_TITLE, 0);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.featured_events_gallery, container, false);
		pager = (ViewPager) view.findViewById(R.id.featured_events_pager);

		FeaturedEventsImageAdapter adapter = FeaturedEventsImageAdapterManager.getInstance().getAdapter();
		if (adapter == null)
		{
			// Nothing to show, e.g. after the process was restarted.
			dismiss();
		}
		else
		{
			pager.setAdapter(adapter);
		}
		return view;
	}

	@Override
	public void onDestroyView()
	{
		// The adapter outlives this view and is shown again by the next dialog view.
		pager.setAdapter(null);
		super.onDestroyView();
	}
}
