package com.miretra.mea2.adapters;

/**
 * The header of one group of list rows. Two headers with equal grouping keys head the same group.
 */
public abstract class HeaderData<T>
{
	abstract Object getGroupingKey();

	@Override
	public boolean equals(Object other)
	{
		if (other == this)
		{
			return true;
		}
		if (other == null || other.getClass() != getClass())
		{
			return false;
		}
		Object key = getGroupingKey();
		Object otherKey = ((HeaderData<?>) other).getGroupingKey();
		return key == null ? otherKey == null : key.equals(otherKey);
	}

	@Override
	public int hashCode()
	{
		Object key = getGroupingKey();
		return key == null ? 0 : key.hashCode();
	}
}
