/*
 * Declares procedures on a controller as blocking calls keyed by NexoIdentifier, and getInstance
 * hands out ProceduresManagerImpl's instance. Results come back either as raw bytes for the caller
 * to decode or as typed objects such as the ControllerTimeData pages, NexoControllerConfiguration
 * and ServiceModeModel. Reads that span several packets take a MultipacketProgressCallback.
 */
package com.brivibex.elstat.nexo.procedure;

import android.content.Context;

import com.brivibex.elstat.model.BluetoothFirmwareVersion;
import com.brivibex.elstat.model.NexoEvent;
import com.brivibex.elstat.model.NexoParameter;
import com.brivibex.elstat.model.NodeState;
import com.brivibex.elstat.model.commissioning.AssetData;
import com.brivibex.elstat.model.commissioning.BeaconConfig;
import com.brivibex.elstat.model.commissioning.CommissioningType;
import com.brivibex.elstat.model.device.NexoDevicePeriod;
import com.brivibex.elstat.model.device.NexoIdentifier;
import com.brivibex.elstat.model.service.NexoSensorInfo;
import com.brivibex.elstat.nexo.command.NexoProcedureCommand;
import com.brivibex.elstat.nexo.error.NexoBleError;
import com.brivibex.elstat.nexo.protocol.ProtocolManager;

import java.util.List;
import java.util.Map;

/**
 * The procedures of a Nexo controller. Each call runs on the calling thread and waits for the
 * controller, so call it off the main thread. Procedures a controller does not offer throw
 * NexoBleError PROCEDURE_FAILURE.
 */
public interface ProceduresManager {

    /** The procedures of a Gen2 controller, over its Bluetooth LE protocol. */
    static ProceduresManager getInstance(Context context) {
        // Callers work through this interface without naming the implementation class.
        return ProceduresManagerImpl.getInstance(context);
    }

    /**
     * Returns a ProtocolManager, whose executeCommand methods send a procedure code with
     * caller-chosen arguments and return the raw answer bytes.
     */
    ProtocolManager getProtocolManager();

    void setAssetRaw(NexoIdentifier identifier, byte[] asset) throws NexoBleError;

    void setCustomer(NexoIdentifier identifier, int customerCode, CommissioningType type) throws NexoBleError;

    void setBluetoothExpireDaysNumber(NexoIdentifier identifier, int inactiveDays) throws NexoBleError;

    void setBluetoothServicesRaw(NexoIdentifier identifier, byte services) throws NexoBleError;

    void clearAsset(NexoIdentifier peripheral) throws NexoBleError;

    void clearPeriod(NexoIdentifier peripheral) throws NexoBleError;

    void enableDfu(NexoIdentifier peripheral) throws NexoBleError;

    /**
     * The on flag chooses between entering and leaving. The ServiceModeModel result bundles a
     * service-mode flag with the HCParameter output flags and the SFParameter save flags.
     */
    ServiceModeModel enterServiceMode(NexoIdentifier peripheral, boolean on) throws NexoBleError;

