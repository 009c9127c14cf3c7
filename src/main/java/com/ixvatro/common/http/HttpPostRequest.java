package com.ixvatro.common.http;

/**
 * A plain POST of a byte body to a URL.
 */
public class HttpPostRequest extends HttpRequest {

    private HttpPostRequest(String url, byte[] body, String contentType, IHttpListener listener) {
        super(listener);
        this.url = url;
        this.postBody = body;
        this.contentType = contentType;
    }

    /** Posts body to url (content type default "application/json") and reports to listener. */
    public static void request(String url, byte[] body, String contentType, IHttpListener listener) {
        new HttpPostRequest(url, body, contentType, listener).start();
    }
}
