package com.miretra.mea2;

import com.miretra.mea2.models.ChatMessage;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The chat state of one checked-in delegate: for each private thread (keyed by the other
 * delegate's page id) and each group room (keyed by room name, the page id as text) the time of
 * the newest message from someone else and the time up to which it was read. Kept by AppState as
 * JSON, so the unread marks survive a restart.
 */
public class ChatMessageContainer {
	private long delegatePageId;
	private long maxTimeStamp;
	private Map<Long, MessageThread> userThreads = new HashMap<Long, MessageThread>();
	private Map<String, MessageThread> roomThreads = new HashMap<String, MessageThread>();

	private static class MessageThread {
		long lastMessageTime;
		long lastReadTime;
	}

	public ChatMessageContainer(long delegatePageId) {
		this.delegatePageId = delegatePageId;
	}

	public long getDelegatePageId() {
		return delegatePageId;
	}

	/**
	 * The newest timestamp of any message seen, sent or received; the next poll asks for messages
	 * since then.
	 */
	public long getMaxTimeStamp() {
		return maxTimeStamp;
	}

	/**
	 * Takes in the private messages (those without a room) sent to this delegate by others.
	 *
	 * @return the page ids of the senders whose threads got a new message
	 */
	public synchronized Set<Long> updateUserMessages(List<ChatMessage> messages, String chatUserName) {
		return updateThreads(messages, chatUserName, false, userThreads);
	}

	/**
	 * Takes in the group room messages sent by others.
	 *
	 * @return the names of the rooms that got a new message
	 */
	public synchronized Set<String> updateRoomMessages(List<ChatMessage> messages, String chatUserName) {
		return updateThreads(messages, chatUserName, true, roomThreads);
	}

	/**
	 * Notes every message's time, then moves each thread (rooms or private ones) forward to the
	 * newest message someone else sent in it.
	 */
	@SuppressWarnings("unchecked")
	private <K> Set<K> updateThreads(List<ChatMessage> messages, String chatUserName, boolean rooms,
			Map<K, MessageThread> threads) {
		Set<K> updated = new HashSet<K>();
		if (messages == null) {
			return updated;
		}
		for (ChatMessage message : messages) {
			if (message == null) {
				continue;
			}
			noteTimeStamp(message);
			if (isRoomMessage(message) != rooms || isOwn(message, chatUserName)) {
				continue;
			}
			K key = (K) (rooms ? message.getRoom() : Long.valueOf(message.getFromPageId()));
			MessageThread thread = threads.get(key);
			if (thread == null) {
				thread = new MessageThread();
				threads.put(key, thread);
			}
			if (message.getTimestamp() > thread.lastMessageTime) {
				thread.lastMessageTime = message.getTimestamp();
				updated.add(key);
			}
		}
		return updated;
	}

	public synchronized boolean hasUnreadUserMessages(long fromPageId) {
		return isUnread(userThreads.get(fromPageId));
	}

	public synchronized boolean hasUnreadRoomMessages(String roomName) {
		return isUnread(roomThreads.get(roomName));
	}

	public synchronized void markAsRead(long fromPageId) {
		markAsRead(userThreads.get(fromPageId));
	}

	public synchronized void markAsRead(String roomName) {
		markAsRead(roomThreads.get(roomName));
	}

	private void noteTimeStamp(ChatMessage message) {
		if (message.getTimestamp() > maxTimeStamp) {
			maxTimeStamp = message.getTimestamp();
		}
	}

	private static boolean isRoomMessage(ChatMessage message) {
		return message.getRoom() != null && !message.getRoom().isEmpty();
	}

	private boolean isOwn(ChatMessage message, String chatUserName) {
		return message.getFromPageId() == delegatePageId
			|| (chatUserName != null && chatUserName.equals(message.getFrom()));
	}

	private static boolean isUnread(MessageThread thread) {
		return thread != null && thread.lastMessageTime > thread.lastReadTime;
	}

	private static void markAsRead(MessageThread thread) {
		if (thread != null) {
			thread.lastReadTime = thread.lastMessageTime;
		}
	}
}