    byte[] getAppTempByte(NexoIdentifier peripheral, int pageNumber, int retries, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError;

    /**
     * Declares no NexoBleError, so that checked exception cannot escape this call.
     */
    AssetData getAssetData(NexoIdentifier peripheral);

    /**
     * Unlike getMarker, declares no NexoBleError, so a failure cannot reach the caller as that
     * exception.
     */
    void setMarker(NexoIdentifier peripheral, int marker, int retries);

    String getDeviceFirmwareVersion(NexoIdentifier peripheral) throws NexoBleError;

    byte[] getDoorCount(NexoIdentifier peripheral, int page, int retries, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError;

    /**
     * Returns Byte[] rather than byte[], unlike getAppTempByte and getDoorCount. The elements are
     * boxed, so the type allows null entries.
     */
    Byte[] getEvap(NexoIdentifier peripheral, int page, int retries, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError;

    /**
     * Returns the events as a typed list. getEventsBytes returns raw bytes instead and takes the
     * same arguments.
     */
    List<NexoEvent> getEvents(NexoIdentifier peripheral, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError;

    byte[] getEventsBytes(NexoIdentifier peripheral, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError;

    Byte[] getHTTempMax(NexoIdentifier peripheral, int page, int retries, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError;

    int getBluetoothExpireDaysNumber(NexoIdentifier peripheral) throws NexoBleError;

    int getMarker(NexoIdentifier peripheral, int retries) throws NexoBleError;

    NexoDevicePeriod getPeriod(NexoIdentifier peripheral) throws NexoBleError;

    byte[] getMatrix(NexoIdentifier peripheral, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError;

    byte[] getMotionCount(NexoIdentifier peripheral, int page, int retries, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError;

    /**
     * beforeRequestProceedListener can stop a request by returning false.
     * onNexoParameterReceiveListener is given each parameter together with its index in the
     * requested list. The result maps Integer keys to parameters.
     */
    Map<Integer, NexoParameter> getNexoParameters(NexoIdentifier peripheral, List<Integer> parametersCodes, boolean getAll, BeforeRequestProceedListener beforeRequestProceedListener, OnNexoParameterReceiveListener onNexoParameterReceiveListener, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError;

    NodeState getNodeStatus(NexoIdentifier peripheral) throws NexoBleError;

    boolean getRelayBuzzer(NexoIdentifier peripheral) throws NexoBleError;

    boolean getRelayCompressor(NexoIdentifier peripheral) throws NexoBleError;

    boolean getRelayFan(NexoIdentifier peripheral) throws NexoBleError;

    boolean getRelayHeater(NexoIdentifier peripheral) throws NexoBleError;

    boolean getRelayLight(NexoIdentifier peripheral) throws NexoBleError;

    Byte[] getRelayStates(NexoIdentifier peripheral, int page, int retries, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError;

    boolean verifySensorEnabled(NexoIdentifier peripheral, int sensorId) throws NexoBleError;

    BluetoothFirmwareVersion getBluetoothFirmwareVersion(NexoIdentifier peripheral) throws NexoBleError;

    NexoSensorInfo getSensorInfo(NexoIdentifier peripheral, String argument) throws NexoBleError;

    void makeHeartbeatCheck(NexoIdentifier peripheral) throws NexoBleError;

    void resetBleFactory(NexoIdentifier peripheral) throws NexoBleError;

    NexoParameter setNexoParameter(NexoIdentifier peripheral, NexoParameter parameter, int value) throws NexoBleError;

    boolean setRelayBuzzer(NexoIdentifier peripheral, boolean status) throws NexoBleError;

    boolean setRelayCompressor(NexoIdentifier peripheral, boolean status) throws NexoBleError;

    boolean setRelayFan(NexoIdentifier peripheral, boolean status) throws NexoBleError;

    boolean setRelayHeater(NexoIdentifier peripheral, boolean status) throws NexoBleError;

    boolean setRelayLight(NexoIdentifier peripheral, boolean status) throws NexoBleError;

    /**
     * Takes no page argument, unlike the 30-minute and 60-minute reads, yet returns the same
     * ControllerTimeData type with its twelve field lists.
     */
    ControllerTimeData get24HourData(NexoIdentifier peripheral, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError;

    ControllerTimeData get30MinutesData(NexoIdentifier peripheral, int page, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError;

    ControllerTimeData get60MinutesData(NexoIdentifier peripheral, int page, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError;

    /**
     * The 2-minute records are split over two calls. This one returns every field except appliance
     * temperature and output state; get2MinutesPriorityData returns only those two.
     */
    ControllerTimeData2Minutes get2MinutesData(NexoIdentifier peripheral, int page, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError;

    ControllerTimeData2MinutesPriority get2MinutesPriorityData(NexoIdentifier peripheral, int page, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError;

    void setBeaconData(NexoIdentifier identifier, String major, String minor, String uuid) throws NexoBleError;

    /**
     * Returns a boxed Boolean, and firmwareGetPageStatus a boxed Integer, so their types allow
     * null. This call and firmwareApply both take hexExtension.
     */
    Boolean uploadFirmwareUpgradePage(NexoIdentifier peripheral, String hexExtension, int i, NexoProcedureCommand.MultipacketProgressCallback multipacketProgressCallback) throws NexoBleError;

    Integer firmwareGetPageStatus(NexoIdentifier peripheral) throws NexoBleError;

    void firmwareApply(NexoIdentifier peripheral, String hexExtension) throws NexoBleError;

    BeaconConfig getBeaconConfig(NexoIdentifier identifier) throws NexoBleError;

    /**
     * The result's getters return null for any part the answer did not set.
     */
    NexoControllerConfiguration getConfiguration(NexoIdentifier peripheral) throws NexoBleError;

    byte getBluetoothServicesRaw(NexoIdentifier identifier) throws NexoBleError;
}
