/*
 * Named, weighted filter entry with tag ids; comparable so items can be sorted.
 */
package com.miretra.mea2.models;

public interface ButtonFilterItem
	extends Comparable<ButtonFilterItem>
{
	String getName();
	long[] getTagIds();
	int getWeight();
	String getShortName();
}
