/*
 * Process-wide singleton that polls the CMS for the chat messages of one delegate page. `start`
 * records the page and user, builds a new `CmsService`, loads the stored message container and the
 * festival id, then posts an immediate fetch on a `Handler`. Each fetch asks for messages newer
 * than the container's largest timestamp, merges them into the container, persists the container
 * through `AppState`, notifies the listener when any thread changed, and posts the next fetch
 * after the poll interval. `stop` clears `running` and removes pending posts, which ends the
 * chain. `start`, `stop` and reply handling lock on the static `syncRoot`.
 */
package com.miretra.mea2.services;

import android.content.Context;
import android.os.Handler;

import com.miretra.mea2.AppState;
import com.miretra.mea2.ChatMessageContainer;
import com.miretra.mea2.models.ChatMessageList;
import com.google.gson.Gson;

import java.util.Set;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DelegateMessagesService {
    /**
     * 30000 ms, i.e. one poll every 30 seconds.
     */
    public final static long DEFAULT_MESSAGES_POLL_INTERVAL = 30000;

    public interface UpdateListener {
        void onNewUnreadMessages();
    }

    private final static Object syncRoot = new Object();
    private boolean running;
    private long delegatePageId;
    private String chatUserName;
    private final AppState appState;
    private long appId;
    private UpdateListener listener;
    private ChatMessageContainer messageContainer;
    private long messagesPollInterval;
    private CmsService cmsService;
    /**
     * Bound to the looper of the thread that creates the singleton, so every scheduled fetch runs
     * on that thread.
     */
    private final Handler handler = new Handler();

    private static DelegateMessagesService instance;

    private DelegateMessagesService(Context context) {
        appState = new AppState(context);
        setMessagesPollInterval(DEFAULT_MESSAGES_POLL_INTERVAL);
    }

    /**
     * Only the first caller's context is used; contexts passed to later calls are ignored.
     */
    public static DelegateMessagesService getInstance(Context context) {
        if (instance == null) {
            instance = new DelegateMessagesService(context);
        }

        return instance;
    }

    public void setListener(UpdateListener listener) {
        this.listener = listener;
    }

    public void start(long delegatePageId, String chatUserName) {
        synchronized (syncRoot) {
            // Restarting with the same page is a no-op. A different page stops the current
            // polling, dropping its pending fetch, then starts again.
            if (isRunning()) {
                if (delegatePageId == this.delegatePageId)
                    return;

                stop();
            }

            this.delegatePageId = delegatePageId;
            this.chatUserName = chatUserName;
            // A new service object per start lets reply callbacks detect that they belong to an
            // earlier start.
            this.cmsService = createCmsService();

            // May be null when nothing is stored; the success callback then creates a container.
            this.messageContainer = appState.getDelegateMessageContainer(delegatePageId);
            this.appId = appState.loadData().getFestival().getId();

            // A delay of 0 posts the first fetch immediately.
            scheduleNextFetch(0);
            this.running = true;
        }
    }

    private CmsService createCmsService() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setConverter(new StringConverter())
                .setEndpoint("http://cms.example:8080")
        .build();
        return restAdapter.create(CmsService.class);
    }

    public void stop() {
        synchronized (syncRoot) {
            this.running = false;
            // A null token removes every pending callback and message on this handler.
            handler.removeCallbacksAndMessages(null);
        }
    }

    public boolean isRunning() {
        return running;
    }

    private void fetchAndProcessMessages() {
        // With no container the request uses `since=0`.
        long timeStamp = 0;
        if (messageContainer != null) {
            timeStamp = messageContainer.getMaxTimeStamp();
        }

        // A reply to a fetch of an earlier start (each start makes a new cmsService) is dropped, so
        // only the current start's chain polls on.
        final CmsService fetchService = cmsService;
        cmsService.getDelegateMessages(appId, this.delegatePageId, chatUserName, 1, timeStamp,
        new Callback<String>() {
            @Override
            public void success(String data, Response response) {
                // Replies that arrive after `stop`, or that belong to a replaced service, are
                // ignored and do not reschedule.
                if (!running || fetchService != cmsService)
                    return;

                synchronized (syncRoot) {
                    try {
                        Gson gson = new Gson();
                        ChatMessageList list = gson.fromJson(data, ChatMessageList.class);
                        // Returning here still passes through `finally`, so polling continues
                        // after an empty reply.
                        if (list == null)
                            return;

                        if (messageContainer == null) {
                            messageContainer = new ChatMessageContainer(delegatePageId);
                        }

                        // Both updates read the same message list; each returns the keys of the
                        // threads it changed.
                        Set<Long> updatedUserMessageThreads = messageContainer.updateUserMessages(list.getMessages(), chatUserName);
                        Set<String> updatedRoomMessageThreads = messageContainer.updateRoomMessages(list.getMessages(), chatUserName);
                        appState.setDelegateMessageRecords(messageContainer);

                        if (!updatedUserMessageThreads.isEmpty() || !updatedRoomMessageThreads.isEmpty()) {
                            if (listener != null)
                                listener.onNewUnreadMessages();
                        }
                    } finally {
                        // Rescheduling in `finally` keeps polling alive even if parsing or merging
                        // throws.
                        if (running) {
                            scheduleNextFetch(messagesPollInterval);
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!running || fetchService != cmsService)
                    return;

                // A failed request is retried after the normal poll interval.
                if (running) {
                    scheduleNextFetch(messagesPollInterval);
                }
            }
        });
    }

    private void scheduleNextFetch(long delay) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                fetchAndProcessMessages();
            }
        }, delay);
    }

    public long getMessagesPollInterval() {
        return messagesPollInterval;
    }

    public void setMessagesPollInterval(long messagesPollInterval) {
        // Zero is allowed and makes each fetch follow the previous reply with no delay.
        if (messagesPollInterval < 0) {
            throw new IllegalArgumentException("messagesPollInterval must be >= 0");
        }

        this.messagesPollInterval = messagesPollInterval;
    }

    /**
     * Reports false until a container has been loaded or created.
     */
    public boolean hasUnreadUserMessages(long fromPageId) {
        return this.messageContainer == null
                ? false
                : this.messageContainer.hasUnreadUserMessages(fromPageId);
    }

    public boolean hasUnreadRoomMessages(String roomName) {
        return this.messageContainer == null
                ? false
                : this.messageContainer.hasUnreadRoomMessages(roomName);
    }

    public void markAsRead(long fromPageId) {
        if (messageContainer != null) {
            messageContainer.markAsRead(fromPageId);
            // Both overloads are called, with the id and with its decimal string, e.g. 42 and
            // "42".
            messageContainer.markAsRead(Long.toString(fromPageId));
        }
    }

    public long getDelegatePageId() {
        return this.delegatePageId;
    }
}
