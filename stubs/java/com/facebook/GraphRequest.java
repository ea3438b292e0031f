// Stand-in for the Facebook SDK's GraphRequest: only its Callback interface is used.
package com.facebook;

public class GraphRequest {

    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
