/*
 * Runs one HTTP request on a worker thread and reports its progress to an optional callback:
 * start, then a response or a failure, then finish. run wraps executeWithRetry, which repeats
 * executeRequest and asks the client's retry handler after each I/O failure. An unresolvable host
 * stops the loop at once and sends its own failure message. When the handler refuses a retry, the
 * last cause is wrapped in a ConnectException, and run turns it into a failure message.
 */
package com.lanviza.http;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.protocol.HttpContext;

class HttpRequestTask implements Runnable {
    private final AbstractHttpClient client;
    private final HttpContext context;
    private final HttpUriRequest request;
    private final ResponseCallback callback;
    private boolean binaryCallback;
    private int retryCount;

    public HttpRequestTask(AbstractHttpClient client, HttpContext context, HttpUriRequest request, ResponseCallback callback) {
        this.client = client;
        this.context = context;
        this.request = request;
        this.callback = callback;

        // Decided once here so that run can send I/O failures to the binary failure method for
        // binary callbacks.
        if (callback instanceof BinaryResponseCallback)
            binaryCallback = true;
        else
            binaryCallback = false;
    }

    @Override
    public void run() {
        try {
            if (callback != null)
                callback.sendStartMessage();

            executeWithRetry();

            if (callback != null)
                callback.sendFinishMessage();

        } catch (IOException e) {
            // Finish is sent before the failure here, but on the unknown-host path the failure
            // message comes first and finish follows from the normal path.
            if (callback != null) {
                callback.sendFinishMessage();

                if (binaryCallback)
                    callback.sendBinaryFailureMessage(e, null);
                else
                    callback.sendFailureMessage(e, null);
            }
        }
    }

    private void executeRequest() throws IOException {
        // Checking interrupt both before and after execute lets a cancelled task skip the call, or
        // drop the response without notifying the callback.
        if (Thread.currentThread().isInterrupted())
            return;

        HttpResponse response = client.execute(request, context);

        if (Thread.currentThread().isInterrupted())
            return;

        if (callback != null)
            callback.sendResponseMessage(response);
    }

    private void executeWithRetry() throws ConnectException {
        boolean retry = true;
        IOException cause = null;

        HttpRequestRetryHandler retryHandler = client.getHttpRequestRetryHandler();

        // retryCount is a field, so repeated failures pass 1, 2, 3 to the handler until it returns
        // false.
        while (retry) {
            try {
                executeRequest();
                return;

            } catch (UnknownHostException e) {
                // thrown when there's no network connection or no DNS entry
                if (callback != null)
                    callback.sendFailureMessage(e, "can't resolve host");

                return;

            } catch (IOException e) {
                cause = e;
                /* returns true if the request should be retried */
                retry = retryHandler.retryRequest(cause, ++retryCount, context);

            } catch (NullPointerException e) {
                // a NullPointerException from HttpClient is treated as an I/O failure
                cause = new IOException("NPE in HttpClient" + e.getMessage());
                retry = retryHandler.retryRequest(cause, ++retryCount, context);
            }
        }

        // Reached only after the handler declines a retry; cause holds the last failure.
        ConnectException e = new ConnectException();
        e.initCause(cause);
        throw e;
    }
}
