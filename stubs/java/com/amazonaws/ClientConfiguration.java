// Stand-in for the AWS SDK's ClientConfiguration: timeouts, which a local folder does not need.
package com.amazonaws;

public class ClientConfiguration {

    public void setSocketTimeout(int socketTimeout) {
    }

    public void setConnectionTimeout(int connectionTimeout) {
    }
}
