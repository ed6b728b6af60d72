package com.brivibex.elstat.cloud;

import android.content.Context;
import android.text.TextUtils;

import com.brivibex.elstat.core.JsonMapperProvider;
import com.brivibex.elstat.model.cloud.BearerToken;
import com.brivibex.elstat.model.commissioning.MetadataInfo;
import com.brivibex.elstat.request.RequestError;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * The Nexo cloud's metadata API: reads and updates the cooler metadata of the signed-in
 * customer's stores.
 */
public class CloudApiManager {
    private static CloudApiManager instance;

    private final Context appContext;

    private CloudApiManager(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized CloudApiManager getInstance(Context context) {
        if (instance == null) {
            instance = new CloudApiManager(context);
        }
        return instance;
    }

    /**
     * The metadata of those of the given stores that the customer has; stores it does not know are
     * left out.
     */
    public List<MetadataInfo> getMetadataByStoreIds(BearerToken token, List<String> storeIds) throws RequestError {
        String ids;
        try {
            ids = URLEncoder.encode(TextUtils.join(",", storeIds), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        JsonNode answer = CloudHttp.call("GET", "api/v1/metadata?storeIds=" + ids, token, clientType(), null);
        if (answer == null) {
            return new ArrayList<>();
        }
        return JsonMapperProvider.getJsonMapper().convertValue(answer, new TypeReference<List<MetadataInfo>>() {
        });
    }

    /** Stores the store's name and controller serial in the cloud. */
    public void updateMetadata(BearerToken token, MetadataInfo metadataInfo) throws RequestError {
        CloudHttp.call("PUT", "api/v1/metadata", token, clientType(), metadataInfo);
    }

    private NexoDeviceType clientType() {
        return CloudController.getInstance(appContext).getNexoDeviceType();
    }
}
