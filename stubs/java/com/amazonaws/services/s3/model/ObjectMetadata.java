// Stand-in for the AWS SDK's ObjectMetadata: the user metadata of an uploaded object, which the local folder
// does not keep.
package com.amazonaws.services.s3.model;

import java.util.Map;

public class ObjectMetadata {

    public void setUserMetadata(Map<String, String> userMetadata) {
    }
}
