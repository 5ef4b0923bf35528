package com.miretra.mea2.models;

import java.util.Comparator;

/**
 * A sponsor of the festival, shown in the sponsor list and on its own page.
 */
public interface Sponsor {

	/**
	 * Lightest weight first.
	 */
	Comparator<Sponsor> SORT_WEIGHT = new Comparator<Sponsor>() {
		@Override
		public int compare(Sponsor lhs, Sponsor rhs) {
			return lhs.getWeight() < rhs.getWeight() ? -1 : (lhs.getWeight() > rhs.getWeight() ? 1 : 0);
		}
	};

	long getId();

	String getTitle();

	/**
	 * HTML text.
	 */
	String getDescription();

	int getWeight();
}
