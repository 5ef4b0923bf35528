/*
 * Defines the contract for map button settings: an ordering, drawn from a two-value enum that maps
 * configuration text to constants, and a separate ascending flag.
 */
package com.miretra.mea2.models.configurations;

public interface MapButtonConfig {

	public static enum Ordering {
		ALPHABETICAL("alphabetical"), DRAG_N_DROP("drag-n-drop");

		private String stringValue;
		/**
		 * The flag lives on the shared enum constant and starts false, so setAscending changes it
		 * for every user of that constant.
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
		 * Matching ignores case, and null or unknown text, such as "chronological", returns null.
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

	public MapButtonConfig.Ordering getOrdering();

	public boolean isAscending();

}
