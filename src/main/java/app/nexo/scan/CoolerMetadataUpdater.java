/*
 * Sends a store's cooler metadata to the cloud under the authenticated user's bearer token,
 * through one lazily created instance holding the application context.
 */
package app.nexo.scan;

import android.content.Context;

import com.brivibex.elstat.cloud.CloudApiManager;
import com.brivibex.elstat.cloud.CredentialsController;
import com.brivibex.elstat.model.cloud.BearerToken;
import com.brivibex.elstat.model.commissioning.MetadataInfo;
import com.brivibex.elstat.request.RequestError;
import com.brivibex.elstat.sdk.api.model.NexoCoolerMetadata;

public class CoolerMetadataUpdater {
    private static CoolerMetadataUpdater instance;

    private Context context;

    private CoolerMetadataUpdater(Context context) {
        this.context = context.getApplicationContext();
    }

    public static CoolerMetadataUpdater getInstance(Context context) {
        if (instance == null) {
            instance = new CoolerMetadataUpdater(context);
        }

        return instance;
    }

    /**
     * Only store ID, store name and controller serial number are copied into the request; the
     * cooler asset ID is not sent. A failing cloud call propagates as RequestError, and a
     * synchronized instance keeps updates one at a time.
     */
    public synchronized void updateMetadata(NexoCoolerMetadata coolerMetadata) throws RequestError {
        BearerToken token = CredentialsController.getInstance(context).getSync().getAuthenticatedUser().getBearerToken();
        MetadataInfo metadataInfo = new MetadataInfo();
        metadataInfo.setStoreId(coolerMetadata.getStoreId());
        metadataInfo.setStoreName(coolerMetadata.getStoreName());
        metadataInfo.setSerialNumber(coolerMetadata.getControllerNexoId());

        CloudApiManager.getInstance(context).updateMetadata(token, metadataInfo);
    }
}
