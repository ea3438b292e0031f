/*
 * Runs a WebServiceRequest off the main thread through AsyncTask and reports a WebServiceResult to
 * a ResponseCallback. doInBackground delegates to executeRequest, which checks connectivity,
 * executes the request with its id, reads the body as UTF-8 and wraps it with the status code.
 * onPostExecute, or onCancelled after a cancel, hands the result to the same callback.
 */
package com.dordavia.sling.communication;

import android.os.AsyncTask;
import android.util.Log;

import com.dordavia.sling.util.NetworkUtils;
import com.dordavia.sling.util.StringUtils;
import com.framework.core.logging.AppLogger;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

/**
 * Class to do asynchronous get or post http request as background task and hand
 * the result to a callback.
 */
public class HttpResponseAsyncTask extends AsyncTask<Void, Integer, WebServiceResult> {
    
    private final WebServiceRequest request;
    private ResponseCallback callback;
    private int requestId;
    /**
     * When true, the response body is appended to the debug log line; otherwise only the status
     * code is logged.
     */
    private boolean logBody;
  
    
    public HttpResponseAsyncTask(WebServiceRequest request, ResponseCallback callback, int requestId,
                                 boolean logBody) {
        this.request = request;
        this.callback = callback;
        this.requestId = requestId;
        this.logBody = logBody;
    }
    
    @Override
    public WebServiceResult doInBackground(Void... voids) {
        return executeRequest(voids);
    }
    
    /**
     * This is public, so it can also run synchronously. Any response, including non-2xx, yields a
     * result with first argument 0, the status code and the body. A missing network, a null
     * response or an IOException while reading the body yields a result with 1 instead.
     */
    public WebServiceResult executeRequest(Void... voids) {
        if (NetworkUtils.isNetworkAvailable()) {
            HttpResponse response = request.execute(requestId);
            if (response != null) {
                String responseString = null;
                int statusCode = response.getStatusLine().getStatusCode();
                HttpEntity responseEntity = response.getEntity();
                try {
                    // A response without an entity gives an empty body string instead of null.
                    responseString = responseEntity != null ? EntityUtils.toString(responseEntity, HTTP.UTF_8) : "";
                    AppLogger.log(Log.DEBUG, "HttpResponseAsyncTask", StringUtils.getRequestLogPrefix(request, requestId) + statusCode + (logBody ? " : " + responseString : " "));
                    return new WebServiceResult(0, statusCode, responseString, requestId);
                } catch (IOException e) {
                    AppLogger.log(Log.ERROR, "HttpResponseAsyncTask", "IOException in parsing response string :" + e.getMessage());
                }
            }
        }
        // No network or no usable response
        return new WebServiceResult(1, null, requestId);
    }
    
    @Override
    public void onPostExecute(final WebServiceResult result) {
        deliver(result);
    }
    
    public void deliver(WebServiceResult r) {
        callback.onResponse(r);
    }
    
    protected void deliverCancel(WebServiceResult r) {
        callback.onResponse(r);
    }
    
    
    @Override
    protected void onCancelled(WebServiceResult result) {
        deliverCancel(result);
    }
    
    @Override
    public void onPreExecute() {
    }
    
    @Override
    public void onProgressUpdate(Integer... progress) {
        handleProgress(progress);
    }
    
    public void handleProgress(Integer... progress) {
    
    }
    
    public interface ResponseCallback {
        public void onResponse(WebServiceResult result);
    }
}
