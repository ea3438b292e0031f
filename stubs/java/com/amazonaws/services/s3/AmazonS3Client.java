// Stand-in for the AWS SDK's AmazonS3Client: buckets are folders under the directory named by the system property s3.local.dir (default: <java.io.tmpdir>/s3); an object is the file <dir>/<bucket>/<key>.
// Each run (each JVM) begins with the objects the server's data names, copied from stubs/storage/<bucket>/<key>.
package com.amazonaws.services.s3;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.regions.Region;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

public class AmazonS3Client {

    static {
        Path from = Paths.get("stubs/storage");
        Path root = Paths.get(System.getProperty("s3.local.dir", new File(System.getProperty("java.io.tmpdir"), "s3").getPath()));
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path to = root.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(to);
                else Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new AmazonClientException("cannot copy " + from + " to " + root, e);
        }
    }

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
