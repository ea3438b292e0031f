/*
 * Builds and holds the Amazon S3 client and TransferUtility used for file transfers. The identity
 * pool id, region and bucket come from S3FileTransferHelper. getS3Client always builds a new
 * credentials provider and client and overwrites the static references. getTransferUtility reuses
 * its cached instance unless it is null or forceInit is true, and a rebuild also creates a new
 * client. deleteFile uses the static client directly, so getS3Client or getTransferUtility must
 * have run first.
 */
package com.dordavia.sling.util;

import android.content.Context;
import android.util.Log;

import com.amazonaws.AmazonClientException;
import com.amazonaws.AmazonServiceException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.dordavia.sling.UtterApp;
import com.dordavia.sling.communication.S3FileTransferHelper;
import com.framework.core.logging.AppLogger;

public class S3Utils {

    private static AmazonS3Client s3Client;
    private static CognitoCachingCredentialsProvider credentialsProvider;
    private static TransferUtility transferUtility;

    /**
     * Stores the new provider in the static field as well as returning it, replacing any earlier
     * one.
     */
    private static CognitoCachingCredentialsProvider createCredentialsProvider(Context context) {
        // Initialize the Amazon Cognito credentials provider
        credentialsProvider = new CognitoCachingCredentialsProvider(
                context.getApplicationContext(),
                S3FileTransferHelper.getInstance().getAccessKey(), // Identity Pool ID
                Regions.fromName(S3FileTransferHelper.getInstance().getRegion()) // Region
        );
        return credentialsProvider;
    }

    public static AmazonS3Client getS3Client(Context context) {
            // Both timeouts are 30 seconds (30,000 ms); the application context is passed on so no
            // Activity is held by the client.
            final ClientConfiguration clientConfig = new ClientConfiguration();
            clientConfig.setSocketTimeout(30_000);
            clientConfig.setConnectionTimeout(30_000);
            s3Client = new AmazonS3Client(
                    createCredentialsProvider(context.getApplicationContext()),
                    Region.getRegion(S3FileTransferHelper.getInstance().getRegion()),
                    clientConfig
                    );
        return s3Client;
    }

    public static TransferUtility getTransferUtility(Context context, boolean forceInit) {
        // A forced rebuild replaces both the client and the utility, so transfers looked up
        // afterwards go through the new instance.
        if (transferUtility == null || forceInit) {
            transferUtility = TransferUtility.builder()
                    .s3Client(getS3Client(context.getApplicationContext()))
                    .context(context.getApplicationContext())
                    .build();
        }
        return transferUtility;
    }

    public static TransferObserver getTransferObserver(int transferId) {
        // Never forces a rebuild, so it queries whichever TransferUtility is cached, creating one
        // with the app context only if none exists.
        TransferUtility util = getTransferUtility(UtterApp.appContext, false);
        return util.getTransferById(transferId);
    }

    public static boolean deleteFile(String fileUrl) {
        // Returns true only when deleteObject completes without throwing; AmazonServiceException
        // extends AmazonClientException, so it has to be caught first for its own branch to run.
        try {
            s3Client.deleteObject(S3FileTransferHelper.getInstance().getBucket(), fileUrl);
            return true;
        } catch (AmazonServiceException e) {
            // The call was transmitted successfully, but Amazon S3 couldn't process
            // it, so it returned an error response.
            AppLogger.log(Log.ERROR, S3Utils.class.getSimpleName(), "delete failed for " + fileUrl + " . Error : " + e.getMessage());
        } catch (AmazonClientException e) {
            // Amazon S3 couldn't be contacted for a response, or the client
            // couldn't parse the response from Amazon S3.
            AppLogger.log(Log.ERROR, S3Utils.class.getSimpleName(), "delete failed for " + fileUrl + " . Error : " + e.getMessage());
        }

        // Reached only after one of the two exceptions was logged with the file key and message.
        return false;
    }

}
