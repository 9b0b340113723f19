/*
 * Receives task progress messages and a completion result, optionally with an object key.
 */
package com.veldevel.Common;

public interface TaskCallback {
    void progress(String message);
    void finished(boolean success);
    void finished(boolean success, String objectKey);
}
