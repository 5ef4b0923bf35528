/*
 * Gson wrapper that reads the "messages" array of a JSON object into a list.
 */
package com.miretra.mea2.models;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ChatMessageList
{
    @SerializedName("messages")
    private List<ChatMessage> messages;

    public List<ChatMessage> getMessages()
    {
        return messages;
    }
}
