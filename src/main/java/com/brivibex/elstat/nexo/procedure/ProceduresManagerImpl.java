/*
 * Implements the device procedure layer on top of one ProtocolManager: each public method builds a
 * numbered NexoProcedureCommand, passes it with an argument list or byte array to
 * protocolManager.executeCommand, and decodes any reply into model objects such as NexoSensorInfo,
 * NexoControllerConfiguration or the time-log data classes. Calls wrapped in getSerialLock take a
 * monitor keyed by serial number, so procedures for one device run one after another while
 * different devices proceed in parallel. The parsers read fixed byte layouts field by field and
 * check the remaining length before each field, so short replies leave later fields unset. The
 * class is a process-wide singleton from getInstance; the OEM marker bytes come from resources
 * once at construction, while sensor fault codes are looked up on every parse.
 */
package com.brivibex.elstat.nexo.procedure;

import android.content.Context;

import com.brivibex.elstat.engine.R;
import com.brivibex.elstat.model.BluetoothFirmwareVersion;
import com.brivibex.elstat.model.NexoEvent;
import com.brivibex.elstat.model.NexoParameter;
import com.brivibex.elstat.model.NodeState;
import com.brivibex.elstat.model.commissioning.AssetData;
import com.brivibex.elstat.model.commissioning.BeaconConfig;
import com.brivibex.elstat.model.commissioning.CommissioningType;
import com.brivibex.elstat.model.device.ExpiringData;
import com.brivibex.elstat.model.device.NexoDeviceInfo;
import com.brivibex.elstat.model.device.NexoDevicePeriod;
import com.brivibex.elstat.model.device.NexoIdentifier;
import com.brivibex.elstat.model.service.Gen2SensorState;
import com.brivibex.elstat.model.service.NexoSensorInfo;
import com.brivibex.elstat.nexo.command.NexoProcedureCommand;
import com.brivibex.elstat.nexo.device.DeviceInfoController;
import com.brivibex.elstat.nexo.error.NexoBleError;
import com.brivibex.elstat.nexo.protocol.NexoBleGen2DeviceProtocolManager;
import com.brivibex.elstat.nexo.protocol.ProtocolManager;
import com.brivibex.elstat.utils.ByteUtils;
import com.brivibex.elstat.utils.CloneUtils;
import com.brivibex.elstat.utils.CollectionsUtils;
import com.brivibex.elstat.utils.EncodingUtils;
import com.fasterxml.jackson.core.type.TypeReference;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class ProceduresManagerImpl implements ProceduresManager {

    /**
     * Built lazily by getInstance and kept for the life of the process, together with the Context
     * from the first call.
     */
    private static ProceduresManagerImpl instance;

    /**
     * Kept to reach DeviceInfoController and the integer resources that the sensor-state builders
     * read on each call.
     */
    private final Context context;

    private final ProtocolManager protocolManager;

    /**
     * One monitor object per serial number string. Entries are added by getSerialLock and never
     * removed, so two NexoIdentifier objects with the same serial number share a lock.
     */
    private Map<String, Object> identifierLocks = new ConcurrentHashMap<>();

    /**
     * Read once from resources in the constructor; the cast keeps only the low 8 bits of the
     * configured integer. setCustomer sends these bytes ahead of the encoded code, and
     * getAssetData reports them back for the matching commissioning type.
     */
    private final byte partialOemMarker;
    private final byte fullOemMarker;

    private ProceduresManagerImpl(Context context) {
        this.context = context;
        // Fetched once here and used for every command this class sends.
        protocolManager = NexoBleGen2DeviceProtocolManager.getInstance(context);
        partialOemMarker = (byte) context.getResources().getInteger(R.integer.CONFIG_COMMISSIONING_PARTIAL_OEM_MARKER);
        fullOemMarker = (byte) context.getResources().getInteger(R.integer.CONFIG_COMMISSIONING_FULL_OEM_MARKER);
    }

    @Override
    public ProtocolManager getProtocolManager() {
        return protocolManager;
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; a Context passed after
     * the first call is ignored.
     */
    public static synchronized ProceduresManagerImpl getInstance(Context context) {
        if (instance == null) {
            instance = new ProceduresManagerImpl(context);
        }
        return instance;
    }

    @Override
    public void setAssetRaw(NexoIdentifier identifier, byte[] asset) throws NexoBleError {
        // A null asset sends procedure 81 with no payload at all rather than an empty one. Unlike
        // most procedures here, no serial lock is taken.
        if (asset != null) {
            protocolManager.executeCommand(identifier, new NexoProcedureCommand(identifier, 81), asset);
        } else {
            protocolManager.executeCommand(identifier, new NexoProcedureCommand(identifier, 81));
        }
    }

    @Override
    public void setCustomer(NexoIdentifier identifier, int customerCode, CommissioningType type) throws NexoBleError {
        // Arguments are Object entries. For the two OEM types a marker byte goes first, then one
        // entry per byte of the asset code string. Example: partial OEM with customer code 85
        // sends partialOemMarker, then the bytes of "BE" from encodeAssetCode.
        synchronized (getSerialLock(identifier)) {
            List<Object> args = new LinkedList<>();
            byte[] bytesAssetCode;
            // Decommissioning ignores customerCode and sends the fixed bytes of this literal with
            // no marker in front.
            if (type == CommissioningType.DECOMMISSIONED) {
                bytesAssetCode = "<00".getBytes();
            } else if (type == CommissioningType.PARTIAL_OEM_COMMISSIONED) {
                args.add(partialOemMarker);
                bytesAssetCode = encodeAssetCode(customerCode).getBytes();
            } else if (type == CommissioningType.FULL_OEM_COMMISSIONED) {
                args.add(fullOemMarker);
                bytesAssetCode = encodeAssetCode(customerCode).getBytes();
            } else {
                // The width is a minimum: 7 becomes "007", and 1234 stays "1234". ASCII digits,
                // whatever the phone's language.
                bytesAssetCode = String.format(Locale.ROOT, "%03d", customerCode).getBytes();
            }
            for (byte b : bytesAssetCode) {
                args.add(b);
            }

            // The list holds Byte entries only, in the order built above; the whole request runs
            // under the device lock.
            protocolManager.executeCommand(identifier, new NexoProcedureCommand(identifier, 82), args);
        }
    }

    @Override
    public void setBluetoothExpireDaysNumber(NexoIdentifier identifier, int inactiveDays) throws NexoBleError {
        byte[] args;
        args = new byte[1];
        // Only the low 8 bits are sent: 30 days goes as 30, but 300 goes as 300 & 0xFF = 44.
        args[0] = (byte) (inactiveDays & 0xff);

        protocolManager.executeCommand(identifier, new NexoProcedureCommand(identifier, 87), args);
    }

    @Override
    public void setBluetoothServicesRaw(NexoIdentifier identifier, byte services) throws NexoBleError {
        byte[] args = new byte[1];
        args[0] = services;

        protocolManager.executeCommand(identifier, new NexoProcedureCommand(identifier, 87), args);
    }

    @Override
    public void clearAsset(NexoIdentifier peripheral) throws NexoBleError {
        throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_FAILURE);
    }

    @Override
    public void clearPeriod(NexoIdentifier peripheral) throws NexoBleError {
        throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_FAILURE);
    }

    @Override
    public void enableDfu(NexoIdentifier peripheral) throws NexoBleError {

        synchronized (getSerialLock(peripheral)) {
            // Passes null for both payload arguments, followed by the flags false, true, true;
            // resetBleFactory uses the same call shape with its own procedure number.
            protocolManager.executeCommand(peripheral, new NexoProcedureCommand(peripheral, 153), null, null, false, true, true);
        }
    }

    @Override
    public ServiceModeModel enterServiceMode(NexoIdentifier peripheral, boolean on) throws NexoBleError {

        synchronized (getSerialLock(peripheral)) {

            // Sets this peripheral's flag in the device info controller before the command is
            // sent, so the flag is already in place while procedure 38 runs.
            DeviceInfoController.getInstance(context).getSync().updateShouldExtendTimeout(peripheral, true);

            List<Object> args = new ArrayList<>();
            // One argument byte: 1 to switch service mode on, 0 to switch it off.
            args.add((byte) (on ? 1 : 0));

            // The reply is read as byte 0 for the service mode state, byte 1 for the output flags
            // and byte 2 for the save flags.
            byte[] value = protocolManager.executeCommand(peripheral, new NexoProcedureCommand(peripheral, 38), args);

            // Each flag byte becomes 8 binary digits with its leading zeros, so bit 7 fills slot 0
            // and bit 0 fills slot 7.
            int[] hcParameters = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
            int[] sfParameters = new int[]{0, 0, 0, 0, 0, 0, 0, 0};

            // OR-ing in 0x100 forces a nine-digit binary string, and substring(1) drops that extra
            // digit while keeping leading zeros. Example: 0x81 becomes 0x181, "110000001", then
            // "10000001", so slot 0 (compressor) and slot 7 (pump) are set.
            String hcBits = Integer.toBinaryString((value[1] & 0xFF) | 0x100).substring(1);
            String sfBits = Integer.toBinaryString((value[2] & 0xFF) | 0x100).substring(1);

            for (int i = 0; i < hcBits.length(); i++)
                hcParameters[i] = Character.getNumericValue(hcBits.charAt(i));

            for (int i = 0; i < sfBits.length(); i++)
                sfParameters[i] = Character.getNumericValue(sfBits.charAt(i));

            // Only exactly 1 counts as on; any other value reads as off.
            boolean serviceMode = value[0] == 1;

            boolean compressor = isIntFlagSet(hcParameters[0]);
            boolean fan = isIntFlagSet(hcParameters[1]);
            boolean heater = isIntFlagSet(hcParameters[2]);
            boolean buzzer = isIntFlagSet(hcParameters[3]);
            boolean light = isIntFlagSet(hcParameters[4]);
            // Slots 5 and 6 of the output flags are not read; pump comes from slot 7, which is bit
            // 0 of byte 1.
            boolean pump = isIntFlagSet(hcParameters[7]);

            HCParameter hcParameter = new HCParameter(compressor, fan, heater, buzzer, light, pump);

            // Save flags follow slot order, so sensitivity 1 is bit 7 of byte 2 and the last flag
            // is bit 0.
            boolean saveSensitivity1 = isIntFlagSet(sfParameters[0]);
            boolean saveSensitivity2 = isIntFlagSet(sfParameters[1]);
            boolean saveSensitivity3 = isIntFlagSet(sfParameters[2]);
            boolean saveSensitivity4 = isIntFlagSet(sfParameters[3]);
            boolean saveSensitivity5 = isIntFlagSet(sfParameters[4]);
            boolean saveApplianceTemperature = isIntFlagSet(sfParameters[5]);
            boolean saveSwChannel = isIntFlagSet(sfParameters[6]);
            boolean saveUnused = isIntFlagSet(sfParameters[7]);

            SFParameter sfParameter = new SFParameter(saveSensitivity1, saveSensitivity2, saveSensitivity3, saveSensitivity4, saveSensitivity5, saveApplianceTemperature, saveSwChannel, saveUnused);

            return new ServiceModeModel(serviceMode, hcParameter, sfParameter);
        }
    }

    @Override
    public byte[] getAppTempByte(NexoIdentifier peripheral, int pageNumber, int retries, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError {
        throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_FAILURE);
    }

    @Override
    public AssetData getAssetData(NexoIdentifier peripheral) {

        // Fallback owner id handed to getValueSafely when the stored owner id is not available.
        final Integer EMPTY_VALUE = 0;

        // No procedure command is sent here; the data comes from the device info held by
        // DeviceInfoController. A null peripheral, missing info, a null or decommissioned type, or
        // a NumberFormatException while reading the fields all end in the empty AssetData at the
        // bottom (null id, marker 0, owner 0).
        if (peripheral != null) {
            synchronized (getSerialLock(peripheral)) {
                NexoDeviceInfo deviceInfo = DeviceInfoController.getInstance(context).getSync().retrieveNexoDeviceInfo(peripheral);

                if (deviceInfo != null) {
                    try {
                        CommissioningType assetType = ExpiringData.getValueSafely(deviceInfo.getCommissioningType());
                        if (assetType != null && assetType != CommissioningType.DECOMMISSIONED) {
                            // The marker reported matches the byte setCustomer writes for the same
                            // type; any other commissioned type reports marker 0.
                            if (assetType == CommissioningType.FULL_OEM_COMMISSIONED) {
                                return new AssetData(ExpiringData.getValueSafely(deviceInfo.getAssetId()),
                                        fullOemMarker,
                                        ExpiringData.getValueSafely(deviceInfo.getAssetOwnerId(), EMPTY_VALUE),
                                        false);
                            } else if (assetType == CommissioningType.PARTIAL_OEM_COMMISSIONED) {
                                return new AssetData(ExpiringData.getValueSafely(deviceInfo.getAssetId()),
                                        partialOemMarker,
                                        ExpiringData.getValueSafely(deviceInfo.getAssetOwnerId(), EMPTY_VALUE),
                                        false);
                            } else {
                                return new AssetData(ExpiringData.getValueSafely(deviceInfo.getAssetId()),
                                        (byte) 0,
                                        ExpiringData.getValueSafely(deviceInfo.getAssetOwnerId(), EMPTY_VALUE),
                                        false);
                            }
                        } else {
                            return new AssetData(null, (byte) 0, 0, false);
                        }
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        return new AssetData(null, (byte) 0, 0, false);
    }


    @Override
    public void setMarker(NexoIdentifier peripheral, int marker, int retries) {
    }

    /**
     * Read firmware version from controller using nexo protocol
     *
     * @param peripheral Device from which to read data
     * @return Firmware version string in form 'x.y.z'
     */
    @Override
    public String getDeviceFirmwareVersion(NexoIdentifier peripheral) throws NexoBleError {

        // Runs the whole configuration procedure 5 and keeps only the version text, so each call
        // costs a full round trip and takes the device lock through getConfiguration.
        return getConfiguration(peripheral).getFirmwareVersion();
    }

    @Override
    public byte[] getDoorCount(NexoIdentifier peripheral, int page, int retries, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback)
            throws NexoBleError {

        throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_FAILURE);
    }

    @Override
    public Byte[] getEvap(NexoIdentifier peripheral, int page, int retries, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback)
            throws NexoBleError {

        throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_FAILURE);
    }

    /**
     * --- Nexo Events
     */

    @Override
    public List<NexoEvent> getEvents(NexoIdentifier peripheral, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback)
            throws NexoBleError {

        throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_FAILURE);
    }

    @Override
    public byte[] getEventsBytes(NexoIdentifier peripheral, final NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError {

        synchronized (getSerialLock(peripheral)) {
            // The reply bytes are returned as they come, with no parsing.
            return protocolManager.executeCommand(peripheral, new NexoProcedureCommand(peripheral, 18));
        }
    }

    @Override
    public Byte[] getHTTempMax(NexoIdentifier peripheral, int page, int retries, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError {
        throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_FAILURE);
    }

    /**
     * Read number of inactive days before entering inactive
     *
     * @param peripheral Device from which to read data
     * @return Number of inactive days that device will be live
     */

    @Override
    public int getBluetoothExpireDaysNumber(NexoIdentifier peripheral) throws NexoBleError {

        synchronized (getSerialLock(peripheral)) {

            // Procedure 72 with an empty argument list. The reply is read as an unsigned short, so
            // values run from 0 to 65535.
            return NexoProcedureReader.readUnsignedShort(protocolManager, peripheral, 72, new ArrayList<>());
        }
    }

    @SuppressWarnings("NullableProblems")
    @Override
    public int getMarker(NexoIdentifier peripheral, int retries) throws NexoBleError {

        throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_FAILURE);
    }

    @Override
    public NexoDevicePeriod getPeriod(NexoIdentifier peripheral) throws NexoBleError {

        // Also a full configuration round trip; the period is built from the last two bytes of
        // that reply and is not set on the builder when the reply is too short.
        return getConfiguration(peripheral).getPeriod();
    }

    /**
     * Read matrix from controller using nexo protocol
     *
     * @param peripheral Device from which to read data
     * @return Matrix array buffer.
     */

    @Override
    public byte[] getMatrix(NexoIdentifier peripheral,
                            final NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError {

        synchronized (getSerialLock(peripheral)) {

            // The progress callback is handed to the command itself; the reply bytes are returned
            // unparsed.
            return protocolManager.executeCommand(peripheral, new NexoProcedureCommand(peripheral, 25, multipacketProgressCallback));
        }
    }

    @Override
    public byte[] getMotionCount(NexoIdentifier peripheral, int page, int retries, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError {
        throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_FAILURE);
    }

    @Override
    public Map<Integer, NexoParameter> getNexoParameters(NexoIdentifier peripheral, List<Integer> parametersCodes, boolean getAll, BeforeRequestProceedListener beforeRequestProceedListener, OnNexoParameterReceiveListener onNexoParameterReceiveListener, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError {

        // Each parameter record in the reply is 7 bytes: id, value, default, min, max,
        // configuration and visible flag.
        final int partitionNumber = 7;

        synchronized (getSerialLock(peripheral)) {

            // A listener that returns false cancels the request before any command is sent, and
            // the method then returns null instead of a map.
            if (beforeRequestProceedListener != null && !beforeRequestProceedListener.execute()) {
                return null;
            }

            List<Object> args = new ArrayList<>();

            // Add parameters to list
            if (parametersCodes != null && !getAll) {
                // Runs only when codes are given and getAll is false; otherwise the argument list
                // stays empty. Each code is cast to one byte, so 256 would be sent as 0.
                for (int parameterCode : parametersCodes) {
                    args.add((byte) parameterCode);
                }
            }


            // Execute command to get args from device
            List<Byte> buffer = CollectionsUtils.convertByteArrayToList(
                    protocolManager.executeCommand(peripheral,
                            new NexoProcedureCommand(peripheral, 26, multipacketProgressCallback), args));

            // The reply is padded below so that partition yields only whole 7-byte records.
            int bufferSize = buffer.size();

            // The filler is Character.getNumericValue('0'), which is 0, so zero bytes are
            // appended. Example: a 17-byte reply gives 17 % 7 = 3, incrementalSize 17 + 7 - 3 =
            // 21, and four zero bytes make three full records.
            if (bufferSize % partitionNumber != 0) {
                //Make buffer size multiple of 7, to split into chunks of 7 parameters each
                int incrementalSize = bufferSize + partitionNumber - (bufferSize % partitionNumber);
                int missingTargets = incrementalSize - bufferSize;
                for (int i = 0; i < missingTargets; i++) {
                    buffer.add((byte) Character.getNumericValue('0'));
                }
            }

            //Split buffer into chunks of 7
            List<List<Byte>> parameterRecords = CollectionsUtils.partition(partitionNumber, buffer);

            // LinkedHashMap keeps the order of parametersCodes, not the order of records in the
            // reply.
            Map<Integer, NexoParameter> nexoParameters = new LinkedHashMap<>();

            // Only ids listed in parametersCodes are returned, so with null codes the map comes
            // back empty even when getAll is set. A requested id with no matching record is left
            // out.
            if (parametersCodes != null) {
                // Transform every index into 7 bytes array representing parameter
                for (int counter = 0; counter < parametersCodes.size(); counter++) {

                    int targetParameter = parametersCodes.get(counter);
                    Collection<List<Byte>> filter = CollectionsUtils.filter(parameterRecords, item ->
                            matchesParameterId(targetParameter, item));

                    // When the reply holds the same id more than once, the first record returned
                    // by the filter is used.
                    List<Byte> firstOrNull = CollectionsUtils.firstOrNull(filter);
                    if (firstOrNull != null) {

                        // Get byte array
                        @SuppressWarnings("SuspiciousToArrayCall") ByteBuffer parameterBytes =
                                ByteBuffer.wrap(CollectionsUtils.toPrimitives(firstOrNull.toArray(new Byte[0])));
                        parameterBytes.order(ByteOrder.LITTLE_ENDIAN);

                        // Get NexoParameter from bytes array
                        NexoParameter parameter = new NexoParameter();
                        // Value, default, min, max and configuration are read unsigned, so a byte
                        // of 0xFF becomes 255.
                        parameter.setId(targetParameter);
                        parameter.setValue(parameterBytes.get(1) & 0xFF);
                        parameter.setDefault(parameterBytes.get(2) & 0xFF);
                        parameter.setMin(parameterBytes.get(3) & 0xFF);
                        parameter.setMax(parameterBytes.get(4) & 0xFF);
                        parameter.setConfiguration(parameterBytes.get(5) & 0xFF);
                        // Compared as a signed byte, so 1 to 127 mean visible, while 0 and 0x80 to
                        // 0xFF mean hidden.
                        parameter.setVisible(parameterBytes.get(6) > 0);
                        parameter.setCode("");
                        nexoParameters.put(targetParameter, parameter);

                        // The index passed is the position in parametersCodes, so missing ids
                        // leave gaps, and a repeated code fires the listener again while the map
                        // keeps a single entry.
                        if (onNexoParameterReceiveListener != null)
                            onNexoParameterReceiveListener.execute(parameter, counter);
                    }
                }
            }

            return nexoParameters;
        }
    }


    @Override
    public NodeState getNodeStatus(NexoIdentifier peripheral) throws NexoBleError {

        throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_FAILURE);
    }

    @Override
    public boolean getRelayBuzzer(NexoIdentifier peripheral) throws NexoBleError {
        throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_FAILURE);
    }

    @Override
    public boolean getRelayCompressor(NexoIdentifier peripheral) throws NexoBleError {
        synchronized (getSerialLock(peripheral)) {
            // Relay reads send no arguments; the result is what NexoProcedureReader.readBoolean
            // makes of the reply.
            return NexoProcedureReader.readBoolean(protocolManager, peripheral, 19, null);
        }
    }

    @Override
    public boolean getRelayFan(NexoIdentifier peripheral) throws NexoBleError {
        synchronized (getSerialLock(peripheral)) {
            return NexoProcedureReader.readBoolean(protocolManager, peripheral, 20, null);
        }
    }

    @Override
    public boolean getRelayHeater(NexoIdentifier peripheral) throws NexoBleError {
        synchronized (getSerialLock(peripheral)) {
            return NexoProcedureReader.readBoolean(protocolManager, peripheral, 30, null);
        }
    }

    @Override
    public boolean getRelayLight(NexoIdentifier peripheral) throws NexoBleError {
        synchronized (getSerialLock(peripheral)) {
            return NexoProcedureReader.readBoolean(protocolManager, peripheral, 21, null);
        }
    }

    @Override
    public Byte[] getRelayStates(NexoIdentifier peripheral, int page, int retries, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback)
            throws NexoBleError {

        throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_FAILURE);
    }

    @Override
    public boolean verifySensorEnabled(NexoIdentifier peripheral, int sensorId) throws NexoBleError {
        // Each call costs a full sensor-info round trip. The lock taken inside getSensorInfo is a
        // Java monitor and therefore reentrant, so calling this while already holding the same
        // serial's lock does not block.
        NexoSensorInfo sensorInfo = getSensorInfo(peripheral, null);


        // Ids 10 and 20 read the door and motion activity flags from the reply; 30, 40 and 50 are
        // reported as enabled without looking at it; any other id gives false.
        switch (sensorId) {
            case 10:
                return sensorInfo.isActivityDoor();
            case 20:
                return sensorInfo.isActivityMotion();

            case 30:
            case 40:
            case 50:
                return true;

            default:
                return false;
        }
    }

    @Override
    public BluetoothFirmwareVersion getBluetoothFirmwareVersion(NexoIdentifier peripheral) throws NexoBleError {
        throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_FAILURE);
    }

    @Override
    public NexoSensorInfo getSensorInfo(NexoIdentifier peripheral, String argument) throws NexoBleError {

        synchronized (getSerialLock(peripheral)) {
            // Reply layout: bytes 0-1 appliance temperature, 2-3 evaporator, 4-5 condenser, then
            // one flag byte each for door, motion, light, heater, fan and compressor, 12 bytes in
            // all. Each field is read only if its bytes are present, so a shorter reply leaves the
            // rest of the NexoSensorInfo unset.
            byte[] dataBytes = protocolManager.executeCommand(peripheral, new NexoProcedureCommand(peripheral, 39));
            NexoSensorInfo info = new NexoSensorInfo();

            // Read offset into the reply; each block advances it by the width it just consumed.
            int counter = 0;

            if (counter + 1 < dataBytes.length) {
                int tempApp = ByteUtils.getShort(dataBytes[counter], dataBytes[counter + 1]);

                // The stored temperature is converted, but the sensor state is judged on the raw
                // value, which is what the configured fault codes are compared with.
                info.setTempApp(convertTemperature(tempApp));
                info.setTemperatureSensorValueState(buildTemperatureSensorState(tempApp));

                counter += 2;
            }

            if (counter + 1 < dataBytes.length) {
                int tempEvap = ByteUtils.getShort(dataBytes[counter], dataBytes[counter + 1]);

                info.setTempEvap(convertTemperature(tempEvap));
                info.setEvapSensorValueState(buildEvapSensorState(tempEvap));

                counter += 2;
            }


            if (counter + 1 < dataBytes.length) {
                int tempCond = ByteUtils.getShort(dataBytes[counter], dataBytes[counter + 1]);

                info.setTempCondenser(convertTemperature(tempCond));
                info.setCondenserSensorValueState(buildCondenserSensorState(tempCond));

                counter += 2;
            }


            if (counter < dataBytes.length) {
                info.setActivityDoor(isByteFlagSet(dataBytes[counter]));

                counter += 1;
            }

            if (counter < dataBytes.length) {
                info.setActivityMotion(isByteFlagSet(dataBytes[counter]));

                counter += 1;
            }

            if (counter < dataBytes.length) {
                info.setLightState(isByteFlagSet(dataBytes[counter]));

                counter += 1;
            }

            if (counter < dataBytes.length) {
                info.setHeaterState(isByteFlagSet(dataBytes[counter]));

                counter += 1;
            }

            if (counter < dataBytes.length) {
                info.setFanState(isByteFlagSet(dataBytes[counter]));

                counter += 1;
            }

            if (counter < dataBytes.length) {
                info.setCompressorState(isByteFlagSet(dataBytes[counter]));

            }
            return info;
        }
    }

    @Override
    public void makeHeartbeatCheck(NexoIdentifier peripheral) throws NexoBleError {
        synchronized (getSerialLock(peripheral)) {
            // The reply is discarded; the call succeeds unless executeCommand throws.
            protocolManager.executeCommand(peripheral, new NexoProcedureCommand(peripheral, 6));
        }
    }

    @Override
    public void resetBleFactory(NexoIdentifier peripheral) throws NexoBleError {

        synchronized (getSerialLock(peripheral)) {
            protocolManager.executeCommand(peripheral, new NexoProcedureCommand(peripheral, 152), null, null, false, true, true);
        }
    }

    /**
     * The first byte of each 7-byte record is the parameter id, read unsigned (0 to 255).
     */
    private static boolean matchesParameterId(int parameterId, List record) {
        return (((Byte) record.get(0)) & 0xFF) == parameterId;
    }

    @Override
    public NexoParameter setNexoParameter(NexoIdentifier peripheral, NexoParameter parameter, int value) throws NexoBleError {

        synchronized (getSerialLock(peripheral)) {
            // Two argument bytes go out: the parameter id and the low 8 bits of value. Procedure
            // 27 answers with an id that must equal parameter.getId(), or INVALID_DATA_FORMAT is
            // thrown. The result comes from CloneUtils.copyOfValue with the full int set as its
            // value, not the masked byte: 300 is sent as 44, but the result holds 300. The
            // parameter passed in is not modified here.
            List<Object> args = new ArrayList<>();
            // Add parameter to set to args
            args.add((byte) parameter.getId());

            // Add value to set to args
            args.add((byte) (value & 0xff));

            // Execute getter procedure and get ID of set parameter
            int parameterID = NexoProcedureReader.readUnsignedByte(protocolManager, peripheral, 27, args);

            // Check that parameter ID match to requested one in order to ensure correct parameter was set
            if (parameterID != parameter.getId())
                throw new NexoBleError(NexoBleError.NexoBleErrorType.INVALID_DATA_FORMAT);

            // Now when we'r sure that our parameter were set correct we need to copy parameter and set received value to it

            NexoParameter newParam = CloneUtils.copyOfValue(parameter, new TypeReference<NexoParameter>() {
            });

            // Set received value to copy
            newParam.setValue(value);

            // Return new param
            return newParam;
        }
    }

    @Override
    public boolean setRelayBuzzer(NexoIdentifier peripheral, boolean status) throws NexoBleError {
        throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_FAILURE);
    }

    @Override
    public boolean setRelayCompressor(NexoIdentifier peripheral, boolean status) throws NexoBleError {
        synchronized (getSerialLock(peripheral)) {
            List<Object> args = new ArrayList<>();
            // The Boolean status is the only argument; the value returned comes from the device's
            // reply, not from status.
            args.add(status);

            return NexoProcedureReader.readBoolean(protocolManager, peripheral, 22, args);
        }
    }

    @Override
    public boolean setRelayFan(NexoIdentifier peripheral, boolean status) throws NexoBleError {
        synchronized (getSerialLock(peripheral)) {
            List<Object> args = new ArrayList<>();
            args.add(status);

            return NexoProcedureReader.readBoolean(protocolManager, peripheral, 23, args);
        }
    }

    @Override
    public boolean setRelayHeater(NexoIdentifier peripheral, boolean status) throws NexoBleError {
        synchronized (getSerialLock(peripheral)) {
            List<Object> args = new ArrayList<>();
            args.add(status);

            return NexoProcedureReader.readBoolean(protocolManager, peripheral, 31, args);
        }
    }

    @Override
    public boolean setRelayLight(NexoIdentifier peripheral, boolean status) throws NexoBleError {
        synchronized (getSerialLock(peripheral)) {
            List<Object> args = new ArrayList<>();
            args.add(status);

            return NexoProcedureReader.readBoolean(protocolManager, peripheral, 24, args);
        }
    }

    @Override
    public ControllerTimeData get24HourData(NexoIdentifier peripheral,
                                            final NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError {

        synchronized (getSerialLock(peripheral)) {
            // Sends a single zero byte as the argument, where the 30-minute, 60-minute and
            // 2-minute readers send a page number instead.
            byte[] dataBytes = protocolManager.executeCommand(peripheral,
                    new NexoProcedureCommand(peripheral, 49, multipacketProgressCallback), new byte[]{(byte) 0});

            return parseTimeData(dataBytes);
        }
    }

    @Override
    public ControllerTimeData get30MinutesData(NexoIdentifier peripheral, int page, final NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError {

        synchronized (getSerialLock(peripheral)) {
            List<Object> args = new LinkedList<>();
            // The page is added as an Integer; its encoding on the wire is left to the protocol
            // manager.
            args.add(page);

            byte[] dataBytes = protocolManager.executeCommand(peripheral,
                    new NexoProcedureCommand(peripheral, 51, multipacketProgressCallback), args);

            return parseTimeData(dataBytes);
        }
    }

    @Override
    public ControllerTimeData get60MinutesData(NexoIdentifier peripheral, int page, final NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback)
            throws NexoBleError {

        synchronized (getSerialLock(peripheral)) {
            List<Object> args = new LinkedList<>();
            args.add(page);

            byte[] dataBytes = protocolManager.executeCommand(peripheral,
                    new NexoProcedureCommand(peripheral, 50, multipacketProgressCallback), args);

            return parseTimeData(dataBytes);
        }
    }

    @Override
    public ControllerTimeData2Minutes get2MinutesData(NexoIdentifier peripheral, int page, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback)
            throws NexoBleError {

        synchronized (getSerialLock(peripheral)) {
            List<Object> args = new LinkedList<>();
            args.add(page);

            byte[] dataBytes = protocolManager.executeCommand(peripheral,
                    new NexoProcedureCommand(peripheral, 53, multipacketProgressCallback), args);

            return parseTwoMinutesData(dataBytes);
        }
    }

    @Override
    public ControllerTimeData2MinutesPriority get2MinutesPriorityData(NexoIdentifier peripheral, int page, final NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError {

        synchronized (getSerialLock(peripheral)) {
            List<Object> args = new LinkedList<>();
            args.add(page);

            byte[] dataBytes = protocolManager.executeCommand(peripheral,
                    new NexoProcedureCommand(peripheral, 52, multipacketProgressCallback), args);

            return parseTwoMinutesPriorityData(dataBytes);
        }
    }

    @Override
    public void setBeaconData(NexoIdentifier identifier, String major, String minor, String uuid) throws NexoBleError {

        synchronized (getSerialLock(identifier)) {

            // Each non-null value is sent with its own procedure (84 major, 85 minor, 86 uuid) as
            // the string's bytes in the platform default charset. A null value is skipped, and an
            // exception from one command stops the ones after it.
            if (major != null) {
                protocolManager.executeCommand(
                        identifier,
                        new NexoProcedureCommand(identifier, 84),
                        major.getBytes());
            }

            if (minor != null) {
                protocolManager.executeCommand(
                        identifier,
                        new NexoProcedureCommand(identifier, 85),
                        minor.getBytes());
            }

            if (uuid != null) {
                protocolManager.executeCommand(
                        identifier,
                        new NexoProcedureCommand(identifier, 86),
                        uuid.getBytes());
            }
        }
    }

    /**
     * Compares the raw reading with three fault codes read from resources on every call. A match
     * gives an invalid state carrying that fault kind; anything else gives a valid state with no
     * fault. The hex text always shows the raw value.
     */
    private Gen2SensorState buildTemperatureSensorState(int value) {
        if (value == context.getResources().getInteger(R.integer.CONFIG_GEN2_TEMP_OPEN_CIRCUIT_VALUE)) {
            return new Gen2SensorState(false, formatHexValue(value), NexoSensorInfo.TemperatureState.OPEN_CIRCUIT);
        } else if (value == context.getResources().getInteger(R.integer.CONFIG_GEN2_TEMP_TOO_HIGH_VALUE)) {
            return new Gen2SensorState(false, formatHexValue(value), NexoSensorInfo.TemperatureState.T0O_HIGH);
        } else if (value == context.getResources().getInteger(R.integer.CONFIG_GEN2_TEMP_TOO_LOW_VALUE)) {
            return new Gen2SensorState(false, formatHexValue(value), NexoSensorInfo.TemperatureState.TOO_LOW);
        } else {
            return new Gen2SensorState(true, formatHexValue(value), null);
        }
    }

    /**
     * A single configured code marks the condenser sensor as not valid; no fault kind is recorded
     * either way.
     */
    private Gen2SensorState buildCondenserSensorState(int value) {
        if (value == context.getResources().getInteger(R.integer.CONFIG_GEN2_CONDENSER_DISABLE_CIRCUIT_VALUE)) {
            return new Gen2SensorState(false, formatHexValue(value), null);
        } else {
            return new Gen2SensorState(true, formatHexValue(value), null);
        }
    }

    /**
     * Same rule as the condenser check, with its own configured code.
     */
    private Gen2SensorState buildEvapSensorState(int value) {
        if (value == context.getResources().getInteger(R.integer.CONFIG_GEN2_EVAP_DISABLE_CIRCUIT_VALUE)) {
            return new Gen2SensorState(false, formatHexValue(value), null);
        } else {
            return new Gen2SensorState(true, formatHexValue(value), null);
        }
    }

    /**
     * Integer.toHexString works on the 32-bit two's complement value: 255 gives "0xFF", but -1
     * gives "0xFFFFFFFF".
     */
    private String formatHexValue(int value) {
        return "0x" + Integer.toHexString(value).toUpperCase();
    }

    @Override
    public Boolean uploadFirmwareUpgradePage(NexoIdentifier peripheral, String hexExtension, int i, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError {
        throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_FAILURE);
    }

    @Override
    public Integer firmwareGetPageStatus(NexoIdentifier peripheral) throws NexoBleError {
        throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_FAILURE);
    }

    @Override
    public void firmwareApply(NexoIdentifier peripheral, String hexExtension) throws NexoBleError {
        throw new NexoBleError(NexoBleError.NexoBleErrorType.PROCEDURE_FAILURE);
    }

    @Override
    public BeaconConfig getBeaconConfig(NexoIdentifier identifier) throws NexoBleError {

        synchronized (getSerialLock(identifier)) {
            BeaconConfig config = new BeaconConfig();
            byte[] response = null;

            // Three procedures run in the order 69, 70, 68 under one lock; a NexoBleError from any
            // of them aborts the rest.
            response = protocolManager.executeCommand(
                    identifier,
                    new NexoProcedureCommand(identifier, 69));

            // Major and minor are taken only from a reply of exactly two bytes; any other length
            // leaves that field unset on the returned BeaconConfig.
            if (response != null && response.length == 2)
                config.setMajor(ByteUtils.getShort(response, 0));

            response = protocolManager.executeCommand(
                    identifier,
                    new NexoProcedureCommand(identifier, 70));

            if (response != null && response.length == 2)
                config.setMinor(ByteUtils.getShort(response, 0));

            response = protocolManager.executeCommand(
                    identifier,
                    new NexoProcedureCommand(identifier, 68));

            // Any non-empty UUID reply is kept as a hex string of all its bytes.
            if (response != null && response.length > 0)
                config.setUUID(EncodingUtils.byteArrayToHexString(response));

            return config;
        }
    }

    @Override
    public NexoControllerConfiguration getConfiguration(NexoIdentifier peripheral) throws NexoBleError {

        synchronized (getSerialLock(peripheral)) {

            // Fields read below: bytes 0-2 firmware version, bytes 3-5 not read, a zero-terminated
            // asset id from byte 6, then optional fields, each read only if enough bytes remain:
            // light flag, 2-byte alarm bitmask, six single-byte parameter values and configs,
            // 2-byte parameter checksum and 2-byte period.
            byte[] dataBytes = protocolManager.executeCommand(peripheral, new NexoProcedureCommand(peripheral, 5));

            NexoControllerConfiguration.Builder builder = new NexoControllerConfiguration.Builder();

            // A reply of 6 bytes or fewer builds an empty configuration, so
            // getDeviceFirmwareVersion and getPeriod get whatever the builder leaves by default.
            if (dataBytes.length > 6) {

                // Bytes are appended as signed decimals: 2, 5, 10 give "2.5.10", while a byte of
                // 0xC8 would print as -56.
                String firmwareVersion = String.valueOf(dataBytes[0]) + "." + dataBytes[1] + "." + dataBytes[2];
                builder.setFirmwareVersion(firmwareVersion);

                // Parse asset id string. Find encoded string terminator index
                int terminatorIndex = 6;
                while (dataBytes[terminatorIndex] != 0)
                    terminatorIndex++;

                byte[] assetStringBytes = new byte[terminatorIndex - 6];

                for (int i = 0; i < assetStringBytes.length; i++)
                    assetStringBytes[i] = dataBytes[6 + i];

                // Decoded with the platform default charset; the terminator byte itself is not
                // included.
                String assetId = new String(assetStringBytes);
                builder.setAssetId(assetId);


                // Optional fields start just after the terminator.
                int counter = terminatorIndex + 1;

                if (counter < dataBytes.length) {
                    boolean lightState = dataBytes[counter++] > 0;
                    builder.setLightState(lightState);
                }

                if (counter + 1 < dataBytes.length) {
                    // ByteBuffer is big-endian unless told otherwise, so the first byte is the
                    // high byte: 0x01, 0x02 give 258. The checksum and period below are read the
                    // same way.
                    short instAlarm = ByteBuffer.wrap(new byte[]{dataBytes[counter++], dataBytes[counter++]}).getShort();
                    builder.setInstantaneousAlarmBitmask(instAlarm);
                }


                if (counter < dataBytes.length) {
                    // Single bytes widen to int with their sign, so 0xFE is stored as -2; the same
                    // applies to the five values after it.
                    int targetTemperatureValue = dataBytes[counter++];
                    builder.setTemperatureParameterValue(targetTemperatureValue);
                }

                if (counter < dataBytes.length) {
                    int targetTemperatureConfig = dataBytes[counter++];
                    builder.setTemperatureParameterConfig(targetTemperatureConfig);
                }

                if (counter < dataBytes.length) {
                    int targetAdValue = dataBytes[counter++];
                    builder.setAdParamValue(targetAdValue);
                }

                if (counter < dataBytes.length) {
                    int targetAdConfig = dataBytes[counter++];
                    builder.setAdParamConfig(targetAdConfig);
                }

                if (counter < dataBytes.length) {
                    int targetRsfValue = dataBytes[counter++];
                    builder.setRsfParamValue(targetRsfValue);
                }

                if (counter < dataBytes.length) {
                    int targetRsfConfig = dataBytes[counter++];
                    builder.setRsfParamConfig(targetRsfConfig);
                }

                if (counter + 1 < dataBytes.length) {
                    short paramChecksum = ByteBuffer.wrap(new byte[]{dataBytes[counter++], dataBytes[counter++]}).getShort();
                    builder.setParamChecksum(paramChecksum);
                }

                // Remaining bytes are :
                // Period data
                if (counter + 1 < dataBytes.length) {

                    short periodData = ByteBuffer.wrap(new byte[]{dataBytes[counter++], dataBytes[counter++]}).getShort();

                    // The second constructor value is periodData / 30 with integer division, so 95
                    // gives 3. The Date is the phone's clock at parse time.
                    NexoDevicePeriod devicePeriod = new NexoDevicePeriod(periodData, periodData / 30, new Date());
                    builder.setPeriod(devicePeriod);
                }
            }

            return builder.build();
        }
    }

    @Override
    public byte getBluetoothServicesRaw(NexoIdentifier identifier) throws NexoBleError {

        synchronized (getSerialLock(identifier)) {

            byte[] result = protocolManager.executeCommand(identifier, new NexoProcedureCommand(identifier, 71));

            // Only the first reply byte is returned; any further bytes are ignored.
            return result[0];
        }
    }

    /**
     * Splits customerCode into two base-40 digits, each offset from '@' (64). Example: 85 gives 85
     * / 40 = 2, 'B', and 85 % 40 = 5, 'E', so "BE". Codes from 0 to 1599 give two characters
     * between '@' and 'g'; larger codes push the first character higher.
     */
    private String encodeAssetCode(int customerCode) throws NumberFormatException {
        char ascii_0 = '@'; // ASCII  64

        return "" + (char) ((customerCode / 40) + ascii_0)
                + Character.toString((char) ((customerCode % 40) + ascii_0));
    }

    /**
     * Same 3-byte header as parseTimeData, then 12-byte records: heater and evaporator
     * temperatures as 2-byte values, then eight single bytes from door count to motion count. A
     * 27-byte reply holds exactly two records, at offsets 3 and 15.
     */
    private ControllerTimeData2Minutes parseTwoMinutesData(byte[] dataBytes) {
        ControllerTimeData2Minutes logData2Minutes = new ControllerTimeData2Minutes();

        if (2 < dataBytes.length) {
            byte packetVariant = ByteUtils.getByte(dataBytes, 0);
            int offsetMin = ByteUtils.getShort(dataBytes, 1);
            logData2Minutes.setPacketVariant(packetVariant);
            logData2Minutes.setDevicePeriod(new NexoDevicePeriod(offsetMin, offsetMin / 30, new Date()));
        }

        int index = 3;
        // The condition keeps the record's last byte, index + 11, inside the array, so only whole
        // records are read.
        while (index + 11 < dataBytes.length) {
            logData2Minutes.getHeaterTemperature().add((int) ByteUtils.getShort(dataBytes, index));
            logData2Minutes.getEvapTemperature().add((int) ByteUtils.getShort(dataBytes, index + 2));
            logData2Minutes.getDoorCounts().add((int) ByteUtils.getByte(dataBytes, index + 4));
            logData2Minutes.getCompressorOnTime().add((int) ByteUtils.getByte(dataBytes, index + 5));
            logData2Minutes.getFanOnTime().add((int) ByteUtils.getByte(dataBytes, index + 6));
            logData2Minutes.getHeaterOnTime().add((int) ByteUtils.getByte(dataBytes, index + 7));
            logData2Minutes.getLightsOnTime().add((int) ByteUtils.getByte(dataBytes, index + 8));
            logData2Minutes.getAvgMainsVoltage().add((int) ByteUtils.getByte(dataBytes, index + 9));
            logData2Minutes.getAvgMainsPower().add((int) ByteUtils.getByte(dataBytes, index + 10));
            logData2Minutes.getMotionCounts().add((int) ByteUtils.getByte(dataBytes, index + 11));

            index += 12;
        }
        return logData2Minutes;
    }

    /**
     * Same header; records here are 3 bytes, a 2-byte appliance temperature and one output-state
     * byte. A trailing partial record is dropped: 10 bytes give records at 3 and 6, and byte 9 is
     * ignored.
     */
    private ControllerTimeData2MinutesPriority parseTwoMinutesPriorityData(byte[] dataBytes) {
        ControllerTimeData2MinutesPriority logData2Minutes = new ControllerTimeData2MinutesPriority();

        if (2 < dataBytes.length) {
            byte packetVariant = ByteUtils.getByte(dataBytes, 0);
            int offsetMin = ByteUtils.getShort(dataBytes, 1);
            logData2Minutes.setPacketVariant(packetVariant);
            logData2Minutes.setDevicePeriod(new NexoDevicePeriod(offsetMin, offsetMin / 30, new Date()));
        }

        int index = 3;
        while (index + 2 < dataBytes.length) {
            logData2Minutes.getApplianceTemperature().add((int) ByteUtils.getShort(dataBytes, index));
            logData2Minutes.getOutputState().add((int) ByteUtils.getByte(dataBytes, index + 2));

            index += 3;
        }
        return logData2Minutes;
    }

    /**
     * Header of 3 bytes: packet variant at 0 and a minute offset at 1-2; then 21-byte records,
     * each adding one value to every list, so all lists stay the same length.
     */
    private ControllerTimeData parseTimeData(byte[] dataBytes) {

        ControllerTimeData logDataController = new ControllerTimeData();

        // The header is read only when at least 3 bytes exist, leaving variant and period unset
        // otherwise. The period's second value is offsetMin / 30, so 75 gives 2.
        if (2 < dataBytes.length) {
            byte packetVariant = ByteUtils.getByte(dataBytes, 0);
            int offsetMin = ByteUtils.getShort(dataBytes, 1);
            logDataController.setPacketVariant(packetVariant);
            logDataController.setDevicePeriod(new NexoDevicePeriod(offsetMin, offsetMin / 30, new Date()));
        }

        int index = 3;
        // Only whole records are read: a 45-byte reply yields records at 3 and 24 (24 + 20 = 44 is
        // inside), and the loop stops at 45.
        while (index + 20 < dataBytes.length) {
            logDataController.getApplianceTemperature().add((int) ByteUtils.getShort(dataBytes, index));
            logDataController.getHeaterTemperature().add((int) ByteUtils.getShort(dataBytes, index + 2));
            logDataController.getEvapTemperature().add((int) ByteUtils.getShort(dataBytes, index + 4));
            logDataController.getDoorCounts().add((int) ByteUtils.getShort(dataBytes, index + 6));
            logDataController.getCompressorOnTime().add((int) ByteUtils.getShort(dataBytes, index + 8));
            logDataController.getFanOnTime().add((int) ByteUtils.getShort(dataBytes, index + 10));
            logDataController.getHeaterOnTime().add((int) ByteUtils.getShort(dataBytes, index + 12));
            logDataController.getLightsOnTime().add((int) ByteUtils.getShort(dataBytes, index + 14));
            // Voltage, power and output state are single bytes; every other field in the record is
            // two.
            logDataController.getAvgMainsVoltage().add((int) ByteUtils.getByte(dataBytes, index + 16));
            logDataController.getAvgMainsPower().add((int) ByteUtils.getByte(dataBytes, index + 17));
            logDataController.getMotionCounts().add((int) ByteUtils.getShort(dataBytes, index + 18));
            logDataController.getOutputState().add((int) ByteUtils.getByte(dataBytes, index + 20));

            index += 21;
        }
        return logDataController;
    }


    /**
     * containsKey only avoids building a new Object when an entry already exists; putIfAbsent
     * makes racing callers end up with the same monitor, which get then returns. A null identifier
     * fails here before any lock is taken.
     */
    private Object getSerialLock(NexoIdentifier nexoIdentifier) {
        if (!identifierLocks.containsKey(nexoIdentifier.getSerialNumber())) {
            identifierLocks.putIfAbsent(nexoIdentifier.getSerialNumber(), new Object());
        }
        return identifierLocks.get(nexoIdentifier.getSerialNumber());
    }

    /**
     * Only the value 1 counts as set; 2 or 0xFF read as false.
     */
    private boolean isByteFlagSet(byte data) {
        return data == 1;
    }

    /**
     * Divides by 10, truncating toward zero, then subtracts 30: 255 gives 25 - 30 = -5 and 345
     * gives 4.
     */
    private int convertTemperature(int temperature) {
        return (temperature / 10) - 30;
    }

    /**
     * Used for the digits of the service mode bit strings, which are only ever 0 or 1.
     */
    private boolean isIntFlagSet(int data) {
        return data == 1;
    }

}
