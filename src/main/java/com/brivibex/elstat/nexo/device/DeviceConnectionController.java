package com.brivibex.elstat.nexo.device;

import android.content.Context;
import android.text.TextUtils;

import com.brivibex.elstat.cloud.CredentialsController;
import com.brivibex.elstat.log.RoomLogController;
import com.brivibex.elstat.model.cloud.CloudUser;
import com.brivibex.elstat.model.commissioning.CommissioningType;
import com.brivibex.elstat.model.device.NexoDeviceInfo;
import com.brivibex.elstat.model.device.NexoIdentifier;
import com.brivibex.elstat.nexo.ble.NexoBleManager;
import com.brivibex.elstat.nexo.error.NexoBleError;
import com.brivibex.elstat.nexo.procedure.ProceduresManager;
import com.brivibex.elstat.request.RequestError;
import com.bugfender.sdk.MyBugfender;

/**
 * Connects to and disconnects from controllers; on connecting, commissions uncommissioned
 * controllers whose name has the auto-commissioning prefix to the signed-in customer.
 */
public class DeviceConnectionController {
    private static final String TAG = "DeviceConnectionController";

    private static DeviceConnectionController instance;

    private final Context appContext;
    private final Sync sync = new Sync();
    private volatile String autoCommissioningPrefix;

    private DeviceConnectionController(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized DeviceConnectionController getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceConnectionController(context);
        }
        return instance;
    }

    /** Name prefix of uncommissioned controllers to commission on connect; empty or null for none. */
    public void setAutoCommissioningPrefix(String prefix) {
        autoCommissioningPrefix = prefix;
    }

    /** Drops the link to the controller, noting why. */
    public void requestDisconnectDevice(NexoIdentifier identifier, RoomLogController.OperationCause cause) {
        MyBugfender.Log.i(TAG, "disconnecting " + identifier + ": " + cause);
        NexoBleManager.getInstance(appContext).disconnect(identifier);
    }

    /** The calls that wait for the controller. */
    public Sync getSync() {
        return sync;
    }

    /** Calls that block until the controller answers; run them off the main thread. */
    public class Sync {

        /**
         * Connects to the controller at macAddress (null: where it was last seen) within timeoutMs
         * (null: NexoBleManager's default). With reconnect, an open link is dropped first; with
         * serviceMode, the controller is put in service mode once connected.
         *
         * @throws NexoBleError  if the controller cannot be reached or refuses a procedure
         * @throws RequestError  ACCOUNT_UNKNOWN if auto-commissioning needs a signed-in customer
         *                       and there is none
         */
        public void connectDevice(NexoIdentifier identifier, String macAddress, Long timeoutMs, boolean reconnect, boolean serviceMode)
                throws NexoBleError, RequestError {
            NexoBleManager ble = NexoBleManager.getInstance(appContext);
            if (reconnect) {
                ble.disconnect(identifier);
            }
            NexoBleManager.Link link = ble.connect(identifier, macAddress,
                    timeoutMs == null ? NexoBleManager.DEFAULT_CONNECT_TIMEOUT_MS : timeoutMs);
            autoCommission(identifier, link.getDevice().getName());
            if (serviceMode) {
                ProceduresManager.getInstance(appContext).enterServiceMode(identifier, true);
            }
        }

        private void autoCommission(NexoIdentifier identifier, String name) throws NexoBleError, RequestError {
            String prefix = autoCommissioningPrefix;
            NexoDeviceInfo info = DeviceInfoController.getInstance(appContext).getSync().retrieveNexoDeviceInfo(identifier);
            if (TextUtils.isEmpty(prefix) || name == null || !name.startsWith(prefix) || info == null || !info.isUncommissioned()) {
                return;
            }
            CloudUser user = CredentialsController.getInstance(appContext).getSync().getAuthenticatedUser();
            if (user == null || user.getCustomerId() == 0) {
                throw new RequestError(RequestError.ErrorType.ACCOUNT_UNKNOWN, "no customer to commission " + identifier + " to");
            }
            ProceduresManager.getInstance(appContext).setCustomer(identifier, (int) user.getCustomerId(), CommissioningType.COMMISSIONED);
            DeviceInfoController.getInstance(appContext).getSync()
                    .notifyOfCommissioning(identifier, CommissioningType.COMMISSIONED, (int) user.getCustomerId());
            MyBugfender.Log.i(TAG, identifier + " commissioned to customer " + user.getCustomerId());
        }
    }
}
