package com.zendeto.androidlelibrary.model;

/**
 * The outcome of one HTTP request: its URL, status code, body text and the exception that
 * stopped it, if any.
 */
public class HttpModel {

    private String url;
    private int statusCode;
    private String response;
    private Exception exception;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    /**
     * The body text.
     */
    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }

    /**
     * True for a 2xx status.
     */
    public boolean isSuccess() {
        return statusCode >= 200 && statusCode < 300;
    }

    /**
     * True for status 401: the server did not accept the credentials or the session.
     */
    public boolean isUnauthorized() {
        return statusCode == 401;
    }
}
