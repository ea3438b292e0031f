// Stand-in for the AWS SDK's AmazonS3Client: buckets are folders under the directory named by the system property s3.local.dir (default: <java.io.tmpdir>/s3); an object is the file <dir>/<bucket>/<key>.
package com.amazonaws.services.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

public class AmazonS3Client {

    public AmazonS3Client(CognitoCachingCredentialsProvider credentialsProvider, Region region, ClientConfiguration clientConfiguration) {
    }

    /** A file: URL to the object's place in the local folder. */
    public URL getUrl(String bucketName, String key) {
        File root = new File(System.getProperty("s3.local.dir", new File(System.getProperty("java.io.tmpdir"), "s3").getPath()));
        try {
            return new File(new File(root, bucketName), key).toURI().toURL();
        } catch (MalformedURLException e) {
            throw new AmazonClientException("bad key " + key, e);
        }
    }

    /** Deleting a key that is not there succeeds, as on S3. */
    public void deleteObject(String bucketName, String key) {
        File file = new File(getUrl(bucketName, key).getPath());
        if (file.exists() && !file.delete()) throw new AmazonClientException("could not delete " + file, null);
    }
}
