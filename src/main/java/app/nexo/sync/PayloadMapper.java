/*
 * Converts internal request errors into public NexoError types, and builds SyncData from a cloud
 * PayLoad. createSyncData seeds the result with controller data for the identifier. Then, for each
 * of six channels, it joins the entries' data strings, converts them to bytes, and applies that
 * channel's decoder to get a list of numbers. The decoders are stateless static methods held in
 * Function fields, so they can be passed to the one shared toPayloadEntryReadable routine.
 */
package app.nexo.sync;

import android.content.Context;

import com.brivibex.elstat.model.cloud.PayLoad;
import com.brivibex.elstat.model.cloud.PayLoadEntry;
import com.brivibex.elstat.model.device.NexoIdentifier;
import com.brivibex.elstat.nexo.device.DeviceInfoController;
import com.brivibex.elstat.request.RequestError;
import com.brivibex.elstat.sdk.api.NexoError;
import com.brivibex.elstat.sdk.implementation.model.PayloadEntryReadable;
import com.brivibex.elstat.sdk.implementation.model.SyncData;
import com.brivibex.elstat.utils.EncodingUtils;
import com.brivibex.elstat.utils.function.Function;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public final class PayloadMapper {

    /**
     * Each field binds one payload channel to its byte decoder. createSyncData hands these to
     * toPayloadEntryReadable.
     */
    private static Function<byte[], List<? extends Number>> appTempDecodeFunction = (rawData) -> decodeAppTemperatures(rawData);
    private static Function<byte[], List<? extends Number>> htMaxTempDecodeFunction = (rawData) -> decodeHalfValues(rawData);
    private static Function<byte[], List<? extends Number>> evapTempDecodeFunction = (rawData) -> decodeTemperatures(rawData);
    private static Function<byte[], List<? extends Number>> doorCountDecodeFunction = (rawData) -> decodeSignedBytes(rawData);
    private static Function<byte[], List<? extends Number>> motionCountDecodeFunction = (rawData) -> decodeShortCounts(rawData);
    private static Function<byte[], List<? extends Number>> matrixDecodeFunction = (rawData) -> decodeMatrixBytes(rawData);

    /**
     * A null error, or one with no type, maps to GENERIC_ERROR, as does any type not listed below.
     */
    public static NexoError toNexoError(RequestError requestError) {
        if (requestError == null || requestError.getErrorType() == null) {
            return new NexoError(NexoError.NexoErrorType.GENERIC_ERROR);
        }

        switch (requestError.getErrorType()) {
            // All six Bluetooth transport and procedure failures collapse into one connection
            // error.
            case BLE_NOT_FOUND:
            case BLE_DISCONNECTED:
            case BLE_INVALID_DATA_FORMAT:
            case BLE_PROCEDURE_ERROR:
            case BLE_TIMEOUT:
            case BLE_PROCEDURE_STATE:
                return new NexoError(NexoError.NexoErrorType.BLUETOOTH_CONNECTION_ERROR);
            case BLE_UNAUTHORIZED_ACCECSS:
                return new NexoError(NexoError.NexoErrorType.DEVICE_NOT_AUTHORIZED);
            case INTERNET_CONNECTION:
                return new NexoError(NexoError.NexoErrorType.NO_NETWORK_ERROR);
            // Both an invalid auth key and an unknown account are reported as bad credentials.
            case INVALID_AUTH_KEY:
            case ACCOUNT_UNKNOWN:
                return new NexoError(NexoError.NexoErrorType.INVALID_CREDENTIALS_ERROR);
            default:
                return new NexoError(NexoError.NexoErrorType.GENERIC_ERROR);
        }
    }

    /**
     * Each signed byte becomes half its value as a float. For example, 45 gives 22.5 and -4 gives
     * -2.0.
     */
    private static List decodeHalfValues(byte[] rawData) {
        List data = new ArrayList();
        for (byte b : rawData) {
            data.add((float) b / 2);
        }
        return data;
    }

    /**
     * Each signed byte is scaled by 0.5 and offset by -30. For example, 100 gives 20.0 and -20
     * gives -40.0, so the range is -94.0 to 33.5.
     */
    private static List decodeTemperatures(byte[] rawData) {
        List data = new ArrayList();
        for (byte b : rawData) {
            data.add((b * 0.5f) - 30);
        }
        return data;
    }

    /**
     * Reads little-endian signed 16-bit values, scaled by 0.1 and offset by -30. For example,
     * bytes E8 03 are 1000, which gives about 70.0. With integer division, an odd trailing byte is
     * dropped.
     */
    private static List decodeAppTemperatures(byte[] rawData) {
        final byte byteCount = 2;
        int signedShortCount = rawData.length / byteCount;
        ByteBuffer buffer = ByteBuffer.wrap(rawData).order(ByteOrder.LITTLE_ENDIAN);
        // The short view takes the buffer's byte order when it is created, so the order must be
        // set first. The relative get() advances through the view.
        ShortBuffer signedShortBuffer = buffer.asShortBuffer();
        List data = new ArrayList();
        for (int i = 0; i < signedShortCount; i++) {
            data.add(signedShortBuffer.get() * 0.1f - 30);
        }
        return data;
    }

    /**
     * Widens each byte to a signed int, so 0xFF becomes -1 rather than 255.
     */
    private static List decodeSignedBytes(byte[] rawData) {
        List data = new ArrayList();
        for (byte b : rawData) {
            data.add((int) b);
        }
        return data;
    }

    /**
     * Counts are little-endian signed 16-bit values. For example, bytes 05 00 give 5, and raw
     * values above 32767 come out negative.
     */
    private static List decodeShortCounts(byte[] rawData) {
        int length = rawData.length / 2;
        ByteBuffer buffer = ByteBuffer.wrap(rawData);
        ByteBuffer ordered = buffer.order(ByteOrder.LITTLE_ENDIAN);
        ShortBuffer asShortBuffer = ordered.asShortBuffer();
        List data = new ArrayList();
        // An odd trailing byte is dropped. The absolute get(i) leaves the buffer position
        // unchanged.
        for (int i = 0; i < length; i++) {
            data.add((int) asShortBuffer.get(i));
        }
        return data;
    }

    /**
     * Same signed byte-to-int widening as decodeSignedBytes. It is kept as a separate function for
     * the matrix channel.
     */
    private static List decodeMatrixBytes(byte[] rawData) {
        List data = new ArrayList();
        for (byte b : rawData) {
            data.add((int) b);
        }
        return data;
    }

    /**
     * SyncData is always built from the identifier's controller data. With a null payload, no
     * channel setters run.
     */
    public static SyncData createSyncData(Context context, NexoIdentifier nexoIdentifier, PayLoad payLoad) {
        SyncData syncData = new SyncData(DeviceInfoController.getInstance(context).getSync()
                .generateNexoControllerData(nexoIdentifier));

        if (payLoad != null) {
            // A channel with no entries is set to null, since toPayloadEntryReadable returns null
            // for null or empty lists.
            syncData.getPayload().setAppTemp(toPayloadEntryReadable(payLoad.getAppTemp(), appTempDecodeFunction));
            syncData.getPayload().setHtMaxTemp(toPayloadEntryReadable(payLoad.getHTMaxTemp(), htMaxTempDecodeFunction));
            syncData.getPayload().setEvapTemp(toPayloadEntryReadable(payLoad.getEvap(), evapTempDecodeFunction));
            syncData.getPayload().setDoorCount(toPayloadEntryReadable(payLoad.getDoorCount(), doorCountDecodeFunction));
            syncData.getPayload().setMotionCount(toPayloadEntryReadable(payLoad.getMotionCount(), motionCountDecodeFunction));
            syncData.getPayload().setMatrix(toPayloadEntryReadable(payLoad.getMatrix(), matrixDecodeFunction));
        }

        return syncData;
    }

    /**
     * Returns null for a null or empty entry list. Otherwise it returns one readable entry that
     * merges all the chunks.
     */
    private static PayloadEntryReadable toPayloadEntryReadable(List<PayLoadEntry> entries, Function<byte[], List<? extends Number>> decodeFunction) {
        if (entries != null && entries.size() > 0) {
            PayloadEntryReadable payloadEntryReadable = new PayloadEntryReadable();
            // Period time and UTC offset come from the first entry only. Those values on later
            // entries are not used.
            payloadEntryReadable.setPeriodTimeUTC(entries.get(0).getPeriodTimeUTC());
            payloadEntryReadable.setUtcOffSet(entries.get(0).getUtcOffSet());

            // entries carry hex-encoded chunks that are joined before decoding
            StringBuilder stringBuilder = new StringBuilder();
            // Data strings are concatenated in list order, so the entries must already be in
            // sequence. A chunk boundary may fall inside a multi-byte value.
            for (PayLoadEntry entry : entries) {
                stringBuilder.append(entry.getData());
            }
            String dataStr = stringBuilder.toString();
            byte[] byteArray = EncodingUtils.hexStringToByteArray(dataStr);
            // The channel decoder receives the bytes of the whole concatenated string, so 16-bit
            // channels pair bytes across chunk boundaries.
            payloadEntryReadable.setData(decodeFunction.apply(byteArray));
            return payloadEntryReadable;
        }
        return null;
    }

}
