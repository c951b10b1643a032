/*
 * Reads a response body as raw bytes instead of UTF-8 text and hands it to byte-array hooks:
 * statuses below 300 reach onSuccess(int, byte[]), others reach onFailure(Throwable, byte[]) with
 * the status and reason in an HttpResponseException.
 */
package com.lanviza.http;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

/**
 * A ResponseCallback that reads the body as bytes.
 */
public class BinaryResponseCallback extends ResponseCallback {

    public void onSuccess(int statusCode, byte[] binaryData) {
    }

    public void onFailure(Throwable error, byte[] binaryData) {
    }

    @Override
    protected void sendBinaryFailureMessage(Throwable error, byte[] responseBody) {
        // Overriding this keeps failure bodies as bytes; the base version turns them into a String
        // for the String hook.
        onFailure(error, responseBody);
    }

    @Override
    protected void sendResponseMessage(HttpResponse response) throws IOException {
        StatusLine status = response.getStatusLine();
        HttpEntity entity = response.getEntity();
        // A response without an entity gives a null body to either hook.
        byte[] body = entity == null ? null : EntityUtils.toByteArray(entity);

        if (status.getStatusCode() >= 300) {
            sendBinaryFailureMessage(new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), body);
        } else {
            onSuccess(status.getStatusCode(), body);
        }
    }
}
