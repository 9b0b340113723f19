package com.veldevel.UI.Actions.Chat;

import java.util.List;

/**
 * Runs the Chat UI.
 */
public interface ChatControllerUiApi
{
    public void finish();

    // false when the message could not be sent
    public boolean newMessageEntered(String msg);

    public List<ChatMessage> fetchMessagesFromCloud();

    public List<ChatMessage> fetchMessagesFromPrefsCache();
}
