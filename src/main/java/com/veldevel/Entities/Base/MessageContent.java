/*
 * Holds a message's raw text as an immutable value built through makeNew. toString returns that
 * text, and equality and hashing are based on it.
 */
package com.veldevel.Entities.Base;

import java.util.Objects;

public class MessageContent {
    public static MessageContent makeNew(String content) {
        return new MessageContent(content);
    }

    public String toString() {
        return rawContent;
    }

    @Override
    public boolean equals(Object other) {
        //Message content is immutable so only compare content
        boolean ret = false;
        if (other instanceof MessageContent) {
            MessageContent otherMsg = (MessageContent) other;
            if (otherMsg != null && this.rawContent.equals(otherMsg.rawContent)) {
                ret = true;
            }
        }

        return ret;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode yields 0 when rawContent is null.
        return Objects.hashCode(this.rawContent);
    }


    /**
     * Protected, so outside code builds instances through makeNew while subclasses can still call
     * it.
     */
    protected MessageContent(String content) {
        rawContent = content;
    }

    private String rawContent;
}
