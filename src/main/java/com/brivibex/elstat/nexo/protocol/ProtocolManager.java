package com.brivibex.elstat.nexo.protocol;

import com.brivibex.elstat.model.device.NexoIdentifier;
import com.brivibex.elstat.nexo.command.NexoProcedureCommand;
import com.brivibex.elstat.nexo.error.NexoBleError;

import java.util.List;

/**
 * Runs procedures on a controller and gives back the bytes of each answer.
 */
public interface ProtocolManager {

    /** Runs command without arguments. */
    byte[] executeCommand(NexoIdentifier identifier, NexoProcedureCommand command) throws NexoBleError;

    /** Runs command with args as its argument bytes. */
    byte[] executeCommand(NexoIdentifier identifier, NexoProcedureCommand command, byte[] args) throws NexoBleError;

    /**
     * Runs command with args encoded one by one: a Byte as 1 byte, a Boolean as 1 byte (1 or 0),
     * an Integer as 2 bytes little-endian. A null list means no arguments.
     */
    byte[] executeCommand(NexoIdentifier identifier, NexoProcedureCommand command, List<Object> args) throws NexoBleError;

    /**
     * Runs command with args or else listArgs. Without waitForReply the call returns an empty
     * answer once the request is written; disconnectAfter drops the link afterwards; forgetDevice
     * also forgets where the controller was seen, for procedures after which it restarts.
     */
    byte[] executeCommand(NexoIdentifier identifier, NexoProcedureCommand command, byte[] args, List<Object> listArgs,
                          boolean waitForReply, boolean disconnectAfter, boolean forgetDevice) throws NexoBleError;
}
