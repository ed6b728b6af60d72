/*
 * Turns each procedure into one written frame, the code byte followed by the argument bytes. When
 * a reply is wanted, it reads notification packets until the length announced in the first packet
 * has arrived, and returns only the data. All four executeCommand overloads end in run. run takes
 * a link from NexoBleManager, connecting first only when automatic connection is on, and holds the
 * link's lock so that one request and its reply do not interleave with another's. Disconnecting
 * and forgetting the address happen in finally, so they run even when the procedure fails.
 */
package com.brivibex.elstat.nexo.protocol;

import android.content.Context;

import com.brivibex.elstat.model.device.NexoDeviceInfo;
import com.brivibex.elstat.model.device.NexoIdentifier;
import com.brivibex.elstat.nexo.ble.NexoBleManager;
import com.brivibex.elstat.nexo.command.NexoProcedureCommand;
import com.brivibex.elstat.nexo.device.DeviceInfoController;
import com.brivibex.elstat.nexo.error.NexoBleError;
import com.bugfender.sdk.MyBugfender;

import java.io.ByteArrayOutputStream;
import java.util.List;

/**
 * Runs procedures on a Gen2 controller over its Bluetooth LE link (NexoBleManager).
 * <p>
 * Wire format, one procedure at a time per controller:
 * <ul>
 * <li>Request: one write to REQUEST_UUID: {@code [code, arg bytes...]}. Argument lists are encoded
 * one value after another: Byte as 1 byte, Boolean as 1 byte (1/0), Integer as 2 bytes
 * little-endian.</li>
 * <li>Reply: notifications on REPLY_UUID of at most 20 bytes. The first is
 * {@code [code, status, length low, length high, data...]}; the following ones carry the rest of
 * the data until length bytes have come. Status 0 = done, 1 = the controller rejected the
 * procedure (PROCEDURE_ERROR), 2 = access refused (UNAUTHORIZED_ACCESS), 3 = no such procedure
 * (PROCEDURE_FAILURE).</li>
 * </ul>
 * Numbers inside replies are little-endian unless a procedure says otherwise.
 */
public class NexoBleGen2DeviceProtocolManager implements ProtocolManager {
    private static final String TAG = "NexoBleGen2DeviceProtocolManager";

    /** Bytes before the data in the first reply packet. */
    public static final int HEADER_SIZE = 4;

    public static final int STATUS_OK = 0;
    public static final int STATUS_ACCESS_REFUSED = 2;
    public static final int STATUS_UNKNOWN_PROCEDURE = 3;

    /**
     * Applies to each takeReply, that is to each packet, not to the whole reply. A controller
     * whose stored NexoDeviceInfo asks for an extended timeout gets 20000 ms per packet instead.
     */
    private static final long REPLY_TIMEOUT_MS = 5000;
    private static final long EXTENDED_REPLY_TIMEOUT_MS = 20000;

    /**
     * Created once in getInstance under the class lock and reused by every later call.
     */
    private static NexoBleGen2DeviceProtocolManager instance;

    private final Context appContext;

    private NexoBleGen2DeviceProtocolManager(Context context) {
        // Keeping the application context means the singleton does not hold on to the component
        // that first asked for it.
        appContext = context.getApplicationContext();
    }

    public static synchronized NexoBleGen2DeviceProtocolManager getInstance(Context context) {
        if (instance == null) {
            instance = new NexoBleGen2DeviceProtocolManager(context);
        }
        return instance;
    }

    @Override
    public byte[] executeCommand(NexoIdentifier identifier, NexoProcedureCommand command) throws NexoBleError {
        // Passes an empty array rather than null, because run copies args without a null check.
        return run(identifier, command, new byte[0], true, false, false);
    }

    @Override
    public byte[] executeCommand(NexoIdentifier identifier, NexoProcedureCommand command, byte[] args) throws NexoBleError {
        return run(identifier, command, args, true, false, false);
    }

    @Override
    public byte[] executeCommand(NexoIdentifier identifier, NexoProcedureCommand command, List<Object> args) throws NexoBleError {
        return run(identifier, command, encode(args), true, false, false);
    }

    @Override
    public byte[] executeCommand(NexoIdentifier identifier, NexoProcedureCommand command, byte[] args, List<Object> listArgs,
                                 boolean waitForReply, boolean disconnectAfter, boolean forgetDevice) throws NexoBleError {
        // Byte args take precedence when both are given. If both are null, encode returns an empty
        // array, so the frame is just the code.
        return run(identifier, command, args != null ? args : encode(listArgs), waitForReply, disconnectAfter, forgetDevice);
    }

