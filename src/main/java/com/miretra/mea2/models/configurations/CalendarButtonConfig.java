/*
 * Describes the settings a calendar button reads: how entries are ordered, which tags filter them,
 * a featured tag and the sort direction. Ordering maps the configuration's text values to
 * constants.
 */
package com.miretra.mea2.models.configurations;

public interface CalendarButtonConfig {

	public static enum Ordering {
		CHRONOLOGICAL("chronological"),
		ALPHABETICAL("alphabetical"),
		DRAG_N_DROP("drag-n-drop");

		private String stringValue;
		/**
		 * The flag is stored on the shared enum constant and starts false, so a setAscending call
		 * is seen by every user of that constant.
		 */
		private boolean ascending;

		private Ordering(String stringValue) {
			this.stringValue = stringValue;
			this.ascending = false;
		}

		public String getStringValue() {
			return this.stringValue;
		}

		public boolean isAscending() {
			return this.ascending;
		}

		public void setAscending(boolean ascending) {
			this.ascending = ascending;
		}

		/**
		 * Matching ignores case, and null or unrecognised text returns null. For example,
		 * "Alphabetical" gives ALPHABETICAL and "date" gives null.
		 */
		public static Ordering fromStringValue(String stringValue) {
			Ordering foundOrdering = null;

			if (stringValue != null) {
				for (Ordering ordering : Ordering.values()) {
					if (stringValue.equalsIgnoreCase(ordering.stringValue)) {
						foundOrdering = ordering;
						break;
					}
				}
			}

			return foundOrdering;
		}
	}

	public CalendarButtonConfig.Ordering getOrdering();

	public long[] getFilterTagIds();

	public long getFeaturedTagId();

	public boolean isAscending();
}
