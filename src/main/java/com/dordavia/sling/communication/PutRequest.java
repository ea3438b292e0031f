/*
 * Builds the Apache HttpClient PUT for the WebServiceRequest base, using the given id only in log
 * lines. The constructor copies caller headers into the inherited headers map, and createRequest
 * adds the default headers, copies every header onto the request and attaches a body. The body is
 * the payload as UTF-8 text when set, otherwise entity, otherwise formParams.
 */
package com.dordavia.sling.communication;

import android.util.Log;

import com.framework.core.logging.AppLogger;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.StringEntity;
import org.apache.http.protocol.HTTP;

public class PutRequest extends WebServiceRequest implements Serializable {
    private String url;
    private HttpEntity entity;
    private List<NameValuePair> formParams;
    private String payload;

    /**
     * A null headers map is skipped, and a null payload makes createRequest fall back to entity or
     * formParams.
     */
    public PutRequest(String url, String payload, HashMap<String, String> headers) {
        this.url = url;
        this.payload = payload;
        if (headers != null) {
            this.headers.putAll(headers);
        }
    }

    @Override
    protected HttpUriRequest createRequest(int id) {
        AppLogger.log(Log.INFO, "PutRequest", "REQ PUT(" + id + "): " + url);
        HttpPut put = new HttpPut(url);
        try {
            // Runs before the copy loop, so the request gets the headers map as it stands after
            // this call.
            addDefaultHeaders();
            if (headers != null) {
                for (String key : headers.keySet()) {
                    put.addHeader(key, headers.get(key));
                }
            }
            if (payload != null) {
                put.setEntity(new StringEntity(payload, HTTP.UTF_8));
                if (!"production".equals("production")) {
                    AppLogger.log(Log.INFO, "PutRequest", "REQ Payload(" + id + ") : " + payload);
                }
            } else if (entity != null) {
                put.setEntity(entity);
            } else if (formParams != null) {
                put.setEntity(new UrlEncodedFormEntity(formParams, HTTP.UTF_8));
            }
        } catch (UnsupportedEncodingException e) {
            AppLogger.log(Log.ERROR, "PutRequest", "Exception in setting entity : " + e.getMessage());
        }

        return put;
    }

}