    /** Encodes an argument list as the wire format says. */
    static byte[] encode(List<Object> args) {
        // For [Byte 5, Boolean true, Integer 300] the output is 05 01 2C 01, since 300 is 0x012C
        // and is written low byte first. Any other element is cast to Byte, so a Short or Long
        // throws ClassCastException and a null element throws NullPointerException on unboxing.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (args != null) {
            for (Object arg : args) {
                if (arg instanceof Boolean) {
                    out.write((Boolean) arg ? 1 : 0);
                } else if (arg instanceof Integer) {
                    // Only the low 16 bits are sent. 70000 (0x11170) goes out as 0x1170, which is
                    // 4464, and -1 goes out as FF FF.
                    out.write((Integer) arg & 0xFF);
                    out.write(((Integer) arg >> 8) & 0xFF);
                } else {
                    out.write((Byte) arg);
                }
            }
        }
        return out.toByteArray();
    }

    private byte[] run(NexoIdentifier identifier, NexoProcedureCommand command, byte[] args, boolean waitForReply,
                       boolean disconnectAfter, boolean forgetDevice) throws NexoBleError {
        NexoBleManager ble = NexoBleManager.getInstance(appContext);
        NexoBleManager.Link link = ble.getLink(identifier);
        if (link == null) {
            // With no existing link the call fails as DISCONNECTED, unless the manager connects
            // automatically, in which case it connects with the default timeout.
            if (!ble.isConnectingBluetoothAutomatically()) {
                throw new NexoBleError(NexoBleError.NexoBleErrorType.DISCONNECTED);
            }
            link = ble.connect(identifier, null, NexoBleManager.DEFAULT_CONNECT_TIMEOUT_MS);
        }
        int code = command.getProcedureCode();
        // The frame is [code, args...]. The cast keeps only the low 8 bits of the procedure code.
        byte[] frame = new byte[args.length + 1];
        frame[0] = (byte) code;
        System.arraycopy(args, 0, frame, 1, args.length);
        try {
            // Holding the link's lock across clear, write and read keeps another thread's request
            // from being written between them and taking this reply.
            synchronized (link) {
                // Called before the write, so clearing cannot discard any packet of this request's
                // own answer.
                link.clearReplies();
                link.write(frame);
                // Without waitForReply, an empty array is returned as soon as the write returns.
                return waitForReply ? readReply(identifier, link, command) : new byte[0];
            }
        } finally {
            if (disconnectAfter) {
                ble.disconnect(identifier);
            }
            if (forgetDevice) {
                // Runs after the reply or the error, and only changes anything when
                // DeviceInfoController has info for this identifier.
                NexoDeviceInfo info = DeviceInfoController.getInstance(appContext).getSync().retrieveNexoDeviceInfo(identifier);
                if (info != null) {
                    info.setMacAddress(null);
                }
            }
        }
    }

    private byte[] readReply(NexoIdentifier identifier, NexoBleManager.Link link, NexoProcedureCommand command) throws NexoBleError {
        NexoDeviceInfo info = DeviceInfoController.getInstance(appContext).getSync().retrieveNexoDeviceInfo(identifier);
        long timeout = info != null && info.isShouldExtendTimeout() ? EXTENDED_REPLY_TIMEOUT_MS : REPLY_TIMEOUT_MS;

        byte[] first = link.takeReply(timeout);
        // A packet shorter than the 4-byte header, or one that echoes another procedure code,
        // fails as INVALID_DATA_FORMAT before the status is read.
        if (first.length < HEADER_SIZE || (first[0] & 0xFF) != command.getProcedureCode()) {
            throw new NexoBleError(NexoBleError.NexoBleErrorType.INVALID_DATA_FORMAT);
        }
        int status = first[1] & 0xFF;
        // Status 1 and any other value besides 0, 2 and 3 end as PROCEDURE_ERROR. An access
        // refusal is first reported to DeviceInfoController, then thrown.
        if (status == STATUS_ACCESS_REFUSED) {
            DeviceInfoController.getInstance(appContext).getSync().notifyOfUnauthorizedAccess(identifier);
            throw new NexoBleError(NexoBleError.NexoBleErrorType.UNAUTHORIZED_ACCESS);
        } else if (status == STATUS_UNKNOWN_PROCEDURE) {
            throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_FAILURE);
        } else if (status != STATUS_OK) {
            throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_ERROR);
        }
        // The length is little-endian: bytes 2C 01 give 300. With 20-byte packets the first
        // carries 16 data bytes, so the remaining 284 need 15 more packets, 14 full ones and one
        // of 4 bytes.
        int length = (first[2] & 0xFF) | ((first[3] & 0xFF) << 8);
        ByteArrayOutputStream data = new ByteArrayOutputStream(length);
        // Data after the header counts toward length. A reply whose length the first packet
        // already meets, including a zero length, reads no further packets.
        data.write(first, HEADER_SIZE, first.length - HEADER_SIZE);
        while (data.size() < length) {
            byte[] next = link.takeReply(timeout);
            data.write(next, 0, next.length);
            // The callback hears only about packets after the first one. The count is capped at
            // length, e.g. (300, 300) on the last packet even if it overshoots.
            if (command.getProgressCallback() != null) {
                command.getProgressCallback().onProgress(Math.min(data.size(), length), length);
            }
        }
        // The loop exits only once size is at least length, so this rejects replies that carry
        // more bytes than announced instead of cutting them off.
        if (data.size() != length) {
            throw new NexoBleError(NexoBleError.NexoBleErrorType.INVALID_DATA_FORMAT);
        }
        MyBugfender.Log.d(TAG, identifier + " procedure " + command.getProcedureCode() + ": " + length + " bytes");
        return data.toByteArray();
    }
}
