/*
 * Reads typed values from a device's procedure replies. Each static helper builds a
 * NexoProcedureCommand for the given code and passes it, with the shared command queue, to
 * ProtocolManager.executeCommand. It then decodes the returned bytes as a boolean, an unsigned
 * byte, an unsigned short or an array of unsigned shorts. Unsigned results are widened to int, so
 * values above the signed range stay positive.
 */
package com.brivibex.elstat.nexo.procedure;

import com.brivibex.elstat.model.device.NexoIdentifier;
import com.brivibex.elstat.nexo.command.NexoProcedureCommand;
import com.brivibex.elstat.nexo.error.NexoBleError;
import com.brivibex.elstat.nexo.protocol.ProtocolManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/**
 * Each method runs one procedure command and decodes the reply as little-endian. A reply too short
 * for the value throws PROCEDURE_ERROR.
 */
class NexoProcedureReader {

    static boolean readBoolean(ProtocolManager pm, NexoIdentifier device, int procedureCode, List<Object> commandQueue) throws NexoBleError {
        byte data[] = pm.executeCommand(device, new NexoProcedureCommand(device, procedureCode), commandQueue);

        // Only byte 0 is read and any extra bytes are ignored. Only the exact value 1 counts as
        // true, so a reply of 0x02 yields false.
        if (data != null && data.length > 0) {
            return data[0] == 1;
        } else {
            throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_ERROR);
        }
    }

    static int readUnsignedByte(ProtocolManager pm, NexoIdentifier device, int procedureCode, List<Object> commandQueue) throws NexoBleError {
        byte data[] = pm.executeCommand(device, new NexoProcedureCommand(device, procedureCode), commandQueue);
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        if (buffer.limit() > 0) {
            // Masking with 0xFF widens the byte without sign extension, so 0xFF gives 255 rather
            // than -1.
            return buffer.get(0) & 0xFF;
        } else {
            throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_ERROR);
        }
    }

    static int readUnsignedShort(ProtocolManager pm, NexoIdentifier device, int procedureCode, List<Object> commandQueue) throws NexoBleError {
        byte data[] = pm.executeCommand(device, new NexoProcedureCommand(device, procedureCode), commandQueue);
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // At least two bytes are needed. With little-endian order, bytes 0x34 0x12 read as 0x1234,
        // and 0xFF 0xFF read as 65535 after the mask.
        if (buffer.limit() > 1) {
            // Java has no unsigned types
            return buffer.getShort(0) & 0xFFFF;
        } else {
            throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_ERROR);
        }
    }

    static int[] readUnsignedShortArray(ProtocolManager pm, NexoIdentifier device, int procedureCode, List<Object> commandQueue) throws NexoBleError {
        byte data[] = pm.executeCommand(device, new NexoProcedureCommand(device, procedureCode), commandQueue);
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        // An odd length is rejected as well as an empty one, so every element comes from a whole
        // pair of bytes.
        if (buffer.limit() > 0 && buffer.limit() % 2 == 0) {
            int[] arr = new int[buffer.limit() / 2];

            // The relative getShort advances the buffer by two bytes on each call, so bytes 01 00
            // FF FF produce [1, 65535].
            for (int i = 0; i < arr.length; i++) {
                // Java has no unsigned types
                arr[i] = buffer.getShort() & 0xFFFF;
            }

            return arr;
        } else {
            throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_ERROR);
        }
    }
}
