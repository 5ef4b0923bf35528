package com.miretra.mea2.adapters;

/**
 * Hands the featured events adapter to the gallery dialog, which may be recreated by the
 * framework and then cannot get it through a constructor.
 */
public class FeaturedEventsImageAdapterManager
{
	private static final FeaturedEventsImageAdapterManager instance = new FeaturedEventsImageAdapterManager();

	private FeaturedEventsImageAdapter adapter;

	public static FeaturedEventsImageAdapterManager getInstance()
	{
		return instance;
	}

	public FeaturedEventsImageAdapter getAdapter()
	{
		return adapter;
	}

	public void setAdapter(FeaturedEventsImageAdapter adapter)
	{
		this.adapter = adapter;
	}
}
