/*
 * Produces an HTTP GET whose query string is built from the parameter map when the request is
 * created. Caller headers are merged into the inherited header map in the constructor and attached
 * to the request, together with the default headers, in createRequest.
 */
package com.dordavia.sling.communication;

import android.util.Log;
import com.framework.core.logging.AppLogger;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Class to create http get requests and hold them if need be.
 */
public class GetRequest extends WebServiceRequest implements Serializable {
    
    private String url;
    
    public GetRequest(String url, HashMap<String, Object> params, HashMap<String, String> headers) {
        super();
        
        this.url = url;
        this.params = params;
        
        if (headers != null) {
            this.headers.putAll(headers);
        }
    }
    
    @Override
    protected HttpUriRequest createRequest(int requestId) {
        String queryParms = buildQueryString(this.params);
        url = url + queryParms;
        
        AppLogger.log(Log.INFO, "GetRequest", "REQ GET(" + requestId + "): " + url);
        HttpGet request = new HttpGet(url);
        // This must come before the loop below, because only what is in the header map at that
        // point is copied onto the HttpGet.
        addDefaultHeaders();
        if (this.headers != null) {
            for (String key : this.headers.keySet()) {
                request.addHeader(key, headers.get(key));
            }
        }
        
        return request;
    }
}
