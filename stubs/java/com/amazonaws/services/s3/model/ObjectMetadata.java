// Stand-in for the AWS SDK's ObjectMetadata: the user metadata of an uploaded object.
package com.amazonaws.services.s3.model;

import java.util.Map;

public class ObjectMetadata {

    private Map<String, String> userMetadata;

    public void setUserMetadata(Map<String, String> userMetadata) {
        this.userMetadata = userMetadata;
    }
}
