// Stand-in for the AWS SDK's AmazonClientException (S3 runs against a local folder here): the store could not be used.
package com.amazonaws;

public class AmazonClientException extends RuntimeException {

    public AmazonClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
