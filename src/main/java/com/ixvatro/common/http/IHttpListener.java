package com.ixvatro.common.http;

/**
 * Receives the outcome of an {@link HttpRequest}, always on the main thread.
 */
public interface IHttpListener {
    void onAborted(HttpRequest request);

    void onContentUpdate(HttpRequest request);

    void onResponseReceived(HttpRequest request);
}
