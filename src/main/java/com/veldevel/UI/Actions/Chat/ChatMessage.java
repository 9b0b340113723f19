/*
 * Holds one chat list row as display strings (text, sender name, formatted time) plus flags that
 * choose how ChatHistoryAdapter draws it.
 */
package com.veldevel.UI.Actions.Chat;

public class ChatMessage {
    String message;
    String sender;
    String dateTime;
    boolean isMine;
    /**
     * Set for rows ChatActivity makes itself, such as the sending status or blank padding, which
     * are drawn as a status line.
     */
    boolean isStatusMessage;

    public ChatMessage(String message, String sender, String dateTime, boolean isMine, boolean isStatus) {
        super();
        this.message = message;
        this.sender = sender;
        this.dateTime = dateTime;
        this.isMine = isMine;
        this.isStatusMessage = isStatus;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message)
    {
        this.message = message;
    }

    public String getDateTime() {return dateTime;}
    public String getSender() {return sender;}

    public boolean isMine() {return isMine;}

    public boolean isStatusMessage() {return isStatusMessage;}
}
