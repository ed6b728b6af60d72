/*
 * Decodes one binary event record from a BLE device into a BLETagModel. parse reads a fixed header
 * (format byte, sequence number, timestamp, three-byte device id), takes the record type from the
 * format byte's low four bits and uses its high bits as flags, then switches on record type and
 * device type to read the payload. Numbers go into model setters; decoded labels go into a string
 * map through addEventKeyValue, which every private decoder also writes to. A format byte of 0xFF
 * ends the data and yields null. The map is new per parse, but power-monitor fields are instance
 * state that parse never resets.
 */
package com.zendeto.androidlelibrary.reader;

import android.text.TextUtils;

import com.bugfender.sdk.MyBugfender;
import com.zendeto.androidlelibrary.ble.SmartDeviceType;
import com.zendeto.androidlelibrary.config.DateUtils;
import com.zendeto.androidlelibrary.config.RecordType;
import com.zendeto.androidlelibrary.config.Utils;
import com.zendeto.androidlelibrary.model.BLETagModel;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

/**
 * One instance keeps state between calls: the power-monitor fields below and the current event
 * map. Calls on the same instance should therefore not overlap, and the private decoders only make
 * sense while parse is running, because they write into the map that parse created.
 */
public final class DataParserV2 implements IDataParser {

    private static final String TAG = DataParserV2.class.getName();

    // Power monitor fields
    private float voltage = 0f;
    /**
     * Stored exactly as read from one byte and divided by 10 only when copied into the model, so a
     * raw 52 ends up as 5.2 on the BLETagModel.
     */
    private float instantCurrent = 0f;
    private float frequency = 0f;
    /**
     * Kept raw here; the model receives it divided by 100, so a raw byte of 95 becomes a power
     * factor of 0.95.
     */
    private float powerFactor = 0f;
    private float activePower = 0f;
    private float reactivePower = 0f;
    private float apparentPower = 0f;
    /**
     * The power values are instance fields that parse never clears. A POWER_MONITOR record sets
     * only the group its bits 6 and 7 select, and every other record type sets none, so each model
     * receives whatever an earlier call on this instance last read, or 0 if none did.
     */
    private long activeEnergy = 0;
    private long reactiveEnergy = 0;
    private long apparentEnergy = 0;
    /**
     * Collects decoded labels for the record being parsed. parse replaces it with a new HashMap on
     * each call and hands that same map object to the model at the end, so later calls do not
     * write into a map an earlier model already holds.
     */
    private Map<String, String> eventKeyValue;


