package com.miretra.mea2.activities.fragments;

import android.support.v4.app.Fragment;

/**
 * One tab of a pager: a title and a fragment that is built on first use and then kept.
 */
public abstract class TabContent
{
	private final CharSequence title;
	private Fragment content;

	public TabContent(CharSequence title)
	{
		this.title = title;
	}

	public CharSequence getTitle()
	{
		return title;
	}

	public Fragment getContent()
	{
		if (content == null)
		{
			content = buildContent();
		}
		return content;
	}

	public boolean hasContent()
	{
		return content != null;
	}

	public abstract Fragment buildContent();

	public void refreshContent()
	{
	}
}
