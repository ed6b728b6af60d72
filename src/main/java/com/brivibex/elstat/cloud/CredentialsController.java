package com.brivibex.elstat.cloud;

import android.content.Context;

import com.brivibex.elstat.model.cloud.BearerToken;
import com.brivibex.elstat.model.cloud.CloudUser;
import com.brivibex.elstat.request.RequestError;
import com.brivibex.elstat.sdk.lite.LiteSdkConfig;
import com.bugfender.sdk.MyBugfender;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Signs in to the Nexo cloud with the SDK's account (LiteSdkConfig) and keeps the signed-in user:
 * its customer id and bearer token.
 */
public class CredentialsController {
    private static final String TAG = "CredentialsController";

    private static CredentialsController instance;

    private final Context appContext;
    private final Sync sync = new Sync();
    private volatile boolean fullCredentialsGenerationAllowed;
    /** Before the first sign-in: no customer (id 0) and a token that has run out. */
    private volatile CloudUser authenticatedUser = new CloudUser(0, new BearerToken("", 0));

    private CredentialsController(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized CredentialsController getInstance(Context context) {
        if (instance == null) {
            instance = new CredentialsController(context);
        }
        return instance;
    }

    /** Allows signing in with the full account credentials, as the SDK does. */
    public void setFullCredentialsGenerationAllowed(boolean allowed) {
        fullCredentialsGenerationAllowed = allowed;
    }

    /** The calls that wait for the cloud's answer. */
    public Sync getSync() {
        return sync;
    }

    /** Calls that block until the cloud answers; run them off the main thread. */
    public class Sync {

        /** True while a user is signed in and its token has not run out. */
        public boolean isAuthenticated() {
            CloudUser user = authenticatedUser;
            return user != null && !user.getBearerToken().isExpired();
        }

        /**
         * Signs in with the SDK's account and password and keeps the user the cloud answers
         * with. Without forceNewToken, a user still signed in is kept as it is.
         *
         * @throws RequestError INVALID_AUTH_KEY for a wrong password, ACCOUNT_UNKNOWN for an
         *                      unknown account, OPERATION_NOT_ALLOWED if full credentials are not
         *                      allowed, INTERNET_CONNECTION when the cloud cannot be reached
         */
        public synchronized void authenticateFullCredentialsGeneration(boolean forceNewToken) throws RequestError {
            if (!forceNewToken && isAuthenticated()) {
                return;
            }
            if (!fullCredentialsGenerationAllowed) {
                throw new RequestError(RequestError.ErrorType.OPERATION_NOT_ALLOWED, "full credentials generation is off");
            }
            Map<String, String> body = new LinkedHashMap<>();
            body.put("account", LiteSdkConfig.CLOUD_ACCOUNT);
            body.put("password", LiteSdkConfig.CLOUD_PASSWORD);
            JsonNode answer = CloudHttp.call("POST", "api/v1/auth/token", null,
                    CloudController.getInstance(appContext).getNexoDeviceType(), body);
            if (answer == null || !answer.hasNonNull("accessToken")) {
                throw new RequestError(RequestError.ErrorType.SERVER_ERROR, "sign-in answer without a token");
            }
            long expiresAt = System.currentTimeMillis() + answer.path("expiresIn").asLong(3600) * 1000L;
            authenticatedUser = new CloudUser(answer.path("customerId").asLong(0),
                    new BearerToken(answer.get("accessToken").asText(), expiresAt));
            MyBugfender.Log.i(TAG, "signed in for customer " + authenticatedUser.getCustomerId());
        }

        /** The signed-in user; before the first sign-in, one with customer id 0. */
        public CloudUser getAuthenticatedUser() {
            return authenticatedUser;
        }
    }
}
