/*
 * Detail button read by Gson with its function, position and weight; it has no title and orders
 * itself by weight.
 */
package com.miretra.mea2.models;

import com.google.gson.annotations.SerializedName;

public class GsonDetailButton
	implements IDetailButton
{
	@SerializedName("function")
	private IDetailButton.Function function;
	
	@SerializedName("position")
	private IDetailButton.Position position;
	
	@SerializedName("weight")
	private int weight;
	
	public IDetailButton.Function getFunction()
	{
		return function;
	}
	
	public IDetailButton.Position getPosition()
	{
		return position;
	}
	
	public int getWeight()
	{
		return weight;
	}

    public String getTitle()
    {
        return null;
    }
    
	/**
	 * Sorts ascending by weight, with null treated as smaller: weights 2 and 7 give -5, and null
	 * gives 1.
	 */
	public int compareTo(IDetailButton other)
	{
        return other == null ? 1 : getWeight() - other.getWeight();
	}
}
