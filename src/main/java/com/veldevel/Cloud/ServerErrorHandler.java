/*
 * Callback for a server error, given a tag, the request address and the raw reply.
 */
package com.veldevel.Cloud;

public interface ServerErrorHandler {
    void handle(Object tag, String url, String wire);
}
