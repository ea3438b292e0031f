/*
 * Result handed to response callbacks, carrying the request id, an outcome type, the HTTP status
 * code and the body; it has no setters. The three-argument constructor, used for results with no
 * HTTP exchange, leaves the status code at -1.
 */
package com.dordavia.sling.communication;

public class WebServiceResult {
    private int requestId = -1;
    private int statusCode = -1;
	private Object body;
	private int type = -1;

	public WebServiceResult(int type, int statusCode, Object body, int requestId) {
        this.type = type;
		this.statusCode = statusCode;
		this.body = body;
        this.requestId = requestId;
	}

    public WebServiceResult(int type, Object body, int requestId) {
        this.type = type;
        this.body = body;
        this.requestId = requestId;
    }

    public int getType() {
        return type;
    }

    public int getStatusCode() {
        return statusCode;
    }

	public Object getBody() {
		return body;
	}

	public int getRequestId(){
		return requestId;
	}
}
