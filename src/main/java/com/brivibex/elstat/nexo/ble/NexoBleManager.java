package com.brivibex.elstat.nexo.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import com.brivibex.elstat.model.device.NexoDeviceInfo;
import com.brivibex.elstat.model.device.NexoDeviceInfo.NexoDeviceState;
import com.brivibex.elstat.model.device.NexoIdentifier;
import com.brivibex.elstat.nexo.device.DeviceInfoController;
import com.brivibex.elstat.nexo.error.NexoBleError;
import com.bugfender.sdk.MyBugfender;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The Bluetooth LE links to Gen2 controllers: connects (GATT, service discovery, reply
 * notifications on), carries request bytes to the controller and its notifications back, and keeps
 * each controller's link state in DeviceInfoController.
 * <p>
 * A Gen2 controller offers SERVICE_UUID with REQUEST_UUID (written by the phone) and REPLY_UUID
 * (notified by the controller); the framing is in NexoBleGen2DeviceProtocolManager.
 */
public class NexoBleManager {
    private static final String TAG = "NexoBleManager";

    /** The Gen2 controller's procedure service. */
    public static final UUID SERVICE_UUID = UUID.fromString("6e780001-3c5a-4b2e-9f10-6e65786f0002");
    /** The characteristic the phone writes requests to. */
    public static final UUID REQUEST_UUID = UUID.fromString("6e780002-3c5a-4b2e-9f10-6e65786f0002");
    /** The characteristic the controller notifies replies on. */
    public static final UUID REPLY_UUID = UUID.fromString("6e780003-3c5a-4b2e-9f10-6e65786f0002");
    /** The client characteristic configuration descriptor. */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** How long a connection may take when the caller gives no time. */
    public static final long DEFAULT_CONNECT_TIMEOUT_MS = 10000;

    private static NexoBleManager instance;

    private final Context appContext;
    private final Map<NexoIdentifier, Link> links = new ConcurrentHashMap<>();
    private volatile boolean connectingBluetoothAutomatically;
    private volatile boolean preventDeviceBackgroundService;

