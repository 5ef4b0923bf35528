package com.miretra.mea2.models;

/**
 * An entry of the festival's information list: a link or a page.
 */
public interface InformationItem {

	long getId();

	String getTitle();

	int getWeight();
}
