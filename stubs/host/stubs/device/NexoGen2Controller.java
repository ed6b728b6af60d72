package stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.brivibex.elstat.nexo.ble.NexoBleManager;
import com.brivibex.elstat.nexo.protocol.NexoBleGen2DeviceProtocolManager;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for a Gen2 Nexo cooler controller, played under Robolectric's Bluetooth shadows. It
 * advertises as {@code NX2-<serial>-<customer code>} (customer code "%03d", or "<00" when
 * decommissioned), accepts GATT connections, offers the procedure service of NexoBleManager and
 * answers requests in the wire format of NexoBleGen2DeviceProtocolManager from the state it keeps:
 * <ul>
 * <li>5: configuration: firmware, asset id, period (minutes since its data began)</li>
 * <li>52 page: 2-minute priority records (appliance temperature, output)</li>
 * <li>53 page: 2-minute records (heater and evaporator temperature, door, compressor, fan, heater,
 * lights, voltage, power, motion)</li>
 * <li>25: the matrix bytes; 82: stores the customer code (commissioning); 6: heartbeat</li>
 * </ul>
 * Other procedures get the reply given to setReply, or status 3 (no such procedure). Temperatures
 * are raw controller values (r / 10 - 30 °C). Pages hold RECORDS_PER_PAGE records, oldest first.
 */
public class NexoGen2Controller {
    public static final int RECORDS_PER_PAGE = 4;
    /** Most bytes in one notification. */
    private static final int PACKET_SIZE = 20;

    public final BluetoothDevice device;
    private final BluetoothAdapter adapter;
    private final String serial;
    private final Handler main = new Handler(Looper.getMainLooper());
    private String customerCode;
    private final byte[] firmware = {2, 1, 7};
    private String assetId = "";
    private final List<int[]> priorityRecords = new ArrayList<>();
    private final List<int[]> twoMinuteRecords = new ArrayList<>();
    private byte[] matrix = new byte[0];
    private final List<Integer> procedures = new ArrayList<>();
    private final Map<Integer, byte[]> replies = new HashMap<>();

