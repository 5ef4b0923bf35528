/*
 * ButtonFilter backed by Gson-filled id, weight and matching-id fields; name, icon and items
 * return fixed values instead of stored data.
 */
package com.miretra.mea2.models;

import java.util.List;

public class GsonButtonFilter
	implements ButtonFilter
{
	private long id;
	private int weight;
	private long[] matchingIds;

	public long[] getMatchingIds()
	{
		return matchingIds;
	}
	
	public long getId()
	{
		return id;
	}
	
	public int getWeight()
	{
		return weight;
	}
	
	public String getName()
	{
		return "ABC";
	}
	
	public Image getIcon()
	{
		return null;
	}

    public List<ButtonFilterItem> getItems()
    {
        return null;
    }
}