    @Override
    public BLETagModel parse(SmartDeviceType deviceType, BinaryReader reader) {
        // Created before anything is read so that every addEventKeyValue call, including those in
        // the private decoders, lands in this record's map rather than in the one handed to the
        // previous model.
        eventKeyValue = new HashMap<>();

        // The header byte packs the record type in bits 0 to 3 and per-record flags in bits 4 to
        // 7. As a Java byte it is signed, which is why the end-of-data check below masks it with
        // 0xFF before comparing with 255.
        byte fmtRecord = (byte) reader.read();
        int sequenceNum = reader.readWord();
        long timestamp = reader.readUInt();
        // The device id is a word plus a third byte shifted up by 16 bits. For example, a word of
        // 4660 and a byte of 5 give 5 * 65536 + 4660 = 332340. The largest byte value times 65536
        // still fits in an int, so the sum does not overflow before it is widened to long.
        long macAddress = reader.readWord() + (reader.read() * 256 * 256);

        /*for bit 4 */
        Boolean isDoorOpen = BinaryReader.isBitSet(fmtRecord, 4);
        // The record type is what remains after clearing the flag bits 4 to 7
        byte recordTypeByte = fmtRecord;
        // Clearing the four flag bits leaves a value from 0 to 15. For example, a header of 0x93
        // has bits 7 and 4 set, so isDoorOpen is true and the record type index is 3.
        recordTypeByte &= ~(1 << 4);
        /*for bit 5 */
        recordTypeByte &= ~(1 << 5);
        /*for bit 6 */
        recordTypeByte &= ~(1 << 6);
        /*for bit 7 */
        recordTypeByte &= ~(1 << 7);
        // A header byte with all bits set marks an empty record, the end of the data.
        if ((fmtRecord & 0xFF) == 255) {
            // This early return skips the close at the end of parse, so the reader is closed here
            // as well. A failing close is only logged, and the caller gets null instead of a
            // model.
            try {
                reader.close();
            } catch (Exception ex) {
                MyBugfender.Log.e(TAG, ex);
            }
            return null;
        }


        // The four-bit value indexes the enum constants in declaration order. An index at or
        // beyond the number of constants throws ArrayIndexOutOfBoundsException, which parse does
        // not catch, so it reaches the caller.
        RecordType type = RecordType.values()[recordTypeByte];
        // Every map returned on a normal path therefore holds the key recordType, whatever the
        // branch below adds.
        addEventKeyValue("recordType", type.name());

        //For environment Record type
        float tempValue = 0;
        // These locals start at 0 and are only overwritten by the record types that carry them, so
        // the model gets 0 for every reading the record does not contain.
        float humidityValue = 0;
        int ambientLightLevel = 0;
        int batteryStrength = 0;

        int distanceLsb = 0;
        int distanceMsb = 0;
        float magX = 0;
        float magY = 0;
        float magZ = 0;

        //For GPS Record type
        float latitude = 0;
        float longitude = 0;

        float angle1 = 0;
        float angle2 = 0;

        int posXValue = 0;
        int posYValue = 0;
        int posZValue = 0;

        int negXValue = 0;
        int negYValue = 0;
        int negZValue = 0;

        int soundStrength = 0;

        //For start time record type
        long startTime = 0;

        //For image record
        long imageAddress = 0;
        long imageSequence = 0;

        // Stays empty unless a door event comes from a smart-vision device whose error word sets
        // at least one known bit.
        String visionErrorCodes = "";
        // Each case reads only its own payload after the header. Record types without a case fall
        // to default and read nothing more, and a model is still built from the header alone.
        switch (type) {
            case DOOR_EVENT: {
                try {
                    /*
                       for bit 7 TimeoutByte
                     */
                    Boolean timeoutByte = BinaryReader.isBitSet(fmtRecord, 7);
                    // Bit 7 of the header marks a door timeout. It is reported as the text YES or
                    // NO rather than as a boolean.
                    String timeoutByteStr = "NO";
                    if (timeoutByte) {
                        timeoutByteStr = "YES";
                    }
                    addEventKeyValue("DoorTimeout", timeoutByteStr);
                    /*
                        for bit 4 DoorStatusByte
                     */
                    Boolean doorStatusByte = BinaryReader.isBitSet(fmtRecord, 4);
                    // The same header bit 4 that already set isDoorOpen is reported again here as
                    // OPEN or CLOSE in the event map.
                    addEventKeyValue("DoorStatus", doorStatusByte ? "OPEN" : "CLOSE");
                    // The door event payload starts with the last open time, a count of epoch
                    // seconds like the header timestamp.
                    startTime = reader.readUInt();
                    String cDate = getCurrentTime(startTime);
                    SimpleDateFormat utcFormat = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.ENGLISH);
                    // Both times are turned into text with the same pattern and default time zone
                    // and then parsed back, so both Date values are at whole-second precision
                    // before they are subtracted.
                    String formattedDate = utcFormat.format(new Date(timestamp * 1000));

                    Date oldDate = utcFormat.parse(formattedDate);
                    Date lastOpenDoorTime = utcFormat.parse(cDate);
                    addEventKeyValue("lastDoorOpenTime", Utils.getDateToString(lastOpenDoorTime));
                    // The gap is the event time minus the last open time. For example, a timestamp
                    // of 1000 and a last open time of 940 give 60000 ms, reported as 60 seconds. A
                    // last open time after the event time gives a negative value.
                    long diff = oldDate.getTime() - lastOpenDoorTime.getTime();
                    addEventKeyValue("lastDoorOpenTimeInSeconds", String.valueOf(TimeUnit.MILLISECONDS.toSeconds(diff)));

                    // Devices in this group append a two-byte error word after the open time. Its
                    // raw number is always recorded, while readable messages are added only when
                    // isSmartVision also accepts the device type.
                    if (deviceType == SmartDeviceType.SmartVisionV2R1 ||
                            deviceType == SmartDeviceType.SmartVisionV5R1 ||
                            deviceType == SmartDeviceType.SmartVisionV6R2 ||
                            deviceType == SmartDeviceType.SmartVisionV7R1 ||
                            deviceType == SmartDeviceType.PencilSmartVision ||
                            deviceType == SmartDeviceType.SmartVisionV7R2 ||
                            deviceType == SmartDeviceType.IceCamVision ||
                            deviceType == SmartDeviceType.PencilSmartVisionAonM95) {

                        // smart vision errors
                        int smartVisionError = reader.readWord();
                        addEventKeyValue("SmartVisionErrorCode", String.valueOf(smartVisionError));
                        if (SmartDeviceType.isSmartVision(deviceType)) {

                            // The index in this array is the bit position in the error word, so
                            // the order of the entries must match the bit layout the device sends.
                            String[] errMsgLst = {
                                    "Camera 1 I2C configuration Fail",
                                    "Camera 2 I2C configuration Fail",
                                    "Camera 1 image capture timeout",
                                    "Camera 2 image capture timeout",
                                    "Camera 1 image over size",
                                    "Camera 2 image over size",
                                    "STM Flash Configuration error",
                                    "Door angle1 is not crossed",
                                    "Door angle2 is not crossed",
                                    "Camera 1 did not complete image capture and Camera 2 triggered",
                                    "Take picture disable",
                                    "Door open time out",
                                    "STM32 tunrned on but no response from it",
                                    "STM Hard Fault",
                                    "Door is opened while device is connected",
                                    "Image capture time is not due"
                            };
                            //Smart vision error log model
                            List<String> visionListErrorCode = new ArrayList<>();
                            // Each of the 16 positions that errorInfoBitSet reports for the code
                            // adds its message. For example, positions 0 and 3 give "Camera 1 I2C
                            // configuration Fail, Camera 2 image capture timeout".
                            for (int i = 0; i < 16; i++) {
                                if (BinaryReader.errorInfoBitSet(smartVisionError, i)) {
                                    visionListErrorCode.add(errMsgLst[i]);
                                }
                            }
                            // With no bit reported, the join of an empty list gives an empty
                            // string, so SmartVisionErrorStatus is present but blank.
                            visionErrorCodes = TextUtils.join(", ", visionListErrorCode);
                            addEventKeyValue("SmartVisionErrorStatus", visionErrorCodes);

                        }
                    } else if (deviceType == SmartDeviceType.SmartTag3G ||
                            deviceType == SmartDeviceType.SmartTag4G ||
                            deviceType == SmartDeviceType.SmartTag4GV2 ||
                            deviceType == SmartDeviceType.SmartTag5GS ||
                            deviceType == SmartDeviceType.SmartTag5G ||
                            deviceType == SmartDeviceType.SmartTag3G_V3 ||
                            deviceType == SmartDeviceType.SmartTag4G_V3 ||
                            deviceType == SmartDeviceType.SmartTag4GS_V3 ||
                            deviceType == SmartDeviceType.SmartTag5GS_V3 ||
                            deviceType == SmartDeviceType.SmartTag5G_V3 ||
                            deviceType == SmartDeviceType.SmartTagM4G ||
                            deviceType == SmartDeviceType.SmartTagSwire ||
                            deviceType == SmartDeviceType.SmartTagLoRa ||
                            deviceType == SmartDeviceType.TemperatureTracker ||
                            deviceType == SmartDeviceType.SmartTagAON ||
                            deviceType == SmartDeviceType.DoitBeacon) {
                        // Tag devices instead append two single bytes, the temperatures at door
                        // open and at door close, which are stored as raw numbers without scaling.
                        int doorOpenTempByte = reader.read();
                        int doorCloseTempByte = reader.read();

                        addEventKeyValue("DoorOpenTemp", String.valueOf(doorOpenTempByte));
                        addEventKeyValue("DoorCloseTemp", String.valueOf(doorCloseTempByte));

                    }
                } catch (Exception exception) {
                    // Any failure in the door branch, such as a parse error on the formatted dates
                    // or a failing read, is only logged. Keys added before the failure stay in the
                    // map, and parse still returns a model.
                    MyBugfender.Log.e(TAG, exception);
                }
            }
            break;
            case GPS_EVENT: {
                try {
                    // Each coordinate arrives as a three-character string that must parse as a
                    // whole number. For example, "123" gives 123.0. If the first string fails to
                    // parse, the second is never read and both coordinates stay 0.
                    String latStr = reader.readString(3);
                    latitude = Long.parseLong(latStr);
                    String longStr = reader.readString(3);
                    longitude = Long.parseLong(longStr);
                } catch (IOException | NumberFormatException e) {
                    MyBugfender.Log.e(TAG, e);
                }
            }
            break;
            case LINEAR_MOTION: {
                if (deviceType == SmartDeviceType.DoitBeacon) {
                    // Only DoitBeacon records carry a payload here: the id of the nearby device,
                    // built the same way as the header device id, followed by a word duration.
                    // Other device types read nothing for this record type.
                    long proximityPackMacAdd = reader.readWord() + (reader.read() * 256 * 256);
                    int proximityDuration = reader.readWord();

                    addEventKeyValue("ProximityDeviceId", String.valueOf(proximityPackMacAdd));
                    addEventKeyValue("ProximityTotalTime", String.valueOf(proximityDuration));
                }
            }
            break;
            case IMAGE_EVENT: {
                // An image event holds the image sequence number and two one-byte angles, which
                // reach the model through setAngle and setAngle2.
                imageSequence = reader.readUInt();
                angle1 = reader.read();
                angle2 = reader.read();

            }
            break;
            case ENVIRONMENT: {
                switch (deviceType) {
                    case SollatekFFMB:
                    case SollatekGBR3:
                    case SollatekFFM2BB:
                    case SollatekFFX:
                    case SollatekJEA:
                    case SollatekGMC4:
                    case ImberaCMD: {
                        // Sollatek and Imbera environment records hold a signed two-byte probe
                        // temperature in tenths of a degree, one byte read into probeVoltage and a
                        // word of cooler voltage in tenths of a volt. The middle byte is read so
                        // that the voltage word comes from the right offset.
                        float probeTemp = reader.readTwoByteShort();
                        float probeVoltage = reader.read();
                        int coolerVoltage = reader.readWord();
                        // For example, a raw word of 2300 is reported as "230.0".
                        addEventKeyValue("coolerVoltage", String.valueOf(coolerVoltage / 10.0f));
                        if (deviceType == SmartDeviceType.ImberaCMD) {
                            // Imbera uses 460 in either sign as the marker for no reading.
                            // Otherwise the value is shown in degrees, so a raw 45 becomes "4.5"
                            // and -460 becomes "N/A".
                            if (Math.abs(probeTemp) != 460) {
                                addEventKeyValue("environmentTemperature", String.valueOf(probeTemp / 10.0f));
                            } else {
                                addEventKeyValue("environmentTemperature", "N/A");
                            }
                        } else {
                            //500 is constant for Sollatek
                            if (Math.abs(probeTemp) != 500) {
                                addEventKeyValue("environmentTemperature", String.valueOf(probeTemp / 10.0f));
                            } else {
                                addEventKeyValue("environmentTemperature", "N/A");
                            }
                        }

                    }
                    break;
                    default: {
                        // Other devices send the temperature as a signed word in tenths, then
                        // humidity as one byte, light level as a word and battery level as one
                        // byte. The temperature is divided by 10 later, when the model is built.
                        tempValue = reader.readTwoByteShort();
                        humidityValue = reader.read();
                        ambientLightLevel = reader.readWord();
                        batteryStrength = reader.read();
                    }
                    break;
                }
            }
            break;
            case MOTION_TIME: {
                startTime = reader.readUInt();
            }
            break;
            case POWER_MONITOR: {
                // bits 6 and 7 select which power values follow
                int powerRecordType = (BinaryReader.isBitSet(fmtRecord, 6) ? 1 : 0)
                        + (BinaryReader.isBitSet(fmtRecord, 7) ? 2 : 0);
                // Bit 6 adds 1 and bit 7 adds 2, so the four combinations choose the group of
                // values that follows. For example, a header with only bit 7 set gives 2, which
                // reads reactive energy and power. Values not in the chosen group keep what they
                // held from earlier calls.
                if (powerRecordType == 0) {
                    voltage = reader.readWord();
                    instantCurrent = reader.read();
                    frequency = reader.read();
                    powerFactor = reader.read();
                } else if (powerRecordType == 1) {
                    activeEnergy = reader.readUInt();
                    activePower = reader.readWord();
                } else if (powerRecordType == 2) {
                    reactiveEnergy = reader.readUInt();
                    reactivePower = reader.readWord();
                } else if (powerRecordType == 3) {
                    apparentEnergy = reader.readUInt();
                    apparentPower = reader.readWord();
                }
            }
            break;
            case DIAGONSTIC_EVENT: {
                try {
                    // M4G diagnostics are a module type byte, an activity byte and a data word.
                    // The word is shown through getMagCalibrationStatus, which gives an empty
                    // string for any value outside 1 to 6.
                    if(deviceType == SmartDeviceType.SmartTagM4G) {
                        int modeType = reader.read();
                        int modeActivity = reader.read();
                        int modeData = reader.readWord();

                        addEventKeyValue("ModuleType", String.valueOf(modeType));
                        addEventKeyValue("ModuleActivity", String.valueOf(modeActivity));
                        addEventKeyValue("SmartTagMData",getMagCalibrationStatus(modeData));

                    } else if ((deviceType == SmartDeviceType.SollatekFFMB || deviceType == SmartDeviceType.SollatekGBR3  ||
                            deviceType == SmartDeviceType.SollatekJEA || deviceType == SmartDeviceType.SollatekFDE  ||
                            deviceType == SmartDeviceType.SollatekGBR1 || deviceType == SmartDeviceType.SollatekGBR4)) {
                        // For this Sollatek group, the module type decides how much data follows
                        // and whether ModuleActivity is written at all. A module type not handled
                        // below reads nothing more and adds only ModuleType.
                        int modeType = reader.read();
                        int modeActivity = reader.read();
                        addEventKeyValue("ModuleType", String.valueOf(modeType));
                        if(modeType == 4) {
                            long moduleData = reader.readUInt();
                            addEventKeyValue("ModuleActivity", String.valueOf(modeActivity));
                            addEventKeyValue("DiagnosticModuleData",String.valueOf(moduleData));
                        }else if(modeType == 10) {
                            // For example, module type 10 with activity 2 and data 90 gives
                            // "Compressor ON Run Hours" and "90 Minutes".
                            String activityData = getModuleActivityRunHours(modeActivity);
                            long moduleData = reader.readUInt();
                            addEventKeyValue("ModuleActivity",activityData);
                            addEventKeyValue("DiagnosticModuleData", moduleData +" Minutes");
                        }else if(modeType == 8) {
                            // With module type 8, activity 1 is followed by a word and activity 2
                            // by a single byte. Any other activity value reads no data and writes
                            // no activity key.
                            if(modeActivity == 1) {
                                addEventKeyValue("ModuleActivity", String.valueOf(modeActivity));
                                int moduleData = reader.readWord();
                                addEventKeyValue("DiagnosticModuleData", String.valueOf(moduleData));
                            }else if(modeActivity == 2) {
                                addEventKeyValue("ModuleActivity", String.valueOf(modeActivity));
                                int moduleData = reader.read();
                                addEventKeyValue("DiagnosticModuleData", String.valueOf(moduleData));
                            }
                        }else if(modeType == 13) {
                            if(modeActivity == 1) {
                                // Only activity 1 reaches this call, so the label is always "PIR
                                // Counts" here.
                                String activityData = getModuleActivityPIRCount(modeActivity);
                                int moduleData = reader.readWord();
                                addEventKeyValue("ModuleActivity", activityData);
                                addEventKeyValue("DiagnosticModuleData", String.valueOf(moduleData));
                            }
                        }

                    } else if(deviceType == SmartDeviceType.StockSensor || deviceType == SmartDeviceType.StockSensorIR) {
                        // Stock sensors always send a data word after the type and activity bytes.
                        // getActivityModule labels stock slots for type 11 and distance channels
                        // for type 12, and gives an empty string for anything else.
                        int modeType = reader.read();
                        int modeActivity = reader.read();
                        int moduleData = reader.readWord();
                        addEventKeyValue("ModuleType", String.valueOf(modeType));
                        if(deviceType == SmartDeviceType.StockSensor) {
                            String moduleActivity = getActivityModule(modeActivity,modeType);
                            addEventKeyValue("ModuleActivity", moduleActivity);
                            addEventKeyValue("ModuleActivityData", String.valueOf(moduleData));
                        }else {
                            String moduleActivity = getActivityModule(modeActivity,modeType);
                            addEventKeyValue("ModuleActivity", moduleActivity);
                            addEventKeyValue("ModuleActivityData", String.valueOf(moduleData));
                        }
                    } else if(deviceType == SmartDeviceType.SmartTagAON) {

                        // For AON tags the type byte also decides the label of ModuleType. Type 1
                        // is followed by a one-byte GPRS status, types 8 and 9 by a data word, and
                        // any other type reads nothing more and writes no keys.
                        int modeType = reader.read();
                        int modeActivity = reader.read();
                        int moduleData;
                        String moduleActivity = "";
                        String status = "";
                        if(modeType == 1) {
                            addEventKeyValue("ModuleType", "GPRS");
                            moduleActivity = getGPRSModuleActivity(modeActivity);
                            addEventKeyValue("ModuleActivity", moduleActivity);
                            // The status byte is turned into text. For example, 3 gives "Network
                            // Reg Failed", and values outside 0 to 8 give an empty string.
                            status = getGPRSResponseData(reader.read());
                            addEventKeyValue("DiagnosticModuleData", status);
                        } else if(modeType == 8) {
                            addEventKeyValue("ModuleType", "Battery");
                            // Only activity 1 has a label; any other activity is stored as an
                            // empty string, while the data word is still read.
                            moduleActivity = (modeActivity == 1) ? "Battery Voltage" : "";
                            addEventKeyValue("ModuleActivity", moduleActivity);
                            moduleData = reader.readWord();
                            addEventKeyValue("DiagnosticModuleData", String.valueOf(moduleData));
                        } else if(modeType == 9) {
                            addEventKeyValue("ModuleType", "Debug Data");
                            moduleActivity = (modeActivity == 1) ? "Reset Counts" : "";
                            addEventKeyValue("ModuleActivity", moduleActivity);
                            moduleData = reader.readWord();
                            addEventKeyValue("DiagnosticModuleData", String.valueOf(moduleData));
                        }

                    }  else {
                        // Remaining devices report the type and activity as raw numbers and then a
                        // status whose width depends on the device group below. A device in none
                        // of the groups reads nothing more.
                        int modeType = reader.read();
                        int modeActivity = reader.read();
                        addEventKeyValue("ModuleType", String.valueOf(modeType));
                        addEventKeyValue("ModuleActivity", String.valueOf(modeActivity));
                        if (deviceType == SmartDeviceType.SmartTag2G ||
                                deviceType == SmartDeviceType.SmartTag3G ||
                                deviceType == SmartDeviceType.SmartTag4G ||
                                deviceType == SmartDeviceType.SmartTag4GV2 ||
                                deviceType == SmartDeviceType.SmartTag5GS ||
                                deviceType == SmartDeviceType.SmartTag5G ||
                                deviceType == SmartDeviceType.SmartTag3G_V3 ||
                                deviceType == SmartDeviceType.SmartTag4G_V3 ||
                                deviceType == SmartDeviceType.SmartTag4GS_V3 ||
                                deviceType == SmartDeviceType.SmartTag5GS_V3 ||
                                deviceType == SmartDeviceType.SmartTag5G_V3 ||
                                deviceType == SmartDeviceType.SmartTagSwire ||
                                deviceType == SmartDeviceType.SmartTagLoRa ||
                                deviceType == SmartDeviceType.SmartVisionV6R2 ||
                                deviceType == SmartDeviceType.SmartVisionV7R1 ||
                                deviceType == SmartDeviceType.PencilSmartVision ||
                                deviceType == SmartDeviceType.SmartVisionV7R2 ||
                                deviceType == SmartDeviceType.IceCamVision ||
                                deviceType == SmartDeviceType.PencilSmartVisionAonM95 ||
                                deviceType == SmartDeviceType.TemperatureTracker ||
                                deviceType == SmartDeviceType.DoitBeacon) {
                            // Tag and vision devices send the status as a word.
                            int cloudStatus = reader.readWord();
                            addEventKeyValue("ActivityStatus", String.valueOf(cloudStatus));

                        } else if(deviceType == SmartDeviceType.SmartHub ||
                                deviceType == SmartDeviceType.SmartHub2G ||
                                deviceType == SmartDeviceType.SmartHub3G ||
                                deviceType == SmartDeviceType.SmartHubCATM ||
                                deviceType == SmartDeviceType.SmartTrackAON ||
                                deviceType == SmartDeviceType.CoolerVending ||
                                deviceType == SmartDeviceType.StockGateway ||
                                deviceType == SmartDeviceType.SmartHubWifi) {
                            // Hub-class devices send the status as a single byte instead of a
                            // word.
                            int cloudStatus = reader.read();
                            addEventKeyValue("ActivityStatus", String.valueOf(cloudStatus));
                        } else if(deviceType == SmartDeviceType.SollatekFFM2BB || deviceType == SmartDeviceType.SollatekFFX ||
                                deviceType == SmartDeviceType.SollatekGMC4) {
                            // These Sollatek models follow with readLong data, and the activity
                            // byte is labelled through getModuleActivity, which knows values 1 to
                            // 5.
                            long diagnosticData = reader.readLong();
                            String status = getModuleActivity(modeActivity);
                            addEventKeyValue("DiagnosticModuleActivity", status);
                            addEventKeyValue("DiagnosticModuleData", String.valueOf(diagnosticData));
                        }
                    }

                } catch (Exception exception) {
                    // A failing read inside any diagnostic branch is only logged; the keys written
                    // so far remain and parse carries on to build the model.
                    MyBugfender.Log.e(TAG, exception);
                }


            }
            break;
            case HELTHY_EVENT: {
                //For Healthy Event
                if (deviceType == SmartDeviceType.SollatekFFMB ||
                        deviceType == SmartDeviceType.SollatekFFM2BB ||
                        deviceType == SmartDeviceType.SollatekFFX ||
                        deviceType == SmartDeviceType.SollatekGBR4
                        || deviceType == SmartDeviceType.SollatekGBR3 ||
                        deviceType == SmartDeviceType.SollatekJEA ||
                        deviceType == SmartDeviceType.SollatekGBR1
                        || deviceType == SmartDeviceType.SollatekFDE
                        || deviceType == SmartDeviceType.SollatekGMC4
                        || deviceType == SmartDeviceType.ImberaCMD) {


                    // The outer list is Sollatek and Imbera devices, and this test excludes all of
                    // them except GBR4 and FDE, so only those two read two probe temperatures
                    // here.
                    if (deviceType != SmartDeviceType.ImberaCMD && deviceType != SmartDeviceType.SollatekFFMB
                            && deviceType != SmartDeviceType.SollatekFFM2BB
                            && deviceType != SmartDeviceType.SollatekFFX
                            && deviceType != SmartDeviceType.SollatekGBR3
                            && deviceType != SmartDeviceType.SollatekJEA
                            && deviceType != SmartDeviceType.SollatekGBR1
                            && deviceType != SmartDeviceType.SollatekGMC4) {

                        float temperature1 = reader.readTwoByteShort();
                        float temperature2 = reader.readTwoByteShort();

                        // The marker for no reading is exactly -400, not its absolute value. A raw
                        // 400 is shown as "40.0", and a raw -400 as "N/A".
                        if (temperature1 != -400) {
                            addEventKeyValue("probOneTemperature", String.valueOf(temperature1 / 10.0f));
                        } else {
                            addEventKeyValue("probOneTemperature", "N/A");
                        }
                        if (temperature2 != -400) {
                            addEventKeyValue("probTwoTemperature", String.valueOf(temperature2 / 10.0f));
                        } else {
                            addEventKeyValue("probTwoTemperature", "N/A");
                        }

                    } else if(deviceType == SmartDeviceType.ImberaCMD) {
                        // Imbera healthy records carry three signed temperatures in tenths of a
                        // degree, in the order cooler, evaporator and condenser.
                        float coolerTemp = reader.readTwoByteShort();
                        float evaporatorTemp = reader.readTwoByteShort();
                        float condenserTemp = reader.readTwoByteShort();
                        // Here only an exact -460 means no reading, while the Imbera environment
                        // branch treats 460 in either sign that way.
                        if(coolerTemp != -460) {
                            addEventKeyValue("coolerTemperature", String.valueOf(coolerTemp / 10.0f));
                        }else {
                            addEventKeyValue("coolerTemperature", "N/A");
                        }
                        if(evaporatorTemp != -460) {
                            addEventKeyValue("evaporatorTemperature", String.valueOf(evaporatorTemp / 10.0f));
                        }else {
                            addEventKeyValue("evaporatorTemperature", "N/A");
                        }
                        if(condenserTemp != -460) {
                            addEventKeyValue("condenserTemperature", String.valueOf(condenserTemp / 10.0f));
                        }else {
                            addEventKeyValue("condenserTemperature", "N/A");
                        }
                    } else if (deviceType == SmartDeviceType.SollatekFFMB || deviceType == SmartDeviceType.SollatekGBR3 || deviceType == SmartDeviceType.SollatekFFM2BB ||
                            deviceType == SmartDeviceType.SollatekFFX || deviceType == SmartDeviceType.SollatekJEA ||
                            deviceType == SmartDeviceType.SollatekGMC4) {
                        // These Sollatek models send the same three temperatures in the same order
                        // as Imbera, but use exactly -500 as the no-reading marker.
                        float tempCompValue = reader.readTwoByteShort();
                        float tempEvaValue = reader.readTwoByteShort();
                        float condenserTemp = reader.readTwoByteShort();

                        if(tempCompValue != -500) {
                            addEventKeyValue("coolerTemperature", String.valueOf(tempCompValue / 10.0f));
                        }else {
                            addEventKeyValue("coolerTemperature", "N/A");
                        }
                        if(tempEvaValue != -500) {
                            addEventKeyValue("evaporatorTemperature", String.valueOf(tempEvaValue / 10.0f));
                        }else {
                            addEventKeyValue("evaporatorTemperature", "N/A");
                        }
                        if(condenserTemp != -500) {
                            addEventKeyValue("condenserTemperature", String.valueOf(condenserTemp / 10.0f));
                        }else {
                            addEventKeyValue("condenserTemperature", "N/A");
                        }
                    }else if (deviceType == SmartDeviceType.SollatekGBR1) {
                        // GBR1 sends three temperatures; the third must still be consumed, even
                        // though only the first two are reported.
                        float probeOneTemp = reader.readTwoByteShort();
                        float probeTwoTemp = reader.readTwoByteShort();
                        // the third temperature value is part of the record but not reported
                        reader.readTwoByteShort();
                        // The absolute value is compared, so both 600 and -600 mean no reading. A
                        // raw 35 is reported as "3.5".
                        int abProbeOneTemp = Math.abs((int)probeOneTemp);
                        int abProbeTwoTemp = Math.abs((int)probeTwoTemp);
                        if(abProbeOneTemp == 600) {
                            addEventKeyValue("RegulationProbeTemp", "N/A");
                        }else {
                            String regulationTemp = String.valueOf(probeOneTemp/10.0f);
                            addEventKeyValue("RegulationProbeTemp", regulationTemp);
                        }
                        if(abProbeTwoTemp == 600) {
                            addEventKeyValue("DefrostProbeTemp", "N/A");
                        }else {
                            String defrostTemp = String.valueOf(probeTwoTemp/10.0f);
                            addEventKeyValue("DefrostProbeTemp", defrostTemp);
                        }

                       }

                } else {

                    // Non-refrigeration devices use the same payload layout as the default
                    // environment record.
                    tempValue = reader.readTwoByteShort();
                    humidityValue = reader.read();
                    ambientLightLevel = reader.readWord();
                    batteryStrength = reader.read();

                }
            }

            break;
            case POWER_EVENT: {
                //for bit 5 POWER_INPUT
                if (deviceType == SmartDeviceType.ImberaCMD || deviceType == SmartDeviceType.SollatekGBR4
                        || deviceType == SmartDeviceType.SollatekFFMB
                        || deviceType == SmartDeviceType.SollatekFFM2BB
                        || deviceType == SmartDeviceType.SollatekFFX
                        || deviceType == SmartDeviceType.SollatekGBR3
                        || deviceType == SmartDeviceType.SollatekJEA
                        || deviceType == SmartDeviceType.SollatekGBR1
                        || deviceType == SmartDeviceType.SollatekGMC4) {
                    // Power events read no payload; the only information is bit 5 of the header,
                    // and device types not listed here add no key.
                    Boolean isMainsPower = BinaryReader.isBitSet(fmtRecord, 5);
                    if(deviceType == SmartDeviceType.SollatekGBR4 || deviceType == SmartDeviceType.SollatekGBR3 ||
                            deviceType == SmartDeviceType.SollatekJEA || deviceType == SmartDeviceType.SollatekFFMB ||
                            deviceType == SmartDeviceType.SollatekFFM2BB || deviceType == SmartDeviceType.SollatekFFX
                            || deviceType == SmartDeviceType.SollatekGBR1
                            || deviceType == SmartDeviceType.SollatekGMC4) {
                        // For these Sollatek models a set bit 5 means mains power. Imbera, in the
                        // branch below, uses the opposite sense, so the same header reads as
                        // battery for it.
                        addEventKeyValue("PowerStatus", (!isMainsPower) ? "Battery" : "Mains");
                    }else {
                        addEventKeyValue("PowerStatus", (!isMainsPower) ? "Mains" : "Battery");
                    }
                }
            }
            break;
            case ALARM_ERROR_EVENT: {
                if (deviceType == SmartDeviceType.ImberaCMD || deviceType == SmartDeviceType.SollatekGBR4
                        || deviceType == SmartDeviceType.SollatekFFMB
                        || deviceType == SmartDeviceType.SollatekFFM2BB
                        || deviceType == SmartDeviceType.SollatekFFX
                        || deviceType == SmartDeviceType.SollatekGBR1
                        || deviceType == SmartDeviceType.SollatekJEA
                        || deviceType == SmartDeviceType.SollatekGBR3
                        || deviceType == SmartDeviceType.SollatekFDE
                        || deviceType == SmartDeviceType.SollatekGMC4) {
                    //for bit 6 MODULE TYPE
                    int bit6AlarmError = getBit(fmtRecord, 6);
                    int bit7AlarmError = (getBit(fmtRecord, 7) << 1);
                    // Bit 7 supplies the high bit and bit 6 the low bit. For example, a header
                    // with bit 7 set and bit 6 clear gives module type 2. The two bits allow only
                    // the values 0 to 3, and each has a branch.
                    int moduleType = bit7AlarmError | bit6AlarmError;
                    if (moduleType == 0) {
                        // Module type 0 carries five bytes in this order: state, output, then
                        // three alarm bytes. The bytes must all be read before decoding, since
                        // decoding reads nothing further from the stream.
                        int stateByte = reader.read();
                        int outputByte = reader.read();
                        byte alarmBytes = (byte) reader.read();
                        byte alarmByte2 = (byte) reader.read();
                        byte alarmByte3 = (byte) reader.read();
                        parseEventBit((byte) stateByte, (byte) outputByte);
                        parseAlarmBytesImbera(alarmBytes, alarmByte2, alarmByte3);
                    } else if(moduleType == 1) {
                        //Error code from cloud
                        int errorCode = reader.read();
                        // The error code byte is followed by the time of the last occurrence,
                        // which is stored as a raw number. getErrorInfoFromErrorCode gives an
                        // empty string for unknown codes.
                        long lastErrorOccurTime = reader.readUInt();
                        addEventKeyValue("ErrorCode", String.valueOf(errorCode));
                        addEventKeyValue("ErrorDetail", getErrorInfoFromErrorCode(errorCode));
                        addEventKeyValue("LastErrorOccurTime", String.valueOf(lastErrorOccurTime));

                    } else if(moduleType == 2) {
                        // Module type 2 carries two alarm bytes and two status bytes. The second
                        // status byte is read but parseStatusBytes does not examine any of its
                        // bits.
                        byte alarmBytes = (byte) reader.read();
                        byte alarmByte2 = (byte) reader.read();
                        byte statusBytes = (byte) reader.read();
                        byte statusBytes1 = (byte) reader.read();
                        parseAlarmBytes(alarmBytes, alarmByte2,deviceType);
                        parseStatusBytes(statusBytes, statusBytes1,deviceType);
                    } else if (moduleType == 3) {
                        //For FFMB alarm byte status
                        byte alarmBytes = (byte) reader.read();
                        byte alarmByte2 = (byte) reader.read();
                        byte timerAlarms = (byte) reader.read();
                        byte statusBytes = (byte) reader.read();
                        // Module type 3 carries two alarm bytes, a timer and operation byte, and a
                        // relay status byte, decoded in that order.
                        parseFFMBAlarmBytes(alarmBytes, alarmByte2);
                        parseOperationStatusByte(timerAlarms, deviceType);
                        parseRelayStatusByte(statusBytes);
                        // JEA appends a fifth byte. Because parseAlarmStatus3 runs after
                        // parseFFMBAlarmBytes and the map keeps only the last value per key, its
                        // isCoolerDisabled replaces the one decoded from the second alarm byte.
                        if(deviceType == SmartDeviceType.SollatekJEA) {
                            byte alarmByte3 = (byte) reader.read();
                            parseAlarmStatus3(alarmByte3);
                        }

                    }

                }
            }
            break;
            default:
                break;
        }
        try {
            // The reader is closed whatever the record type; a failure to close is logged and does
            // not stop the model from being built.
            reader.close();
        } catch (Exception ex) {
            MyBugfender.Log.e(TAG, ex);
        }
        BLETagModel bleTagModel = new BLETagModel();
        bleTagModel.setDeviceId(macAddress);
        bleTagModel.setId(sequenceNum);
        bleTagModel.setRecordType(recordTypeByte);
        // The door flag comes from header bit 4 for every record type, not only for door events.
        bleTagModel.setDoorStatus(isDoorOpen);
        // The raw temperature is in tenths of a degree, so a raw 235 becomes 23.5, while 0 is
        // passed through unchanged.
        if (tempValue != 0) {
            bleTagModel.setTemperatureValue(tempValue / 10f);
        } else {
            bleTagModel.setTemperatureValue(tempValue);
        }
        bleTagModel.setHumidityValue(humidityValue);
        bleTagModel.setAmbientlightValue(ambientLightLevel);
        bleTagModel.setDistanceLsb(distanceLsb);
        bleTagModel.setDistanceMsb(distanceMsb);
        bleTagModel.setAngle(angle1);
        bleTagModel.setAngle2(angle2);
        bleTagModel.setMagnetX(magX);
        bleTagModel.setMagnetY(magY);
        bleTagModel.setMagnetZ(magZ);
        bleTagModel.setLatitude(latitude);
        bleTagModel.setLongitude(longitude);
        bleTagModel.setSoundLevel(soundStrength);
        bleTagModel.setBatteryLevel(batteryStrength);
        bleTagModel.setPosX(posXValue);
        bleTagModel.setPosY(posYValue);
        bleTagModel.setPosZ(posZValue);
        bleTagModel.setNegX(negXValue);
        bleTagModel.setNegY(negYValue);
        bleTagModel.setNegZ(negZValue);
        bleTagModel.setEventTime(DateUtils.getDateFromMilliseconds(timestamp, TimeZone.getDefault()));
        // startTime is 0 unless a door or motion-time record set it; both times are handed over
        // with the device's default time zone.
        bleTagModel.setStartTime(DateUtils.getDateFromMilliseconds(startTime, TimeZone.getDefault()));
        bleTagModel.setImageSequence(imageSequence);
        bleTagModel.setImageAddress(imageAddress);
        bleTagModel.setVisionErrorCodes(visionErrorCodes);

