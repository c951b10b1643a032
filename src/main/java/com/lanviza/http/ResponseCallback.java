package com.lanviza.http;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

/**
 * Receives the outcome of an HttpRequestTask. The task calls the send methods on its own thread;
 * each hands on to an on... hook for subclasses to override. A status of 300 or more is a failure.
 */
public class ResponseCallback {

    public void onStart() {
    }

    public void onFinish() {
    }

    public void onSuccess(int statusCode, String content) {
    }

    public void onFailure(Throwable error, String content) {
    }

    protected void sendStartMessage() {
        onStart();
    }

    protected void sendFinishMessage() {
        onFinish();
    }

    protected void sendFailureMessage(Throwable error, String responseBody) {
        onFailure(error, responseBody);
    }

    protected void sendBinaryFailureMessage(Throwable error, byte[] responseBody) {
        onFailure(error, responseBody == null ? null : new String(responseBody));
    }

    protected void sendResponseMessage(HttpResponse response) throws IOException {
        StatusLine status = response.getStatusLine();
        HttpEntity entity = response.getEntity();
        String body = entity == null ? null : EntityUtils.toString(entity, "UTF-8");

        if (status.getStatusCode() >= 300) {
            sendFailureMessage(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), body);
        } else {
            onSuccess(status.getStatusCode(), body);
        }
    }
}
