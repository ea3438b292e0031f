/*
 * Static entry points that build GET, POST, PUT or DELETE request objects and send them either at
 * once on the AsyncTask thread pool or through the persistent job queue. Each method marks the
 * request secure when the URL starts with https, ignoring case. Every path reports back through
 * one shared callback, which passes the result and the caller's request id on to ServiceInvoker.
 */
package com.dordavia.sling.communication;

import android.os.AsyncTask;

import com.dordavia.sling.ui.ServiceInvoker;

import java.io.Serializable;
import java.util.HashMap;

public class ServiceRequests implements
        Serializable {
    /**
     * One callback shared by every request. It holds no state and is Serializable, so queued jobs
     * that keep a reference to it can be persisted.
     */
    private static LoggingCallback callbackLogger = new LoggingCallback();

    /**
     * Immediate GET. Setting waiting raises only the read timeout, from the default 60000 ms to
     * 240000 ms (four minutes); the connect timeout stays at 60000 ms.
     */
    public static void executeRequest(String url, HashMap<String, Object> params,
                                      HashMap<String, String> headers, int requestId, boolean waiting, boolean verbose) {
        GetRequest request = new GetRequest(url, params, headers);
        if (waiting)
            request.setResponseTimeout(240000);
        // The scheme check ignores case, so an upper-case HTTPS scheme also selects the TLS
        // client, and any other scheme uses the plain client.
        request.setSecure(url.toLowerCase().startsWith("https://"));
        // THREAD_POOL_EXECUTOR lets several requests run in parallel instead of queuing behind
        // each other on AsyncTask's default serial executor.
        new HttpResponseAsyncTask(request, callbackLogger,
                requestId, verbose).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void executeRequest(String url, HashMap<String, Object> params,
                                      HashMap<String, String> headers, int requestId, boolean verbose) {
        executeRequest(url, params, headers, requestId, false, verbose);
}

    /**
     * Queued GET. The job waits for network and is persisted, so it can run later or after a
     * restart. There is no waiting option here, so both 60000 ms timeouts apply.
     */
    public static void enqueueRequest(String url, HashMap<String, Object> params,
                                      HashMap<String, String> headers, int requestId, boolean verbose) {
        GetRequest request = new GetRequest(url, params, headers);
        request.setSecure(url.toLowerCase().startsWith("https://"));
        CommunicationController.getJobManager().addJobInBackground(new WebServiceJob(request, callbackLogger, requestId, verbose));
    }

    public static void executeRequest(String url, String postData,
                                      HashMap<String, String> headers, int requestId, boolean verbose) {
        executeRequest(url, postData, headers, requestId, false, verbose);
    }

    /**
     * Immediate POST with postData as the body. It follows the same timeout and secure rules as
     * the GET form.
     */
    public static void executeRequest(String url, String postData,
                                      HashMap<String, String> headers, int requestId, boolean waiting, boolean verbose) {
        PostRequest request = new PostRequest(url, postData, headers);
        if (waiting)
            request.setResponseTimeout(240000);
	    request.setSecure(url.toLowerCase().startsWith("https://"));
        new HttpResponseAsyncTask(request, callbackLogger,
                requestId, verbose).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void enqueueRequest(String url, String postData,
                                      HashMap<String, String> headers, int requestId, boolean verbose) {
        PostRequest request = new PostRequest(url, postData, headers);
        request.setSecure(url.toLowerCase().startsWith("https://"));
        CommunicationController.getJobManager().addJobInBackground(new WebServiceJob(request, callbackLogger, requestId, verbose));
    }

    /**
     * Immediate PUT, with no queued form. Like the other methods, it sets the secure flag from the
     * URL scheme.
     */
    public static void executeSecureRequest(String url, String putData,
                                            HashMap<String, String> headers, int requestId, boolean verbose) {
        PutRequest request = new PutRequest(url, putData, headers);
	    request.setSecure(url.toLowerCase().startsWith("https://"));
        new HttpResponseAsyncTask(request, callbackLogger,
                requestId, verbose).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Immediate DELETE built from params rather than a body string. Only the argument type tells
     * it apart from the PUT overload.
     */
    public static void executeSecureRequest(String url, HashMap<String, Object> params,
                                            HashMap<String, String> headers, int requestId, boolean verbose) {
	    DeleteRequest request = new DeleteRequest(url, params, headers);
	    request.setSecure(url.toLowerCase().startsWith("https://"));
        new HttpResponseAsyncTask(request, callbackLogger, requestId, verbose).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private static class LoggingCallback implements HttpResponseAsyncTask.ResponseCallback, Serializable {
        @Override
        public void onResponse(WebServiceResult result) {
            // Every outcome, including the cancelled-job result, goes on with the request id read
            // back from the result, so callers can match replies to the id they passed in.
            ServiceInvoker.invokeService(
                    3, result.getRequestId(), result);
        }
    }
}
