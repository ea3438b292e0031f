/*
 * Builds an HTTP DELETE from a stored URL and parameters. The constructor keeps the URL, the
 * parameter map and a copy of any caller headers. createRequest later appends the query string,
 * logs the final URL with the request id, and copies the header map onto the request.
 */
package com.dordavia.sling.communication;

import android.util.Log;
import com.framework.core.logging.AppLogger;

import java.io.Serializable;
import java.util.HashMap;

import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Class to create delete http requests and hold them if need be.
 */
public class DeleteRequest extends WebServiceRequest implements Serializable {
    
    private String url;
    
    public DeleteRequest(String url, HashMap<String, Object> params, HashMap<String, String> headers) {
        super();
        
        this.url = url;
        // The parameter map is held by reference and is only turned into a query string when
        // createRequest runs.
        this.params = params;
        
        if (headers != null) {
            this.headers.putAll(headers);
        }
    }
    
    @Override
    protected HttpUriRequest createRequest(int requestId) {
        String queryParms = buildQueryString(this.params);
        url = url + queryParms;
        
        AppLogger.log(Log.INFO, "DeleteRequest", "REQ DELETE(" + requestId + "): " + url);
        HttpDelete request = new HttpDelete(url);
        // addDefaultHeaders runs before the copy loop, so any entries it places in the header map
        // are sent as well.
        addDefaultHeaders();
        if (this.headers != null) {
            for (String key : this.headers.keySet()) {
                request.addHeader(key, headers.get(key));
            }
        }
        
        return request;
    }
}
