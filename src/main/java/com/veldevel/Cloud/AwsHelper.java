/*
 * Uploads files to an S3 bucket through one TransferUtility that is built lazily and then kept.
 * getTransferUtil builds it on first use from getS3Client, and getS3Client gets its credentials
 * from getCredentialsProvider, which uses an anonymous Cognito identity client in the US West 2
 * region. Both the Cognito and the S3 endpoints pass through HttpUtils.serverUrl. The utility sits
 * in a static field, so later uploads reuse it and it keeps the Context from the first call.
 */
package com.veldevel.Cloud;

import android.content.Context;

import com.amazonaws.auth.AnonymousAWSCredentials;
import com.amazonaws.auth.CognitoCachingCredentialsProvider;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferObserver;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferUtility;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.cognitoidentity.AmazonCognitoIdentityClient;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3Client;

import java.io.File;

public class AwsHelper {

    private static TransferUtility transferUtility;

    /**
     * Builds a new provider on each call, but it is reached only through getS3Client, which
     * getTransferUtil calls just once, while the static utility is still null.
     */
    private static CognitoCachingCredentialsProvider getCredentialsProvider(Context context){
        AmazonCognitoIdentityClient identityClient = new AmazonCognitoIdentityClient(new AnonymousAWSCredentials());
        identityClient.setRegion(Region.getRegion(Regions.US_WEST_2)); // Region
        identityClient.setEndpoint(HttpUtils.serverUrl("https://cognito-identity.us-west-2.amazonaws.com"));
        CognitoCachingCredentialsProvider credentialsProvider = new CognitoCachingCredentialsProvider(
                context,
                null, // Account ID
                "YOUR_COGNITO_IDENTITY_POOL_ID", // Identity pool ID
                null, null, // Unauthenticated and authenticated role ARNs
                identityClient,
                null // Security token service
        );
        return credentialsProvider;
    }

    private static AmazonS3 getS3Client(Context context){
        AmazonS3Client s3Client = new AmazonS3Client(getCredentialsProvider(context));
        s3Client.setEndpoint(HttpUtils.serverUrl("https://s3.amazonaws.com"));
        return s3Client;
    }

    private static synchronized TransferUtility getTransferUtil(Context context){

        // The synchronized null check means concurrent first uploads create a single
        // TransferUtility; any Context passed after that is ignored.
        if (transferUtility == null){
            transferUtility = new TransferUtility(getS3Client(context), context);
        }

        return transferUtility;
    }

    /**
     * Returns the observer right away; the TransferUtility carries out the transfer, and callers
     * follow progress or failure through the observer.
     */
    public static TransferObserver upload(Context context, String fileKey, File toUpload){
        return getTransferUtil(context).upload(
                "veldevel",    // The bucket to upload to
                fileKey,        // The key for the uploaded object
                toUpload        // The file to upload
        );
    }
}
