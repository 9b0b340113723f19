package com.veldevel.UI.Actions.Chat;

import java.util.List;

/**
 * Runs the Chat UI.
 */
public interface ChatControllerUiApi
{
    public void finish();

    public void newMessageEntered(String msg);

    public List<ChatMessage> fetchMessagesFromCloud();

    public List<ChatMessage> fetchMessagesFromPrefsCache();
}