    /** A controller at address with serial, commissioned to customer (null: decommissioned). */
    public NexoGen2Controller(BluetoothAdapter adapter, String address, String serial, Integer customer) {
        this.adapter = adapter;
        this.serial = serial;
        this.customerCode = customer == null ? "<00" : String.format(Locale.ROOT, "%03d", customer);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name());
        shadowOf(device).setGattConnectionInterceptor(this::onConnect);
    }

    /** The name it advertises. */
    public String name() {
        return "NX2-" + serial + "-" + customerCode;
    }

    public NexoGen2Controller setAssetId(String assetId) {
        this.assetId = assetId;
        return this;
    }

    /** Logs a 2-minute priority record. */
    public NexoGen2Controller addPriorityRecord(int applianceTemperature, int output) {
        priorityRecords.add(new int[]{applianceTemperature, output});
        return this;
    }

    /** Logs a 2-minute record. */
    public NexoGen2Controller addTwoMinuteRecord(int heaterTemperature, int evapTemperature, int door, int motion) {
        twoMinuteRecords.add(new int[]{heaterTemperature, evapTemperature, door, 1, 1, 0, 1, 230, 90, motion});
        return this;
    }

    public NexoGen2Controller setMatrix(byte... matrix) {
        this.matrix = matrix.clone();
        return this;
    }

    /** Answers procedure code with data from now on. */
    public NexoGen2Controller setReply(int code, int... data) {
        byte[] bytes = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            bytes[i] = (byte) data[i];
        }
        replies.put(code, bytes);
        return this;
    }

    /** The procedure codes it has been asked, in order. */
    public List<Integer> procedures() {
        return procedures;
    }

    /** Starts advertising: a scan started from now on sees it. */
    public void advertise(int rssi) {
        byte[] name = name().getBytes(StandardCharsets.US_ASCII);
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(2);
        adv.write(0x01);
        adv.write(0x06);
        adv.write(name.length + 1);
        adv.write(0x09);
        adv.write(name, 0, name.length);
        ScanRecord record = ScanRecord.parseFromBytes(adv.toByteArray());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, record, rssi, SystemClock.elapsedRealtimeNanos()));
    }

    private void onConnect(BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(NexoBleManager.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic request = new BluetoothGattCharacteristic(NexoBleManager.REQUEST_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic reply = new BluetoothGattCharacteristic(NexoBleManager.REPLY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        reply.addDescriptor(new BluetoothGattDescriptor(NexoBleManager.CCCD_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(request);
        service.addCharacteristic(reply);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(reply);
        BluetoothGattCallback app = shadow.getGattCallback();
        shadow.setGattCallback(new ForwardingGattCallback(app) {
            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                super.onCharacteristicWrite(g, c, status);
                if (NexoBleManager.REQUEST_UUID.equals(c.getUuid())) {
                    for (byte[] packet : packets(answer(shadow.getLatestWrittenBytes()))) {
                        main.post(() -> {
                            reply.setValue(packet);
                            shadow.getGattCallback().onCharacteristicChanged(g, reply, packet);
                        });
                    }
                }
            }
        });
        main.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** The reply to one request: [code, status, data...]. */
    private byte[] answer(byte[] request) {
        int code = request[0] & 0xFF;
        procedures.add(code);
        byte[] args = Arrays.copyOfRange(request, 1, request.length);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int status = NexoBleGen2DeviceProtocolManager.STATUS_OK;
        switch (code) {
            case 5:
                data.write(firmware, 0, 3);
                data.write(new byte[3], 0, 3);
                byte[] asset = assetId.getBytes(StandardCharsets.US_ASCII);
                data.write(asset, 0, asset.length);
                data.write(0);
                data.write(1);                                   // light on
                data.write(new byte[]{0, 0, 4, 1, 5, 1, 3, 1, 0, 0}, 0, 10); // alarm BE16, 6 parameters, checksum BE16
                bigEndian16(data, periodMinutes());
                break;
            case 52:
                page(data, priorityRecords, littleEndian16(args), new int[]{2, 1});
                break;
            case 53:
                page(data, twoMinuteRecords, littleEndian16(args), new int[]{2, 2, 1, 1, 1, 1, 1, 1, 1, 1});
                break;
            case 25:
                data.write(matrix, 0, matrix.length);
                break;
            case 82:
                customerCode = new String(args, StandardCharsets.US_ASCII);
                shadowOf(device).setName(name());
                break;
            case 6:
                break;
            default:
                if (replies.containsKey(code)) {
                    data.write(replies.get(code), 0, replies.get(code).length);
                } else {
                    status = NexoBleGen2DeviceProtocolManager.STATUS_UNKNOWN_PROCEDURE;
                }
        }
        byte[] body = data.toByteArray();
        byte[] reply = new byte[body.length + 2];
        reply[0] = (byte) code;
        reply[1] = (byte) status;
        System.arraycopy(body, 0, reply, 2, body.length);
        return reply;
    }

    /** Minutes since the oldest record: one record every 2 minutes up to now. */
    private int periodMinutes() {
        return 2 * Math.max(priorityRecords.size(), twoMinuteRecords.size());
    }

    /** Header [variant, minutes since the page's first record LE16], then the page's records. */
    private void page(ByteArrayOutputStream out, List<int[]> records, int page, int[] widths) {
        int first = page * RECORDS_PER_PAGE;
        out.write(1);
        int minutes = first < records.size() ? 2 * (records.size() - first) : 0;
        out.write(minutes & 0xFF);
        out.write((minutes >> 8) & 0xFF);
        for (int i = first; i < Math.min(first + RECORDS_PER_PAGE, records.size()); i++) {
            for (int f = 0; f < widths.length; f++) {
                out.write(records.get(i)[f] & 0xFF);
                if (widths[f] == 2) {
                    out.write((records.get(i)[f] >> 8) & 0xFF);
                }
            }
        }
    }

    /** Splits [code, status, data] into notifications: [code, status, length LE16, data...] then the rest. */
    private static List<byte[]> packets(byte[] reply) {
        int length = reply.length - 2;
        byte[] framed = new byte[length + NexoBleGen2DeviceProtocolManager.HEADER_SIZE];
        framed[0] = reply[0];
        framed[1] = reply[1];
        framed[2] = (byte) length;
        framed[3] = (byte) (length >> 8);
        System.arraycopy(reply, 2, framed, NexoBleGen2DeviceProtocolManager.HEADER_SIZE, length);
        List<byte[]> packets = new ArrayList<>();
        for (int i = 0; i < framed.length; i += PACKET_SIZE) {
            packets.add(Arrays.copyOfRange(framed, i, Math.min(i + PACKET_SIZE, framed.length)));
        }
        return packets;
    }

    private static int littleEndian16(byte[] bytes) {
        return bytes.length < 2 ? 0 : (bytes[0] & 0xFF) | ((bytes[1] & 0xFF) << 8);
    }

    private static void bigEndian16(ByteArrayOutputStream out, int value) {
        out.write((value >> 8) & 0xFF);
        out.write(value & 0xFF);
    }
}
