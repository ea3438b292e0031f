/*
 * Wraps a request as a job that needs network and is persisted, so it can run through the
 * background job queue. A successful run reads the body as UTF-8 and passes the status and text to
 * the callback. Failures throw, which leaves retries to the queue, and when the queue stops,
 * onCancel sends a failure result instead.
 */
package com.dordavia.sling.communication;

import android.util.Log;

import com.path.android.jobqueue.Job;
import com.path.android.jobqueue.Params;
import com.dordavia.sling.util.StringUtils;
import com.framework.core.logging.AppLogger;

import java.io.IOException;
import java.io.Serializable;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

public class WebServiceJob extends Job implements Serializable {
    private final WebServiceRequest request;
    private HttpResponseAsyncTask.ResponseCallback callback;
    private int requestId;
    private boolean verbose;

    protected WebServiceJob(WebServiceRequest request,
                            HttpResponseAsyncTask.ResponseCallback callback, int requestId, boolean verbose) {
        // Priority 1, runs only with network, persisted, and tagged with the request id as a
        // string; for example, id 17 becomes tag "17".
        super(new Params(1)
                .requireNetwork().persist()
                .addTags("" + requestId));
        this.request = request;
        this.callback = callback;
        this.requestId = requestId;
        this.verbose = verbose;
    }

    /**
     * If every attempt fails (null response) or the body cannot be read, the run throws so the
     * queue can run it again; once the queue gives up, onCancel reports the failure.
     */
    @Override
    public void onRun() {
        // execute already retries up to three times, so null here means all of those attempts
        // failed or no client could be built.
        HttpResponse response = (HttpResponse) request.execute(requestId);

        if (response == null) {
            throw new RuntimeException("No response for request " + requestId);
        }

        if (response != null) {
            int status = response.getStatusLine()
                    .getStatusCode();

            HttpEntity entity = response.getEntity();
            String responseString;
            try {
                // A missing entity yields an empty string rather than null, so the callback always
                // gets text.
                responseString = entity != null ? EntityUtils.toString(entity, "UTF-8") : "";
                AppLogger.log(Log.DEBUG, "WebServiceJob",
                        ((StringUtils.getRequestLogPrefix(request, requestId)) + status) +
                                (verbose ? " : " + responseString : " "));

                // Type 0 marks a completed exchange. Any HTTP status, including 4xx or 5xx, is
                // passed through and not treated as a failure.
                callback.onResponse(new WebServiceResult(0,
                        status, responseString, requestId));
            } catch (IOException e) {
                AppLogger.log(Log.ERROR, "WebServiceJob", "IOException in parsing response string :"
                        + e.getMessage());
                throw new RuntimeException(e);
            }
        }
    }

    @Override
    public void onAdded() {

    }

    @Override
    protected com.path.android.jobqueue.RetryConstraint shouldReRunOnThrowable(Throwable throwable, int runCount, int maxRunCount) {
        // Keeps the queue's default retry decision for every throwable.
        return super.shouldReRunOnThrowable(throwable, runCount, maxRunCount);
    }

    @Override
    protected void onCancel() {
        AppLogger.log(Log.DEBUG, "WebServiceJob", "Job cancelled ");
        // Type 1 with a null body. This constructor leaves the status code at -1.
        callback.onResponse(new WebServiceResult(1, null,
                requestId));
    }
}
