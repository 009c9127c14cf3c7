package com.ixvatro.common.http;

/**
 * Receives intermediate content a request publishes while it runs (main thread).
 */
public interface LiveUpdateListener {
    void onContentUpdate(Object source, Object newContent);
}
