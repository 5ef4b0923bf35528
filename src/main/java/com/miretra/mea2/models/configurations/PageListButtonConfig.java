/*
 * Defines the contract for page list button settings: ordering, tag ids, source, chat mode, media
 * options, tag strips and group headers. Two enums map configuration text to constants, and their
 * fromStringValue methods ignore case and return null for null or unknown text.
 */
package com.miretra.mea2.models.configurations;

public interface PageListButtonConfig {

	public static enum Ordering {
		ALPHABETICAL("alphabetical"),
		DRAG_N_DROP("drag-n-drop"),
		SEQUENTIAL("sequential"),
		WEIGHT("weight"),
		MERGED("merged");

		private String stringValue;
		private boolean ascending;

		private Ordering(String stringValue) {
			this.stringValue = stringValue;
			// Unlike the calendar and map orderings, this ordering starts ascending.
			this.ascending = true;
		}

		public String getStringValue() {
			return this.stringValue;
		}

		public boolean isAscending() {
			return this.ascending;
		}

		/**
		 * Returns the constant itself so the call can be chained, for example
		 * Ordering.WEIGHT.setAscending(false). The flag is shared by every user of that constant.
		 */
		public Ordering setAscending(boolean ascending) {
			this.ascending = ascending;
			return this;
		}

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

	public static enum ChatType {
		NONE("none"), DELEGATES("delegates"), PER_PAGE("perpage");

		private String stringValue;

		private ChatType(String stringValue) {
			this.stringValue = stringValue;
		}

		public String getStringValue() {
			return this.stringValue;
		}

		public static ChatType fromStringValue(String stringValue) {
			ChatType foundChatType = null;

			if (stringValue != null) {
				for (ChatType chatType : ChatType.values()) {
					if (stringValue.equalsIgnoreCase(chatType.stringValue)) {
						foundChatType = chatType;
						break;
					}
				}
			}

			return foundChatType;
		}

		@Override
		public String toString() {
			// Returns the configuration text, so a printed or concatenated ChatType, such as
			// PER_PAGE as "perpage", reads back through fromStringValue to the same constant.
			return this.getStringValue();
		}
	}

	public PageListButtonConfig.Ordering getOrdering();

	public long[] getTagIds();

	public String getSource();

	public ChatType getChat();

	public String getMediaTemplate();

	public String getMediaTagStrip();

	public boolean isChatEnabled();

	public String getTagStrip();

	public boolean isDisplayGroupHeaders();
}
