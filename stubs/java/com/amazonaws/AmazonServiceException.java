// Stand-in for the AWS SDK's AmazonServiceException: the store refused a request.
package com.amazonaws;

public class AmazonServiceException extends AmazonClientException {

    public AmazonServiceException(String message) {
        super(message, null);
    }
}