        // Setting Power monitor fields
        bleTagModel.setVoltage(voltage);
        // The current is scaled by 10 and the power factor by 100 here rather than when they are
        // read, so the instance fields always hold raw values.
        bleTagModel.setInstantCurrent(instantCurrent / 10.0f);
        bleTagModel.setFrequency(frequency);
        bleTagModel.setPowerFactor(powerFactor / 100.0f);

        bleTagModel.setActiveEnergy(activeEnergy);
        bleTagModel.setActivePower(activePower);

        bleTagModel.setReactiveEnergy(reactiveEnergy);
        bleTagModel.setReactivePower(reactivePower);

        bleTagModel.setApparentEnergy(apparentEnergy);
        bleTagModel.setApparentPower(apparentPower);
        // The model keeps this map object itself; the next parse creates a new map and leaves this
        // one alone.
        bleTagModel.setEventKeyValue(eventKeyValue);
        bleTagModel.setSmartDeviceType(deviceType);
        return bleTagModel;
    }

    /**
     * Decodes the extra JEA alarm byte: bit 0 is cooler disabled and bit 1 is remote shutdown. The
     * loop runs only once, with bitVal equal to 1.
     */
    private void parseAlarmStatus3(byte alarmByte3) {
        Boolean coolerDisabled = BinaryReader.isBitSet(alarmByte3, 0);
        addEventKeyValue("isCoolerDisabled",coolerDisabled ? "YES" : "NO");
        for (int bitVal = 1; bitVal < 2; bitVal++) {
            switch (bitVal) {
                case 1: {
                    //For alarmAndWarnings
                    Boolean isRemoteShutDown = BinaryReader.isBitSet(alarmByte3, 1);
                    addEventKeyValue("isRemoteShutDown", (!isRemoteShutDown) ? "NO" : "YES");
                }
                break;

            }
        }
    }

    /**
     * The null check matters only before the first parse creates a map. HashMap.put replaces an
     * existing value, so when two decoders write the same key the later write wins.
     */
    private void addEventKeyValue(String key, String value) {
        if (eventKeyValue != null) {
            eventKeyValue.put(key, value);
        }
    }




    /**
     * Formats epoch seconds with the same 12-hour pattern and default time zone used in the door
     * branch, so that the result can be parsed back with an identical format.
     */
    private String getCurrentTime(long epochSeconds) {
        SimpleDateFormat utcFormatCurrent = new SimpleDateFormat("dd/MM/yyyy hh:mm:ss a", Locale.ENGLISH);
        return utcFormatCurrent.format(new Date(epochSeconds * 1000));
    }

    /**
     * Turns three Imbera alarm bytes into ON and OFF keys bit by bit. The third byte is decoded
     * first and the first byte last; bits 3 and 6 of the first byte get no key of their own.
     */
    private void parseAlarmBytesImbera(byte alarmBytes, byte alarmByte2, byte alarmByte3) {
        Boolean circulationCondenser = BinaryReader.isBitSet(alarmByte3, 0);
        addEventKeyValue("circulationCondenser", (circulationCondenser)?"ON":"OFF");

        Boolean hvf = BinaryReader.isBitSet(alarmByte3, 1);
        addEventKeyValue("highVoltage" , hvf?"ON":"OFF");

        Boolean lvf = BinaryReader.isBitSet(alarmByte3, 2);
        addEventKeyValue("lowVoltage",lvf?"ON":"OFF");

        Boolean teExtreme = BinaryReader.isBitSet(alarmByte3, 3);
        addEventKeyValue("temperatureOutsideExtreme", teExtreme ? "ON" : "OFF");

        Boolean fanCurrent = BinaryReader.isBitSet(alarmByte3, 4);
        addEventKeyValue("fanCurrent",fanCurrent?"ON":"OFF");

        Boolean alarmDoor = BinaryReader.isBitSet(alarmByte3, 5);
        addEventKeyValue("alarmDoor",alarmDoor?"ON":"OFF");

        Boolean compressorCurrent = BinaryReader.isBitSet(alarmByte3, 6);
        addEventKeyValue("compressorCurrent",compressorCurrent?"ON":"OFF");

        Boolean doorStatus = BinaryReader.isBitSet(alarmByte3, 7);
        addEventKeyValue("doorStatus",doorStatus?"ON":"OFF");

        Boolean condAlarm = BinaryReader.isBitSet(alarmByte2, 0);
        addEventKeyValue("alarmCondenser",condAlarm?"ON":"OFF");

        Boolean lowSalt = BinaryReader.isBitSet(alarmByte2, 1);
        addEventKeyValue("alarmDeficiency",lowSalt?"ON":"OFF");

        Boolean evapAlarm = BinaryReader.isBitSet(alarmByte2, 2);
        addEventKeyValue("alarmEvaporator",evapAlarm?"ON":"OFF");

        Boolean freezingAlarm = BinaryReader.isBitSet(alarmByte2, 3);
        addEventKeyValue("alarmFreezing" ,freezingAlarm?"ON":"OFF");

        Boolean alarmRefrigerator = BinaryReader.isBitSet(alarmByte2, 4);
        addEventKeyValue("alarmRefrigerator",alarmRefrigerator?"ON":"OFF");

        Boolean compressor = BinaryReader.isBitSet(alarmByte2, 5);
        addEventKeyValue("alarmCompressor",compressor?"ON":"OFF");

        Boolean envAlarm = BinaryReader.isBitSet(alarmByte2, 6);
        addEventKeyValue("alarmEnvironment",envAlarm?"ON":"OFF");

        Boolean recharge = BinaryReader.isBitSet(alarmByte2, 7);
        addEventKeyValue("alarmRecharging",recharge?"ON":"OFF");

        Boolean alarmTc = BinaryReader.isBitSet(alarmBytes, 0);
        addEventKeyValue("tc_hot_temperature",alarmTc?"ON":"OFF");

        Boolean alarmTb = BinaryReader.isBitSet(alarmBytes, 1);
        addEventKeyValue("tb_low_temperature",alarmTb?"ON":"OFF");

        Boolean alarmTEvap = BinaryReader.isBitSet(alarmBytes, 2);
        addEventKeyValue("t_high_temperature",alarmTEvap?"ON":"OFF");

        Boolean decingAlarm = BinaryReader.isBitSet(alarmBytes, 4);
        addEventKeyValue("alarmTemperature_decing",decingAlarm?"ON":"OFF");

        Boolean battAlarm = BinaryReader.isBitSet(alarmBytes, 5);
        addEventKeyValue("alarmBatteryActivate",battAlarm?"ON":"OFF");

        Boolean compAlarm = BinaryReader.isBitSet(alarmBytes, 7);
        addEventKeyValue("alarmTemperatureCompressor",compAlarm?"ON":"OFF");
        // alarmCount sums what Utils.countBits returns for each whole byte, not just for the bits
        // that received a key above.
        int alarmCount = 0;
        alarmCount+=Utils.countBits(alarmByte3);
        alarmCount+=Utils.countBits(alarmByte2);
        alarmCount+=Utils.countBits(alarmBytes);
        addEventKeyValue("alarmCount",String.valueOf(alarmCount));
    }

    /**
     * Maps bits 0 to 4 of the relay byte to compressor, evaporator, condenser, lights and heater;
     * bits 5 to 7 are not examined.
     */
    private void parseRelayStatusByte(byte statusBytes) {
        Boolean compOn = BinaryReader.isBitSet(statusBytes, 0);
        addEventKeyValue("isCompressorIsOn", (compOn) ? "ON" : "OFF");

        Boolean evapOn = BinaryReader.isBitSet(statusBytes, 1);
        addEventKeyValue("isEvaporatorIsOn", (evapOn) ? "ON" : "OFF");

        Boolean condOn = BinaryReader.isBitSet(statusBytes, 2);
        addEventKeyValue("isCondenserIsOn", (condOn) ? "ON" : "OFF");

        Boolean lightOnOff = BinaryReader.isBitSet(statusBytes, 3);
        addEventKeyValue("isLightsIsOn", (lightOnOff) ? "ON" : "OFF");

        Boolean heaterIsOnOff = BinaryReader.isBitSet(statusBytes, 4);
        addEventKeyValue("isHeaterIsOn", (heaterIsOnOff) ? "ON" : "OFF");
    }

    /**
     * Decodes the timer byte into three keys. The loop values 1, 2 and 4 read bits 0, 1 and 2, and
     * every other loop value from 0 to 9 runs the default branch. Because the default branch runs
     * at i = 0 and 3 before bit 2 has been read, the map's final value comes from the later runs,
     * the last at i = 9.
     */
    private void parseOperationStatusByte(byte operationMode, SmartDeviceType deviceType) {
        Boolean bit0 = false;
        Boolean bit1 = false;
        Boolean bit2 = false;
        String temp = "";
        String opera = "";
        String operaModes = "";
        for (int i = 0; i < 10; i++) {
            switch (i) {
                case 0x01:
                    bit0 = BinaryReader.isBitSet(operationMode, 0);
                    break;
                case 0x02:
                    bit1 = BinaryReader.isBitSet(operationMode, 1);
                    break;
                case 0x04:
                    bit2 = BinaryReader.isBitSet(operationMode, 2);
                    String b0 = (bit0) ? "1" : "0";
                    String b1 = (bit1) ? "1" : "0";
                    // Bit 1 is the left digit. For example, bit 0 set and bit 1 clear give "01",
                    // which is ECO, and both bits set give "11", which has no label and is stored
                    // as an empty string.
                    temp = b1 + b0;
                    opera = "";
                    if (temp.equalsIgnoreCase("00")) {
                        opera = "Normal";
                    } else if (temp.equalsIgnoreCase("01")) {
                        opera = "ECO";
                    } else if (temp.equalsIgnoreCase("10")) {
                        opera = "SuperFrost";
                    }
                    addEventKeyValue("operationStatusOne", opera);
                    break;
                default:
                    opera = "Day Mode";
                    if (bit2) {
                        opera = "Night Mode";
                    }
                    addEventKeyValue("operationStatusTwo", opera);
                    /*
                     * bits 3 to 7 hold the operation mode
                     */
                    byte bit34567 = (byte) ((operationMode >> 3) & 0b11111);
                    // The mask keeps bits 3 to 7 as a value from 0 to 31, even though the byte is
                    // signed. For example, 0x19 gives 3, Defrost Mode, together with ECO and Day
                    // Mode from its lower bits. Values 23 to 31 give "Not Defined", and 22 has a
                    // label only for JEA.
                    switch (bit34567) {
                        case 0:
                            operaModes = "Off Mode";
                            break;
                        case 1:
                            operaModes = "On Mode";
                            break;
                        case 2:
                            operaModes = "Wait Mode";
                            break;
                        case 3:
                            operaModes = "Defrost Mode";
                            break;
                        case 4:
                            operaModes = "Test Mode";
                            break;
                        case 5:
                            operaModes = "Pre Defrost Mode";
                            break;
                        case 6:
                            operaModes = "Post Defrost Mode";
                            break;
                        case 7:
                            operaModes = "Post Defrost Recover Mode";
                            break;
                        case 8:
                            operaModes = "Condenser Mode";
                            break;
                        case 9:
                            operaModes = "Probe#1 faulty Mode";
                            break;
                        case 10:
                            operaModes = "Probe#2 faulty Mode";
                            break;
                        case 11:
                            operaModes = "Probe#3 faulty Mode";
                            break;
                        case 12:
                            operaModes = "Probe#4 faulty Mode";
                            break;
                        case 13:
                            operaModes = "Wait Mode Low Temperature Mode";
                            break;
                        case 14:
                            operaModes = "Wait Mode High Temperature Mode";
                            break;
                        case 15:
                            operaModes = "Off Position Mode";
                            break;
                        case 16:
                            operaModes = "Door Open Mode";
                            break;
                        case 17:
                            operaModes = "Refrigeration Fault Mode";
                            break;
                        case 18:
                            operaModes = "Door Switch Malfunction Mode";
                            break;
                        case 19:
                            operaModes = "Shut Down Mode";
                            break;
                        case 20:
                            operaModes = "Ambient Extreme Temperature Mode";
                            break;
                        case 21:
                            operaModes = "Heater Control Mode";
                            break;
                        case 22:
                            if(deviceType == SmartDeviceType.SollatekJEA) {
                                operaModes = "Look Out Mode";
                            }else {
                                 operaModes = "";
                            }
                            break;
                        default:
                            operaModes = "Not Defined";
                    }
                    addEventKeyValue("operationStatusThree", operaModes);
                    break;
            }
        }
    }

    /**
     * Maps each of the 16 bits of the two FFMB alarm bytes to a YES or NO key, except bit 4 of the
     * first byte, which is the door and is reported as OPEN or CLOSE.
     */
    private void parseFFMBAlarmBytes(byte alarmBytes, byte alarmByte2) {
        Boolean alarmAndWarnings0 = BinaryReader.isBitSet(alarmBytes, 0);
        addEventKeyValue("isRegulationFaulty", (alarmAndWarnings0) ? "YES" : "NO");

        Boolean alarmAndWarnings1 = BinaryReader.isBitSet(alarmBytes, 1);
        addEventKeyValue("isDefrostFaulty", (alarmAndWarnings1) ? "YES" : "NO");

        Boolean alarmAndWarnings2 = BinaryReader.isBitSet(alarmBytes, 2);
        addEventKeyValue("isCondenserFaulty", (alarmAndWarnings2) ? "YES" : "NO");

        Boolean alarmAndWarnings3 = BinaryReader.isBitSet(alarmBytes, 3);
        addEventKeyValue("isAmbientFaulty", (alarmAndWarnings3) ? "YES" : "NO");

        Boolean alarmAndWarnings4 = BinaryReader.isBitSet(alarmBytes, 4);
        addEventKeyValue("isDoorOpen", (alarmAndWarnings4) ? "OPEN" : "CLOSE");

        Boolean alarmAndWarnings5 = BinaryReader.isBitSet(alarmBytes, 5);
        addEventKeyValue("isDoorAlarm", (alarmAndWarnings5) ? "YES" : "NO");

        Boolean alarmAndWarnings6 = BinaryReader.isBitSet(alarmBytes, 6);
        addEventKeyValue("isDoorMalfunction", (alarmAndWarnings6) ? "YES" : "NO");

        Boolean alarmAndWarnings7 = BinaryReader.isBitSet(alarmBytes, 7);
        addEventKeyValue("isRefrigerationFaulty", (alarmAndWarnings7) ? "YES" : "NO");

        Boolean alarmAndWarnings8 = BinaryReader.isBitSet(alarmByte2, 0);
        addEventKeyValue("isVoltageHigh", (alarmAndWarnings8) ? "YES" : "NO");

        Boolean alarmAndWarnings9 = BinaryReader.isBitSet(alarmByte2, 1);
        addEventKeyValue("isVoltageLow", (alarmAndWarnings9) ? "YES" : "NO");

        Boolean alarmAndWarnings10 = BinaryReader.isBitSet(alarmByte2, 2);
        addEventKeyValue("isDefrost", (alarmAndWarnings10) ? "YES" : "NO");

        Boolean alarmAndWarnings11 = BinaryReader.isBitSet(alarmByte2, 3);
        addEventKeyValue("isCondenserTempHigh", (alarmAndWarnings11) ? "YES" : "NO");

        Boolean alarmAndWarnings12 = BinaryReader.isBitSet(alarmByte2, 4);
        addEventKeyValue("isCondenserTempLow", (alarmAndWarnings12) ? "YES" : "NO");

        Boolean alarmAndWarnings13 = BinaryReader.isBitSet(alarmByte2, 5);
        addEventKeyValue("isPowerCut", (alarmAndWarnings13) ? "YES" : "NO");

        Boolean alarmAndWarnings14 = BinaryReader.isBitSet(alarmByte2, 6);
        addEventKeyValue("isMovedOrTilted", (alarmAndWarnings14) ? "YES" : "NO");

        Boolean alarmAndWarnings15 = BinaryReader.isBitSet(alarmByte2, 7);
        addEventKeyValue("isCoolerDisabled", (!alarmAndWarnings15) ? "NO" : "YES");
    }

    /**
     * Reads device outputs from the low bits and an operation mode from the high nibble of the
     * first status byte.
     */
    private void parseStatusBytes(byte statusBytes, byte statusBytes1, SmartDeviceType deviceType) {

        Boolean compressorStatus = BinaryReader.isBitSet(statusBytes, 0);
        addEventKeyValue("compressorStatus", (compressorStatus) ? "ON" : "OFF");
        // GBR1 and FDE place the fan at bit 1 and the heater at bit 2; other models use the
        // opposite order, so adding a device type means choosing the right branch.
        if(deviceType == SmartDeviceType.SollatekGBR1 || deviceType == SmartDeviceType.SollatekFDE) {
            Boolean fanStatus = BinaryReader.isBitSet(statusBytes, 1);
            addEventKeyValue("fanStatus", (fanStatus) ? "ON" : "OFF");
            Boolean heaterStatus = BinaryReader.isBitSet(statusBytes, 2);
            addEventKeyValue("heaterStatus", (heaterStatus) ? "ON" : "OFF");
        }else {
            Boolean heaterStatus = BinaryReader.isBitSet(statusBytes, 1);
            addEventKeyValue("heaterStatus", (heaterStatus) ? "ON" : "OFF");
            Boolean fanStatus = BinaryReader.isBitSet(statusBytes, 2);
            addEventKeyValue("fanStatus", (fanStatus) ? "ON" : "OFF");
        }

        if(deviceType == SmartDeviceType.SollatekGBR4) {
            Boolean lightStatus = BinaryReader.isBitSet(statusBytes, 3);
            addEventKeyValue("lightStatus", (lightStatus) ? "ON" : "OFF");
        }

        // The upper four bits hold the operation mode
        int operationMode = (statusBytes & 0xf0) >> 4;
        String modeStatus = "";
        // GBR1 has a full table for mode values 0 to 13, while other models name only 0 to 3, 8, 9
        // and 13. For example, a status byte of 0x31 gives mode 3, Defrost Mode, with the
        // compressor ON.
        if(deviceType == SmartDeviceType.SollatekGBR1) {
            switch (operationMode) {
                case 0:
                    modeStatus = "Off Mode";
                    break;
                case 1:
                    modeStatus = "On Mode";
                    break;
                case 2:
                    modeStatus = "Wait Mode";
                    break;
                case 3:
                    modeStatus = "Defrost Mode";
                    break;
                case 4:
                    modeStatus = "Test Mode";
                    break;
                case 5:
                    modeStatus = "Pre Defrost Mode";
                    break;
                case 6:
                    modeStatus = "Post Defrost Mode";
                    break;
                case 7:
                    modeStatus = "Post-Defrost Recovery Mode";
                    break;
                case 8:
                    modeStatus = "Probe#1 faulty Mode";
                    break;
                case 9:
                    modeStatus = "Probe#2 faulty Mode";
                    break;
                case 10:
                    modeStatus = "Wait Mode Low Temperature Mode";
                    break;
                case 11:
                    modeStatus = "Wait Mode High Temperature Mode";
                    break;
                case 12:
                    modeStatus = "Off Position Mode";
                    break;
                case 13:
                    modeStatus = "Door Open Mode";
                    break;
                default:
                    modeStatus = "Not Defined";
            }
        }else {
            switch (operationMode) {
                case 0:
                    modeStatus = "Off Mode";
                    break;
                case 1:
                    modeStatus = "On Mode";
                    break;
                case 2:
                    modeStatus = "Wait Mode";
                    break;
                case 3:
                    modeStatus = "Defrost Mode";
                    break;
                case 8:
                    modeStatus = "Probe1 Faulty";
                    break;
                case 9:
                    modeStatus = "Probe2 Faulty";
                    break;
                case 13:
                    modeStatus = "Door Open Mode";
                    break;
                default:
                    modeStatus = "Not Defined";
            }
        }
        addEventKeyValue("operationMode",modeStatus);
    }

    /**
     * GBR4 decodes all eight bits of the first alarm byte and bit 0 of the second as eco mode.
     * Every other device decodes only bits 0 to 2 of the first byte, under different key names.
     */
    private void parseAlarmBytes(byte alarmBytes, byte alarmByte2,SmartDeviceType deviceType) {
        if (deviceType == SmartDeviceType.SollatekGBR4) {
            Boolean probe1 = BinaryReader.isBitSet(alarmBytes, 0);
            addEventKeyValue("probe1Status", (probe1) ? "Faulty" : "OK");

            Boolean probe2 = BinaryReader.isBitSet(alarmBytes, 1);
            addEventKeyValue("probe2Status", (!probe2) ? "OK" : "Faulty");

            Boolean gbr4Door = BinaryReader.isBitSet(alarmBytes, 2);
            addEventKeyValue("doorStatus", (!gbr4Door) ? "CLOSE" : "OPEN");

            Boolean lowVoltage = BinaryReader.isBitSet(alarmBytes, 3);
            addEventKeyValue("lowVoltage", (lowVoltage) ? "YES":"NO");

            Boolean highVoltage = BinaryReader.isBitSet(alarmBytes, 4);
            addEventKeyValue("highVoltage", (highVoltage) ? "YES":"NO");

            Boolean compressor = BinaryReader.isBitSet(alarmBytes, 5);
            addEventKeyValue("compressorRunning", (compressor) ? "YES":"NO");

            Boolean tempLowZero = BinaryReader.isBitSet(alarmBytes, 6);
            addEventKeyValue("tempBelowZero", (tempLowZero) ? "YES":"NO");

            Boolean tempZeroTen = BinaryReader.isBitSet(alarmBytes, 7);
            addEventKeyValue("tempAboveTen", (!tempZeroTen) ? "NO" : "YES");

            Boolean ecoMod = BinaryReader.isBitSet(alarmByte2, 0);
            addEventKeyValue("ecoMode", (ecoMod) ? "ON" : "OFF");

        } else {

            Boolean regulationProbeStatus = BinaryReader.isBitSet(alarmBytes, 0);
            addEventKeyValue("RegulationProbeFaulty", (regulationProbeStatus) ? "Faulty" : "OK");

            //Defrost Probe Status
            Boolean defrostProbeStatus = BinaryReader.isBitSet(alarmBytes, 1);
            addEventKeyValue("DefrostProbeFaulty", (!defrostProbeStatus) ? "OK" : "Faulty");

            //Door Status
            Boolean gbr1DoorStatus= BinaryReader.isBitSet(alarmBytes, 2);
            addEventKeyValue("GBR1AlarmDoorStatus", (!gbr1DoorStatus) ? "CLOSE" : "OPEN");

        }
    }

    /**
     * Decodes the Imbera state and output bytes. Bits 3 to 7 of the output byte are output flags,
     * and bits 0 to 2 are the state of operation; the state byte contributes bits 0 to 2 as lock,
     * battery and condenser fan.
     */
    private void parseEventBit(byte stateByte, byte outputByte) {
        String status = "";
        // The loop visits bits 3 to 7 once each, so each output flag is written exactly once, in
        // bit order.
        for (int bitVal = 3; bitVal < 8; bitVal++) {
            switch (bitVal) {
                case 3: {
                    Boolean buzzer = BinaryReader.isBitSet(outputByte, 3);
                    addEventKeyValue("Buzzer", (buzzer) ? "ON" : "OFF");
                }
                break;
                case 4: {
                    Boolean deicing = BinaryReader.isBitSet(outputByte, 4);
                    addEventKeyValue("Deicing", (deicing) ? "ON" : "OFF");
                }
                break;
                case 5: {
                    Boolean evap = BinaryReader.isBitSet(outputByte, 5);
                    addEventKeyValue("Fan", (evap) ? "ON" : "OFF");
                }
                break;
                case 6: {
                    Boolean light = BinaryReader.isBitSet(outputByte, 6);
                    addEventKeyValue("Light", (light) ? "ON" : "OFF");
                }
                break;
                case 7: {
                    Boolean comp = BinaryReader.isBitSet(outputByte, 7);
                    addEventKeyValue("Compressor", (comp) ? "ON" : "OFF");

                }
                break;
            }
        }
        // Only bits 0 to 2 remain as the state of operation
        outputByte &= ~(1 << 3);
            /*
              for bit 4
            */

        outputByte &= ~(1 << 4);
            /*
              for bit 5
            */

        outputByte &= ~(1 << 5);
            /*
              for bit 6
            */

        outputByte &= ~(1 << 6);

            /*
              for bit 7
            */
        outputByte &= ~(1 << 7);
        // With the flag bits cleared, the value is in 0 to 7 even for a negative byte. For
        // example, an output byte of 0x85 turns the Compressor ON and gives state 5, "Alarm".
        setStateOperation(outputByte);

        for (int bitVal = 0; bitVal < 3; bitVal++) {
            switch (bitVal) {
                case 0: {
                    Boolean lock = BinaryReader.isBitSet(stateByte, 0);
                    status = (lock) ? "ON" : "OFF";
                    addEventKeyValue("StateLock", status);
                }
                break;
                case 1: {
                    Boolean battery = BinaryReader.isBitSet(stateByte, 1);
                    status = (battery) ? "ON" : "OFF";
                    addEventKeyValue("StateBattery", status);
                }
                break;
                case 2: {
                    Boolean cdFan = BinaryReader.isBitSet(stateByte, 2);
                    status = (!cdFan) ? "OFF" : "ON";
                    addEventKeyValue("CDFan", status);
                }
                break;
            }
        }
    }

    /**
     * Every value from 0 to 7 has a case, which covers every value parseEventBit can pass. Any
     * other input would leave the label empty.
     */
    private void setStateOperation(int operationState) {
        String event = "";
        switch (operationState) {
            case 0:
                event = "Normal State";
                break;
            case 1:
                event = "IS1";
                break;
            case 2:
                event = "IS2";
                break;
            case 3:
                event = "Not Defined";
                break;
            case 4:
                event = "Not Defined";
                break;
            case 5:
                event = "Alarm";
                break;
            case 6:
                event = "Night";
                break;
            case 7:
                event = "Not Defined";
                break;
        }
        addEventKeyValue("StateOfOperation", event);
    }

    /**
     * For type 11, activity values 1 to 3 give stock slot labels, and for type 12, activity values
     * 1 to 5 give distance labels in millimetres. Any other combination yields an empty string.
     */
    private String getActivityModule(int modeActivity, int modeType) {
        String activityModule = "";
        switch (modeType) {
            case 11 : {
                switch (modeActivity) {
                    case 1 : {
                        activityModule = "Stock1";
                    }
                    break;
                    case 2 : {
                        activityModule = "Stock2";
                    }break;
                    case 3 : {
                        activityModule = "Stock3";
                    }break;
                }
            }
            break;
            case 12 : {
                switch (modeActivity) {
                    case 1 : {
                        activityModule = "Distance1 (in mm)";
                    }
                    break;
                    case 2 : {
                        activityModule = "Distance2 (in mm)";
                    }break;
                    case 3 : {
                        activityModule = "Distance3 (in mm)";
                    }break;
                    case 4 : {
                        activityModule = "Distance4 (in mm)";
                    }break;
                    case 5 : {
                        activityModule = "Distance5 (in mm)";
                    }break;
                }
            }
            break;
        }
        return  activityModule;
    }

    private int getBit(byte value, int pos) {
        // The byte is sign-extended before the shift, but masking with 1 still gives just 0 or 1.
        // For example, (byte) 0xC3 at position 7 gives 1, and at position 2 gives 0.
        return (value >> pos) & 1;
    }

    private String getErrorInfoFromErrorCode(int errorCode){
        // Only codes 1 to 5 and 9 have a description; any other code, including 0, gives an empty
        // ErrorDetail.
        String errorInfo = "";

        switch (errorCode) {
            case 1:{
                errorInfo = "No Communication for Imbera";
            }
            break;
            case 2:{
                errorInfo = "No Communication for Sollatek GBR4";
            }
            break;
            case 3:{
                errorInfo = "No Communication for Sollatek FFM-B";
            }
            break;
            case 4:{
                errorInfo = "No Communication for Sollatek GBR1";
            }
            break;
            case 5:{
                errorInfo = "No Communication for Sollatek GBR3";
            }
            break;
            case 9:{
                errorInfo = "No Communication for Sollatek FDE";
            }
            break;

        }
        return errorInfo;
    }

    private String getGPRSModuleActivity(int modeActivity){
        // The activity values are not contiguous; only the eight listed codes have labels, and any
        // other value gives an empty string.
        String activityModule = "";
        switch (modeActivity) {
            case 32 : {
                activityModule = "Location Info";
            }break;
            case 16 : {
                activityModule = "Get DFU info from cloud";
            }break;
            case 19 : {
                activityModule = "SD Version Info";
            }break;
            case 5 : {
                activityModule = "Get Hub Mac Serial";
            }break;
            case 11 : {
                activityModule = "SD CMND List";
            }break;
            case 1 : {
                activityModule = "SH Event Data";
            }break;
            case 3 : {
                activityModule = "SD CMND list RESP";
            }break;
            case 10 : {
                activityModule = "Cell ID event";
            }break;
        }
        return activityModule;
    }

    private String getGPRSResponseData(int status) {
        // Covers status values 0 to 8, so a status byte above 8 is stored as an empty string.
        String activityModule = "";
        switch (status) {
            case 0 :{
                activityModule = "No Activity";
            }
            break;
            case 1 :{
                activityModule = "Module not working";
            }
            break;
            case 2 :{
                activityModule = "Sim not working";
            }
            break;case 3 :{
                activityModule = "Network Reg Failed";
            }
            break;case 4 :{
                activityModule = "GPRS not working";
            }
            break;case 5 :{
                activityModule = "Local IP failed";
            }
            break;
            case 6 :{
                activityModule = "Connection failed";
            }
            break;
            case 7 :{
                activityModule = "Data sending";
            }
            break;
            case 8 :{
                activityModule = "Bad cloud Resp";
            }
            break;
        }
        return activityModule;
    }
    private String getMagCalibrationStatus(int modeData){
        // Values 1 and 2 report success and 3 to 6 report a failure case; anything else, including
        // 0, gives an empty string.
        String magModule = "";
        switch (modeData) {
            case 1 : {
                magModule = "Success(Case1)";
            }break;
            case 2 : {
                magModule = "Success(Case2)";
            }break;
            case 3 : {
                magModule = "Fail(Case31A)";
            }break;
            case 4 : {
                magModule = "Fail(Case32A)";
            }break;
            case 5 : {
                magModule = "Fail(Case31B)";
            }break;
            case 6 : {
                magModule = "Fail(Case32B)";
            }break;
        }
        return magModule;
    }   private String getModuleActivity(int deviceStatus) {
        // Names activity values 1 to 5 for the Sollatek diagnostic data; other values give an
        // empty string.
        String moduleStatus = "";
        switch (deviceStatus) {
            case 1: {
                moduleStatus = "Diagnostic Data1";
            }
            break;
            case 2: {
                moduleStatus = "Diagnostic Data2";
            }
            break;
            case 3: {
                moduleStatus = "Diagnostic Data3";
            }
            break;
            case 4: {
                moduleStatus = "Diagnostic Data4";
            }
            break;
            case 5: {
                moduleStatus = "Diagnostic Data5";
            }
        }
        return moduleStatus;
    }

    private String getModuleActivityRunHours(int deviceStatus) {
        // Activity values 1 to 6 name the run-hour counter that the following data belongs to;
        // other values give an empty string.
        String moduleStatus = "";
        switch (deviceStatus) {
            case 1: {
                moduleStatus = "Power ON Run Hours";
            }
            break;
            case 2: {
                moduleStatus = "Compressor ON Run Hours";
            }
            break;
            case 3: {
                moduleStatus = "Evaporator Fan ON Run Hours";
            }
            break;
            case 4: {
                moduleStatus = "Condenser Fan ON Run Hours";
            }
            break;
            case 5: {
                moduleStatus = "Light ON Run Hours";
            }
            break;
            case 6: {
                moduleStatus = "Heater ON Run Hours";
            }
        }
        return moduleStatus;
    }
    private String getModuleActivityPIRCount(int deviceStatus) {
        // Only activity 1 has a label, and that is the only value parse ever passes to this
        // method.
        String moduleStatus = "";
        switch (deviceStatus) {
            case 1: {
                moduleStatus = "PIR Counts";
            }
            break;
        }
        return moduleStatus;
    }
}
