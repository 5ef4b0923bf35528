package com.miretra.mea2.models;

import com.google.gson.annotations.SerializedName;

/**
 * One delegate chat message, read by Gson from the chat server's "messages". A message sent to a
 * user names the receiver in "to"; a message sent to a room names the room in "room".
 */
public class ChatMessage {

	@SerializedName("id")
	private long id;

	@SerializedName("from")
	private String from;

	@SerializedName("fromPageId")
	private long fromPageId;

	@SerializedName("to")
	private String to;

	@SerializedName("room")
	private String room;

	@SerializedName("message")
	private String message;

	@SerializedName("timestamp")
	private long timestamp;

	public long getId() {
		return id;
	}

	public String getFrom() {
		return from;
	}

	public long getFromPageId() {
		return fromPageId;
	}

	public String getTo() {
		return to;
	}

	public String getRoom() {
		return room;
	}

	public String getMessage() {
		return message;
	}

	public long getTimestamp() {
		return timestamp;
	}
}
