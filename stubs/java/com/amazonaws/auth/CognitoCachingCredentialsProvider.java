// Stand-in for the AWS SDK's CognitoCachingCredentialsProvider: a local folder needs no credentials, so none are fetched.
package com.amazonaws.auth;

import android.content.Context;

import com.amazonaws.regions.Regions;

public class CognitoCachingCredentialsProvider {

    public CognitoCachingCredentialsProvider(Context context, String identityPoolId, Regions region) {
    }
}
