package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zendeto.androidlelibrary.ble.BluetoothLeScanner;
import com.zendeto.androidlelibrary.ble.SmartDeviceManager;
import com.zendeto.androidlelibrary.ble.SmartDeviceType;
import com.zendeto.androidlelibrary.config.Commands;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for a GBR1 or FFMB cooler controller, the Bluetooth LE peripheral the app services,
 * under Robolectric's Bluetooth shadows. It speaks the wire format documented in
 * SmartDeviceManager and the advertisement documented in BluetoothLeScanner.
 *
 * <p>It advertises once a second (on the main looper) to every running scan while it is awake,
 * not connected and not in DFU mode: its name, type, serial number and whether unread event
 * records wait. It accepts one GATT connection at its current MAC, checks the login password and
 * answers every command from its state: MAC, static MAC, serial number, main and level passwords,
 * clock, event records with their current and last-read index, firmware version and deep sleep;
 * beacon frames, energy-saving and battery settings are checked for their length and answered,
 * as nothing reads them back. RESTART_DEVICE drops the link and restarts
 * it (a new MAC takes effect then; with deep sleep set it sleeps and stops advertising).
 * SET_DEVICE_IN_DFU drops the link and advertises the DFU service at its static MAC under the
 * name {@link #DFU_NAME}, until {@link #finishDfu} brings it back at its MAC with new firmware.
 * A GBR1 takes the battery-mode timeout but no level passwords; an FFMB the reverse. A test can
 * make it refuse a command or leave it unanswered ({@link #refuse}) and leave connection requests
 * unanswered ({@link #ignoreConnects}).
 */
public class SmartCoolerDevice {
    /**
     * Name advertised in DFU mode.
     */
    public static final String DFU_NAME = "DfuTarg";
    private static final long ADVERTISING_INTERVAL_MS = 1000;
    /**
     * Record type code of a door event (RecordType.DOOR_EVENT on the wire).
     */
    private static final int DOOR_EVENT = 0;

    private final BluetoothAdapter adapter;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final SmartDeviceType type;
    private final String staticMac;
    private String mac;
    private String newMac;
    private long serial;
    private String password;
    private final String[] levelPasswords = new String[5];
    private boolean multiPassword;
    private long clockBase;
    private long clockSetAt;
    private final List<byte[]> records = new ArrayList<>();
    private int currentIndex;
    private int lastReadIndex;
    private String firmware;
    private boolean deepSleep;
    private boolean asleep;
    private boolean dfuMode;
    private int rssi = -60;
    private boolean advertising;
    private final Map<Commands, Boolean> refused = new EnumMap<>(Commands.class);
    private int unansweredConnects;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic replyCharacteristic;
    private boolean notifying;
    private boolean loggedIn;
    private Runnable afterLinkDown;

    /**
     * A device of the given type (SollatekGBR1 or SollatekFFMB) that starts advertising at once.
     * Its clock starts at the current time.
     */
    public SmartCoolerDevice(Context context, SmartDeviceType type, String mac, String staticMac, long serial,
                             String password, String firmware) {
        this.adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        this.type = type;
        this.mac = mac;
        this.staticMac = staticMac;
        this.serial = serial;
        this.password = password;
        this.firmware = firmware;
        setClock(System.currentTimeMillis() / 1000L);
        shadowOf(adapter.getRemoteDevice(mac)).setGattConnectionInterceptor(this::onConnectRequest);
        startAdvertising();
    }

    /**
     * Records a door event at the device's clock: the door is now open or closed, and was in the
     * other state for the given seconds before.
     */
    public void logDoorEvent(boolean open, int secondsBefore) {
        long now = clock();
        currentIndex = (currentIndex + 1) & 0xFFFF;
        byte[] mac = macBytes(this.mac);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(DOOR_EVENT | (open ? 0x10 : 0));
        writeUInt(record, currentIndex, 2);
        writeUInt(record, now, 4);
        // Device id: the low three bytes of the MAC, low byte first.
        record.write(mac[5]);
        record.write(mac[4]);
        record.write(mac[3]);
        writeUInt(record, now - secondsBefore, 4);
        record.write(0);
        record.write(0);
        records.add(record.toByteArray());
    }

    /**
     * Called by the DFU stand-in when the firmware transfer is done: the device leaves DFU mode
     * and comes back at its MAC with the new firmware version.
     */
    public void finishDfu(String newFirmware) {
        dfuMode = false;
        firmware = newFirmware;
        startAdvertising();
    }

    /**
     * From now on the device refuses the command: it answers with status 0 and changes nothing,
     * or, when silent, does not answer at all.
     */
    public void refuse(Commands command, boolean silent) {
        refused.put(command, silent);
    }

    /**
     * The next given number of connection requests go unanswered, as from a device briefly out of
     * reach, so those attempts time out.
     */
    public void ignoreConnects(int count) {
        unansweredConnects = count;
    }

    /**
     * The signal strength the phone sees from now on.
     */
    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    public String getMac() {
        return mac;
    }

    /**
     * The serial number as advertised, such as "90005".
     */
    public String getSerialNumber() {
        return String.valueOf(serial);
    }

    public String getStaticMac() {
        return staticMac;
    }

    public String getPassword() {
        return password;
    }

    public String getFirmware() {
        return firmware;
    }

    /**
     * How many event records the device holds.
     */
    public int storedEvents() {
        return records.size();
    }

    /**
     * How many event records the device counts as not yet read.
     */
    public int unreadEvents() {
        return unreadRecords().size();
    }

    public boolean isAsleep() {
        return asleep;
    }

    public boolean isInDfuMode() {
        return dfuMode;
    }

    /**
     * Seconds since 1970 on the device's clock.
     */
    public long clock() {
        return clockBase + (SystemClock.elapsedRealtime() - clockSetAt) / 1000L;
    }

    private void setClock(long seconds) {
        clockBase = seconds;
        clockSetAt = SystemClock.elapsedRealtime();
    }

    // ---- advertising ----

    private final Runnable advertise = this::advertiseOnce;

    private void advertiseOnce() {
        if (!advertising) {
            return;
        }
        ScanResult result = dfuMode ? scanResult(staticMac, dfuAdvertisement()) : scanResult(mac, advertisement());
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            boolean matches = scan.scanFilters().isEmpty();
            for (ScanFilter filter : scan.scanFilters()) {
                matches |= filter.matches(result);
            }
            if (matches && scan.scanCallback() != null) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
        main.postDelayed(advertise, ADVERTISING_INTERVAL_MS);
    }

    /**
     * The first advertisement goes out one interval later, as after a real device's (re)start.
     */
    private void startAdvertising() {
        advertising = true;
        main.removeCallbacks(advertise);
        main.postDelayed(advertise, ADVERTISING_INTERVAL_MS);
    }

    private void stopAdvertising() {
        advertising = false;
        main.removeCallbacks(advertise);
    }

    private ScanResult scanResult(String address, byte[] advertisement) {
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(advertisement), rssi,
                SystemClock.elapsedRealtimeNanos());
    }

    /**
     * Flags, local name (the type's serial prefix) and manufacturer data: type id, flags (bit 0
     * unread records), serial number.
     */
    private byte[] advertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] name = type.getSerialNumberPrefix().getBytes(StandardCharsets.US_ASCII);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        out.write(9);
        out.write(0xFF);
        writeUInt(out, BluetoothLeScanner.COMPANY_ID, 2);
        out.write(type.getSmartDeviceTypeId());
        out.write(lastReadIndex != currentIndex && !records.isEmpty() ? 0x01 : 0x00);
        writeUInt(out, serial, 4);
        return out.toByteArray();
    }

    /**
     * Flags, name "DfuTarg" and the 16-bit DFU service UUID.
     */
    private byte[] dfuAdvertisement() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(2);
        out.write(0x01);
        out.write(0x06);
        byte[] name = DFU_NAME.getBytes(StandardCharsets.US_ASCII);
        out.write(name.length + 1);
        out.write(0x09);
        out.write(name, 0, name.length);
        out.write(3);
        out.write(0x03);
        writeUInt(out, 0xFE59, 2);
        return out.toByteArray();
    }

    // ---- the link ----

    /**
     * Runs inside the app's connectGatt at the device's MAC. An asleep, updating or already
     * connected device does not answer, so the app's attempt times out.
     */
    private void onConnectRequest(BluetoothGatt appGatt) {
        if (asleep || dfuMode || gatt != null || unansweredConnects-- > 0) {
            return;
        }
        gatt = appGatt;
        notifying = false;
        loggedIn = false;
        stopAdvertising();
        ShadowBluetoothGatt shadow = shadowOf(appGatt);
        BluetoothGattService service = new BluetoothGattService(SmartDeviceManager.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(SmartDeviceManager.COMMAND_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        replyCharacteristic = new BluetoothGattCharacteristic(SmartDeviceManager.REPLY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        replyCharacteristic.addDescriptor(new BluetoothGattDescriptor(SmartDeviceManager.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(command);
        service.addCharacteristic(replyCharacteristic);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(replyCharacteristic);
        shadow.setGattCallback(new Link(shadow.getGattCallback(), shadow));
        String address = mac;
        main.post(() -> {
            if (!shadow.isClosed()) {
                shadow.notifyConnection(address);
            } else {
                onLinkDown();
            }
        });
    }

    /**
     * Sees the app's writes and the end of the link, and passes every event on to the app.
     */
    private class Link extends ForwardingGattCallback {
        private final ShadowBluetoothGatt shadow;

        Link(BluetoothGattCallback app, ShadowBluetoothGatt shadow) {
            super(app);
            this.shadow = shadow;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            super.onConnectionStateChange(g, status, newState);
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                onLinkDown();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(g, descriptor, status);
            notifying = Arrays.equals(shadow.getLatestWrittenBytes(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            super.onCharacteristicWrite(g, c, status);
            if (g == gatt && SmartDeviceManager.COMMAND_UUID.equals(c.getUuid())) {
                byte[] request = shadow.getLatestWrittenBytes().clone();
                main.post(() -> onRequest(request));
            }
        }
    }

    private void onLinkDown() {
        gatt = null;
        loggedIn = false;
        Runnable next = afterLinkDown;
        afterLinkDown = null;
        if (next != null) {
            next.run();
        } else {
            startAdvertising();
        }
    }

    /**
     * Closes the link from the device's side once the frames sent so far are out, then runs next.
     */
    private void dropLink(Runnable next) {
        afterLinkDown = next;
        BluetoothGatt linked = gatt;
        main.post(() -> {
            if (linked == gatt && linked != null) {
                ShadowBluetoothGatt shadow = shadowOf(linked);
                if (shadow.isConnected()) {
                    shadow.notifyDisconnection(mac);
                } else {
                    onLinkDown();
                }
            }
        });
    }

    private void send(byte[] frame) {
        BluetoothGatt linked = gatt;
        main.post(() -> {
            if (linked == gatt && linked != null && notifying) {
                replyCharacteristic.setValue(frame);
                shadowOf(linked).getGattCallback().onCharacteristicChanged(linked, replyCharacteristic, frame);
            }
        });
    }

    private void result(int code, boolean done, byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(code);
        out.write(SmartDeviceManager.FRAME_RESULT);
        out.write(done ? 1 : 0);
        if (done && body != null) {
            out.write(body, 0, body.length);
        }
        send(out.toByteArray());
    }

    // ---- requests ----

    private void onRequest(byte[] request) {
        int code = request[0] & 0xFF;
        byte[] p = Arrays.copyOfRange(request, 1, request.length);
        if (code == SmartDeviceManager.LOGIN) {
            login(p);
            return;
        }
        Commands command = null;
        for (Commands c : Commands.values()) {
            if (c.getCommandsIndex() == code) {
                command = c;
            }
        }
        if (!loggedIn || command == null || refused.containsKey(command)) {
            if (!Boolean.TRUE.equals(refused.get(command))) {
                result(code, false, null);
            }
            return;
        }
        boolean gbr1 = type == SmartDeviceType.SollatekGBR1;
        switch (command) {
            case GET_DFU_MACADDRESS:
                result(code, true, macBytes(staticMac));
                break;
            case SET_MAC_ADDRESS:
                boolean macOk = p.length == 6;
                if (macOk) {
                    newMac = String.format("%02X:%02X:%02X:%02X:%02X:%02X",
                            p[0] & 0xFF, p[1] & 0xFF, p[2] & 0xFF, p[3] & 0xFF, p[4] & 0xFF, p[5] & 0xFF);
                }
                result(code, macOk, null);
                break;
            case SET_CHANGE_PASSWORD:
                boolean passwordOk = p.length > 0;
                if (passwordOk) {
                    password = new String(p, StandardCharsets.UTF_8);
                }
                result(code, passwordOk, null);
                break;
            case ENABLE_MULTI_PASSWORD:
            case DISABLE_MULTI_PASSWORD:
                if (!gbr1 && p.length == 2) {
                    multiPassword = command == Commands.ENABLE_MULTI_PASSWORD;
                }
                result(code, !gbr1 && p.length == 2, null);
                break;
            case CHANGE_LEVEL_PASSWORD:
                boolean levelOk = multiPassword && p.length > 1 && p[0] >= 0 && p[0] < 5;
                if (levelOk) {
                    levelPasswords[p[0]] = new String(p, 1, p.length - 1, StandardCharsets.UTF_8);
                }
                result(code, levelOk, null);
                break;
            case SET_SERIAL_NUMBER:
                String text = new String(p, StandardCharsets.US_ASCII);
                boolean serialOk = p.length == 18 && text.substring(10).matches("[0-9]{8}");
                if (serialOk) {
                    serial = Long.parseLong(text.substring(10));
                }
                result(code, serialOk, null);
                break;
            case SET_EDDYSTONE:
                result(code, p.length >= 2 && frameLengthOk(p[0], p[1], p.length - 2), null);
                break;
            case SET_ENERGY_SAVING_MODE:
                result(code, p.length == 5, null);
                break;
            case WRITE_BATTERY_MODE_TIMEOUT:
                result(code, gbr1 && p.length == 3, null);
                break;
            case SET_REAL_TIME_CLOCK:
                if (p.length == 4) {
                    setClock((p[0] & 0xFFL) | (p[1] & 0xFFL) << 8 | (p[2] & 0xFFL) << 16 | (p[3] & 0xFFL) << 24);
                }
                result(code, p.length == 4, null);
                break;
            case SET_DEEP_SLEEP:
                boolean sleepOk = p.length == 1 && (p[0] == 0 || p[0] == 1);
                if (sleepOk) {
                    deepSleep = p[0] == 0;
                }
                result(code, sleepOk, null);
                break;
            case READ_AVAILABLE_UNREAD_EVENT:
                sendRecords(code, unreadRecords());
                lastReadIndex = currentIndex;
                break;
            case FETCH_DATA:
                sendRecords(code, records);
                break;
            case MODIFY_LAST_READ_EVENT_INDEX:
                int index = p.length == 2 ? (p[0] & 0xFF) | (p[1] & 0xFF) << 8 : -1;
                boolean indexOk = index >= 0 && index <= currentIndex;
                if (indexOk) {
                    lastReadIndex = index;
                }
                result(code, indexOk, null);
                break;
            case ERASE_EVENT_DATA:
                records.clear();
                lastReadIndex = currentIndex;
                result(code, true, null);
                break;
            case RESTART_DEVICE:
                result(code, true, null);
                dropLink(this::restart);
                break;
            case SET_DEVICE_IN_DFU:
                result(code, true, null);
                dropLink(() -> {
                    dfuMode = true;
                    startAdvertising();
                });
                break;
            default:
                // DFU, STM_DFU and DEVICE_FW_UPGRADE_USING_HUB belong to other device kinds.
                result(code, false, null);
        }
    }

    private void login(byte[] p) {
        String given = p.length > 1 ? new String(p, 1, p.length - 1, StandardCharsets.UTF_8) : "";
        boolean ok = given.equals(password);
        if (!ok && p.length > 0 && p[0] == 1 && multiPassword) {
            ok = Arrays.asList(levelPasswords).contains(given);
        }
        loggedIn = ok;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeUInt(body, currentIndex, 2);
        writeUInt(body, lastReadIndex, 2);
        byte[] version = firmware.getBytes(StandardCharsets.US_ASCII);
        body.write(version, 0, version.length);
        result(SmartDeviceManager.LOGIN, ok, body.toByteArray());
    }

    private void restart() {
        if (newMac != null) {
            shadowOf(adapter.getRemoteDevice(mac)).setGattConnectionInterceptor(null);
            mac = newMac;
            newMac = null;
            shadowOf(adapter.getRemoteDevice(mac)).setGattConnectionInterceptor(this::onConnectRequest);
        }
        asleep = deepSleep;
        if (!asleep) {
            startAdvertising();
        }
    }

    /**
     * Records not yet read: the newest (currentIndex - lastReadIndex) ones.
     */
    private List<byte[]> unreadRecords() {
        int unread = Math.min(records.size(), (currentIndex - lastReadIndex) & 0xFFFF);
        return new ArrayList<>(records.subList(records.size() - unread, records.size()));
    }

    private void sendRecords(int code, List<byte[]> list) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        writeUInt(body, list.size(), 2);
        writeUInt(body, currentIndex, 2);
        writeUInt(body, lastReadIndex, 2);
        result(code, true, body.toByteArray());
        for (byte[] record : list) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream();
            frame.write(code);
            frame.write(SmartDeviceManager.FRAME_RECORD);
            frame.write(record, 0, record.length);
            send(frame.toByteArray());
        }
    }

    /**
     * Data lengths of the beacon settings: (1,1) frame switches, (2,1) iBeacon UUID, (2,2) major,
     * minor and power, (3,1) UID namespace and instance, (4,1) URL.
     */
    private static boolean frameLengthOk(int frameType, int dataType, int length) {
        switch (frameType << 8 | dataType) {
            case 0x0101:
                return length == 8;
            case 0x0201:
                return length == 16;
            case 0x0202:
                return length == 5;
            case 0x0301:
                return length == 17;
            case 0x0401:
                return length > 0 && length <= 17;
            default:
                return false;
        }
    }

    private static byte[] macBytes(String mac) {
        byte[] bytes = new byte[6];
        String[] parts = mac.split(":");
        for (int i = 0; i < 6; i++) {
            bytes[i] = (byte) Integer.parseInt(parts[i], 16);
        }
        return bytes;
    }

    private static void writeUInt(ByteArrayOutputStream out, long value, int bytes) {
        for (int i = 0; i < bytes; i++) {
            out.write((int) (value >> (8 * i)) & 0xFF);
        }
    }
}