    private NexoBleManager(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized NexoBleManager getInstance(Context context) {
        if (instance == null) {
            instance = new NexoBleManager(context);
        }
        return instance;
    }

    /**
     * With true, a procedure for a controller without a link first connects to it by itself (at
     * the address it was last seen at); with false, such a procedure fails as DISCONNECTED.
     */
    public void setConnectingBluetoothAutomatically(boolean connectAutomatically) {
        connectingBluetoothAutomatically = connectAutomatically;
    }

    public boolean isConnectingBluetoothAutomatically() {
        return connectingBluetoothAutomatically;
    }

    /** With true, NexoDeviceBackgroundService does not run. */
    public void setPreventDeviceBackgroundService(boolean prevent) {
        preventDeviceBackgroundService = prevent;
    }

    public boolean isDeviceBackgroundServicePrevented() {
        return preventDeviceBackgroundService;
    }

    /** The phone's Bluetooth adapter, or null if it has none. */
    public BluetoothAdapter getAdapter() {
        BluetoothManager manager = (BluetoothManager) appContext.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    /** The controller's open link, or null. */
    public Link getLink(NexoIdentifier identifier) {
        Link link = links.get(identifier);
        return link != null && link.ready ? link : null;
    }

    /**
     * Connects to the controller at macAddress (null: where it was last seen), finds its procedure
     * service and turns reply notifications on. Blocks up to timeoutMs for each step; call it off
     * the main thread.
     *
     * @throws NexoBleError NOT_FOUND if the controller was never seen, TIMEOUT if it does not
     *                      answer, DISCONNECTED if Bluetooth is off or the link drops
     */
    public Link connect(NexoIdentifier identifier, String macAddress, long timeoutMs) throws NexoBleError {
        Link open = getLink(identifier);
        if (open != null) {
            return open;
        }
        DeviceInfoController.Sync deviceInfo = DeviceInfoController.getInstance(appContext).getSync();
        if (macAddress == null) {
            NexoDeviceInfo info = deviceInfo.retrieveNexoDeviceInfo(identifier);
            macAddress = info == null ? null : info.getMacAddress();
        }
        if (macAddress == null) {
            throw new NexoBleError(NexoBleError.NexoBleErrorType.NOT_FOUND);
        }
        BluetoothAdapter adapter = getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            throw new NexoBleError(NexoBleError.NexoBleErrorType.DISCONNECTED);
        }
        MyBugfender.Log.d(TAG, "connecting to " + identifier + " at " + macAddress);
        deviceInfo.updateDeviceState(identifier, NexoDeviceState.CONNECTING);
        Link link = new Link(identifier);
        try {
            link.gatt = adapter.getRemoteDevice(macAddress).connectGatt(appContext, false, link);
            link.await(link.connected, timeoutMs);
            link.gatt.discoverServices();
            link.await(link.servicesDiscovered, timeoutMs);
            BluetoothGattService service = link.gatt.getService(SERVICE_UUID);
            if (service == null || service.getCharacteristic(REQUEST_UUID) == null || service.getCharacteristic(REPLY_UUID) == null) {
                throw new NexoBleError(NexoBleError.NexoBleErrorType.NOT_FOUND);
            }
            link.request = service.getCharacteristic(REQUEST_UUID);
            BluetoothGattCharacteristic reply = service.getCharacteristic(REPLY_UUID);
            link.gatt.setCharacteristicNotification(reply, true);
            BluetoothGattDescriptor cccd = reply.getDescriptor(CCCD_UUID);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                link.gatt.writeDescriptor(cccd, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            } else {
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                link.gatt.writeDescriptor(cccd);
            }
            link.await(link.notificationsOn, timeoutMs);
            link.ready = true;
            links.put(identifier, link);
            deviceInfo.updateDeviceState(identifier, NexoDeviceState.CONNECTED);
            MyBugfender.Log.i(TAG, "connected to " + identifier);
            return link;
        } catch (NexoBleError e) {
            link.close();
            deviceInfo.updateDeviceState(identifier, NexoDeviceState.DISCONNECTED);
            throw e;
        }
    }

    /** Drops the link to the controller, if there is one. */
    public void disconnect(NexoIdentifier identifier) {
        Link link = links.remove(identifier);
        if (link != null) {
            link.close();
        }
        DeviceInfoController.getInstance(appContext).getSync().updateDeviceState(identifier, NexoDeviceState.DISCONNECTED);
    }

    /** Drops every link, as when Bluetooth is switched off. */
    public void disconnectAll() {
        for (NexoIdentifier identifier : links.keySet()) {
            disconnect(identifier);
        }
    }

    /**
     * One GATT link: writes requests and queues the controller's notifications for the protocol
     * manager.
     */
    public final class Link extends BluetoothGattCallback {
        /** Put in the reply queue when the link drops. */
        private final byte[] dropped = new byte[0];

        private final NexoIdentifier identifier;
        private final CountDownLatch connected = new CountDownLatch(1);
        private final CountDownLatch servicesDiscovered = new CountDownLatch(1);
        private final CountDownLatch notificationsOn = new CountDownLatch(1);
        private final LinkedBlockingQueue<byte[]> replies = new LinkedBlockingQueue<>();
        private volatile BluetoothGatt gatt;
        private volatile BluetoothGattCharacteristic request;
        private volatile boolean ready;

        private Link(NexoIdentifier identifier) {
            this.identifier = identifier;
        }

        /** The controller's Bluetooth device. */
        public BluetoothDevice getDevice() {
            return gatt.getDevice();
        }

        /** Forgets replies not yet taken. */
        public void clearReplies() {
            replies.clear();
        }

        /** Writes bytes to the request characteristic. */
        public void write(byte[] bytes) throws NexoBleError {
            boolean written;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                written = ready && gatt.writeCharacteristic(request, bytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) == 0;
            } else {
                request.setValue(bytes);
                written = ready && gatt.writeCharacteristic(request);
            }
            if (!written) {
                throw new NexoBleError(NexoBleError.NexoBleErrorType.DISCONNECTED);
            }
        }

        /**
         * The next notification from the controller, waiting up to timeoutMs.
         *
         * @throws NexoBleError TIMEOUT, or DISCONNECTED if the link drops
         */
        public byte[] takeReply(long timeoutMs) throws NexoBleError {
            byte[] reply;
            try {
                reply = replies.poll(timeoutMs, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new NexoBleError(NexoBleError.NexoBleErrorType.TIMEOUT);
            }
            if (reply == null) {
                throw new NexoBleError(NexoBleError.NexoBleErrorType.TIMEOUT);
            }
            if (reply == dropped) {
                throw new NexoBleError(NexoBleError.NexoBleErrorType.DISCONNECTED);
            }
            return reply;
        }

        private void await(CountDownLatch latch, long timeoutMs) throws NexoBleError {
            try {
                if (!latch.await(timeoutMs, TimeUnit.MILLISECONDS)) {
                    throw new NexoBleError(NexoBleError.NexoBleErrorType.TIMEOUT);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new NexoBleError(NexoBleError.NexoBleErrorType.TIMEOUT);
            }
        }

        private void close() {
            ready = false;
            BluetoothGatt g = gatt;
            if (g != null) {
                g.disconnect();
                g.close();
            }
            replies.offer(dropped);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                connected.countDown();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                MyBugfender.Log.i(TAG, identifier + " disconnected (status " + status + ")");
                boolean wasOpen = links.remove(identifier, this);
                ready = false;
                replies.offer(dropped);
                if (wasOpen) {
                    DeviceInfoController.getInstance(appContext).getSync().updateDeviceState(identifier, NexoDeviceState.DISCONNECTED);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            servicesDiscovered.countDown();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (CCCD_UUID.equals(descriptor.getUuid())) {
                notificationsOn.countDown();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (REPLY_UUID.equals(characteristic.getUuid())) {
                replies.offer(value.clone());
            }
        }

        @SuppressWarnings("deprecation")
        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU && REPLY_UUID.equals(characteristic.getUuid())) {
                replies.offer(characteristic.getValue().clone());
            }
        }
    }
}
