/*
 * Reads the cooler metadata of one store from the cloud and turns the first entry whose store ID
 * matches into a NexoCoolerMetadata. One lazily created instance, holding the application context,
 * serves all callers. fetchMetadata uses the bearer token of the authenticated user, so callers
 * here run ensureAuthenticated before it.
 */
package app.nexo.scan;

import android.content.Context;
import android.text.TextUtils;

import com.brivibex.elstat.cloud.CloudApiManager;
import com.brivibex.elstat.cloud.CredentialsController;
import com.brivibex.elstat.model.cloud.BearerToken;
import com.brivibex.elstat.model.commissioning.MetadataInfo;
import com.brivibex.elstat.request.RequestError;
import com.brivibex.elstat.sdk.api.model.NexoCoolerMetadata;

import java.util.Collections;
import java.util.List;

public class CoolerMetadataLoader {
    private static CoolerMetadataLoader instance;

    private Context context;

    private CoolerMetadataLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static CoolerMetadataLoader getInstance(Context context) {
        if (instance == null) {
            instance = new CoolerMetadataLoader(context);
        }

        return instance;
    }

    /**
     * Synchronized on the single instance, so concurrent fetches run one after another. Returns
     * null when the list is null or empty, or when no entry matches storeId; if several entries
     * match, only the first is converted.
     */
    public synchronized NexoCoolerMetadata fetchMetadata(String storeId) throws RequestError {
        BearerToken token = CredentialsController.getInstance(context).getSync().getAuthenticatedUser().getBearerToken();
        List<MetadataInfo> metadataList = CloudApiManager.getInstance(context).getMetadataByStoreIds(token, Collections.singletonList(storeId));
        if (metadataList != null && metadataList.size() > 0) {
            for (MetadataInfo metadata : metadataList) {
                // TextUtils.equals treats two nulls as equal, so a null storeId matches an entry
                // with a null store ID.
                if (TextUtils.equals(metadata.getStoreId(), storeId)) {
                    NexoCoolerMetadata coolerMetadata = new NexoCoolerMetadata();
                    coolerMetadata.setControllerNexoId(metadata.getSerialNumber());
                    coolerMetadata.setCoolerAssetId(metadata.getCustomerAssetId());
                    coolerMetadata.setStoreId(metadata.getStoreId());
                    coolerMetadata.setStoreName(metadata.getStoreName());
                    return coolerMetadata;
                }
            }
        }

        return null;
    }
}
