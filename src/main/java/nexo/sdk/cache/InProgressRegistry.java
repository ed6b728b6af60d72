/*
 * Records which device identifiers have an operation running, using one shared synchronized
 * instance.
 */
package nexo.sdk.cache;

import com.brivibex.elstat.model.device.NexoIdentifier;

import java.util.HashMap;
import java.util.Map;

public class InProgressRegistry {
    private static InProgressRegistry instance;
    private Map<NexoIdentifier, Boolean> pendingIdentifiers = new HashMap<>();

    private InProgressRegistry() { }

    public static synchronized InProgressRegistry getInstance() {
        if (instance == null) {
            instance = new InProgressRegistry();
        }

        return instance;
    }


    public synchronized void markInProgress(NexoIdentifier identifier) {
        pendingIdentifiers.put(identifier, true);
    }

    public synchronized void clearInProgress(NexoIdentifier identifier) {
        // Stores false instead of removing the key, so entries stay in the map.
        pendingIdentifiers.put(identifier, false);
    }

    /**
     * Comparing with Boolean.TRUE makes both a missing key and false read as not in progress.
     */
    public synchronized boolean isInProgress(NexoIdentifier identifier) {
        return pendingIdentifiers.get(identifier) == Boolean.TRUE;
    }
}
