/*
 * Makes sure a cloud session exists before cloud calls, running full credentials generation only
 * when the user is not yet authenticated.
 */
package app.nexo.scan;

import android.content.Context;

import com.brivibex.elstat.cloud.CredentialsController;
import com.brivibex.elstat.request.RequestError;

public class CredentialsAuthenticator {

    private static CredentialsAuthenticator instance;
    private Context appContext;

    private CredentialsAuthenticator(Context context) {
        appContext = context.getApplicationContext();
    }

    public static CredentialsAuthenticator getInstance(Context context) {
        if (instance == null) {
            instance = new CredentialsAuthenticator(context);
        }

        return instance;
    }

    /**
     * If the user is already authenticated, nothing to do,
     * otherwise authenticate with full credentials generation
     */
    public synchronized void ensureAuthenticated() throws RequestError{
        // Holding this instance's lock across the check and the authentication lets only one
        // caller at a time act on the check's result.
        if (!CredentialsController.getInstance(appContext).getSync().isAuthenticated()) {
            CredentialsController.getInstance(appContext).getSync().authenticateFullCredentialsGeneration(false);
        }
    }

}
