/*
 * Maps each BLE device model to a numeric type id, a display name and a serial-number prefix, and
 * offers static predicates that sort models into families. Most predicates come in up to three
 * overloads: by serial string (prefix or substring match), by enum constant (identity check), and
 * by raw type id (comparison against the ids of listed constants). Several constant overloads
 * check for null and then forward to the id overload, so for those families the id method holds
 * the list of members. Fields are set only in the constructor and no method changes them
 * afterwards.
 */
package com.zendeto.androidlelibrary.ble;

import android.text.TextUtils;

/**
 * Type ids are set by hand and do not follow declaration order: DFU has ordinal 1 but id -6. Code
 * that persists or compares models should use getSmartDeviceTypeId() rather than ordinal().
 */
public enum SmartDeviceType {
    INVALID(0, "Invalid", "Invalid"),
    /**
     * The ids from DFU through Eddystone are negative (-6 to -1), so any caller that uses an id as
     * an array index or treats it as unsigned must handle values below zero.
     */
    DFU(-6, "DFU", "DFU"),
    SmartEnergyMeter(-4, "SmartEnergyMeter", "SBB-SE"),
    SmartController(-3, "SmartController", "SBB-SC"),
    SmartShelf(-2, "SmartShelf", "SBB-SS"),
    Eddystone(-1, "Eddystone", "SBB-ES"),
    SmartTagV2R1(2, "SmartTagV2R1", "SBB-ST1021"),
    SmartVisionV2R1(3, "SmartVisionV2R1", "SBB-SV1021"),
    SmartHub(4, "SmartHub", "SBB-SH1013"),
    SmartVisionV5R1(7, "SmartVisionV5R1", "SBB-SV1051"),
    SmartTagV3R3(8, "Smart Tag V3R3", "SBB-ST1033"),
    SmartTag2G(15, "SmartTag 2nd Generation", "SBC-ST1011"),
    SmartTagV3R1(16, "Smart Tag V3R1", "SBB-ST2031"),
    ImberaCMD(21, "Imbera CMD", "EMD-CD0111"),
    SmartBeaconV1R1(23, "Smart BeaconV1R1", "SBC-SB1011"),
    ImberaHub(24, "Imbera Hub", "IMB-SH0111"),
    SmartBeaconMINEW(25, "Smart Beacon MINEW", "MBA-SB02"),
    SmartVisionV6R2(26, "SmartVisionV6R2", "SBC-SV1062"),
    SmartHub2G(27, "SmartHub 2nd generation", "SBC-SH1021"),
    Wellington(28, "Wellington", "SBB-SW1011"),
    SollatekGBR4(29, "Sollatek GBR4","EMD-CD0211"),
    SollatekFFMB(30, "Sollatek FFM-B", "FFA-CD0211"),
    SmartHub3G(31, "SmartHub 3rd generation", "SBC-SH1031"),
    SollatekGMC0(32, "Sollatek GMC0", "GMC-CD0211"),
    SmartTag3G(33, "SmartTag 3rd Generation", "SBC-ST1012"),
    SollatekFFM2(34, "Sollatek FFM-2", "FFG-CD0211"),
    SmartTag4G(35, "SmartTag 4G", "SBC-ST1021"),
    SollatekGBR1(36, "Sollatek GBR1", "EMD-CD0213"),
    SollatekGBR2(37, "Sollatek GBR2","EMD-CD0212"),
    SollatekGBR3(38, "Sollatek GBR3","EMD-CD0214"),
    SmartTagSwire(39, "SmartTagSwire", "SBB-ST1031"),
    SmartVisionV7R1(40, "Smart Vision V7R1", "SBC-SV1071"),
    SollatekFFM2BB(41, "Sollatek FFM2BB", "FFG-CD0221"),
    StockSensor(42, "Stock Sensor", "SBC-SS1011"),
    StockGateway(43, "Stock Gateway", "SBC-SG1011"),
    SollatekFFX(44, "Sollatek FFX", "FBU-UG0211"),
    SmartTrackAON(45, "SmartTrack AON", "SBG-TR1011"),
    SmartHubCATM(46, "SmartHub CATM", "SBM-SH1011"),
    SmartTag4GV2(47, "SmartTag 4G V2", "SBC-ST1022"),
    SollatekJEA(48, "Sollatek JEA", "JEA-CD0211"),
    StockSensorIR(49, "Stock Sensor IR", "SBC-SI1011"),
    SmartTagM4G(50, "Smart Tag M", "SBC-ST1031"),
    WellingtonClick(51, "Wellington Click", "SBB-SW2011"),
    SmartTagLoRa(52, "Smart Tag LoRa", "SBL-ST1011"),
    SmartTagAON(53, "SmartTag AON", "SBM-ST1011"),
    SmartTag5GS(54, "Smart Tag 5GS", "SBC-ST1041"),
    SmartTag5G(55, "Smart Tag 5G", "SBC-ST1042"),
    ThincBeacon(56, "ThincBeacon Beacon", "THI-NC1011"),
    NexoEms100(57, "NEXO", ""),
    CarelPJBT(58, "PJ BT", "CPJ-BT1011"),
    CoolerVending(60, "Cooler Vending", "SBG-CV1011"),
    SmartHubWifi(60, "SmartHub Wifi", "SBW-SH1011"),
    SollatekFDE(61, "Sollatek FDE", "FDE-CD0211"),
    SmartTag3G_V3(63, "SmartTag3G_V3", "SBC-ST1013"),
    SmartTag4G_V3(64, "SmartTag4G_V3", "SBC-ST1024"),
    SmartTag4GS_V3(65, "SmartTag4GS_V3", "SBC-ST1023"),
    SmartTag5G_V3(66, "SmartTag5G_V3", "SBC-ST1044"),
    SmartTag5GS_V3(67, "SmartTag5GS_V3", "SBC-ST1043"),
    PencilSmartVision(68, "Pencil Smart Vision", "SBC-PV1011"),
    SollatekGMC4(69, "Sollatek GMC4", "GMC-CD0214"),
    CarelPJBTM2(70, "PJ BT M2", "CPJ-BT2011"),
    PencilSmartVisionAonM95(72, "Smart Vision AOn - M95","SBG-PV1011"),
    SollatekFCAx3BB(73, "Sollatek FCAx3-BB","EMD-CD0215"),
    SollatekGMC5(74, "Sollatek GMC5",""),
    CarelIJBT(76, "IJ BT","CIJ-BT1011"),
    CarelIJBTM2(77, "IJ BT M2","CIJ-BT2011"),
    SollatekFDEx3(75, "Sollatek FDEx3","FDE-CD0212"),
    DoitBeacon(79, "Doit Beacon", "SBC-SD1011"),
    SollatekFFXY(80, "Sollatek FFXy", "FFX-CD0212"),
    TemperatureTracker(81, "TemperatureTracker", "SBC-ST1045"),
    TemperatureGateway(82, "SmartHub 3G EA", "SBC-SG1012"),
    SmartHub4G(83, "SmartHub 4th generation", "SBC-SH1041"),
    SmartVisionV7R2(84, "SmartVisionV7R2", "SBC-SV1072"),
    IceCamVision(85, "IceCam", "SBC-SV1073");

    /**
     * Numeric id that every int overload compares against; each int check calls
     * getSmartDeviceTypeId() on a constant, so no id literal is repeated in those checks.
     */
    private int smartDeviceTypeId;
    private String deviceType;
    /**
     * Read only by isSmartBeacon(String) and isThirdPartyBeacon(String) in this enum; the other
     * String checks use their own hard-coded prefix literals.
     */
    private String serialNumberPrefix;
    private SmartDeviceType(int smartDeviceTypeId, String deviceType, String serialNumberPrefix){
        this.smartDeviceTypeId = smartDeviceTypeId;
        this.deviceType = deviceType;
        this.serialNumberPrefix = serialNumberPrefix;
    }

    public int getSmartDeviceTypeId() {
        return smartDeviceTypeId;
    }
    public String getDeviceType() {
        return deviceType;
    }
    public String getSerialNumberPrefix() {
        return serialNumberPrefix;
    }
    /**
     * Matches on the short prefix "SBC-SD", which is wider than DoitBeacon's full prefix
     * "SBC-SD1011"; for example, "SBC-SD1011-0001" and "SBC-SD9999" both return true.
     */
    public static boolean isDoitBeacon(String serialNumber) {
        if (!TextUtils.isEmpty(serialNumber)) {
            return serialNumber.startsWith("SBC-SD");
        }
        return false;
    }

    /**
     * Null returns false; otherwise the constant's id is compared, so only a constant whose id is
     * 79 passes.
     */
    public static boolean isDoitBeacon(SmartDeviceType device) {
        if(device!=null){
            return isDoitBeacon(device.getSmartDeviceTypeId());
        }
        return false;
    }

    public static boolean isDoitBeacon(int smartDeviceTypeId){
        return smartDeviceTypeId == DoitBeacon.getSmartDeviceTypeId();
    }

    /**
     * Accepts any serial that starts with one of three family prefixes. For example, "SBC-ST1042"
     * (SmartTag5G) is true and "SBC-SH1041" is false. Any serial starting "SBC-ST" passes,
     * including TemperatureTracker's "SBC-ST1045", which the id overload does not list.
     */
    public static boolean isSmartTag(String device){
        return !TextUtils.isEmpty(device) && (device.startsWith("SBB-ST") || device.startsWith("SBC-ST")|| device.startsWith("SBL-ST"));
    }
    public static boolean isSmartTag(SmartDeviceType device){
        if(device!=null){
            return isSmartTag(device.getSmartDeviceTypeId());
        }
        return false;
    }
    /**
     * Compares against seventeen tag ids. For example, 55 (SmartTag5G) returns true, while 81
     * (TemperatureTracker) returns false and has its own check in isTemperatureTracker.
     */
    public static boolean isSmartTag(int smartDeviceTypeId){
        return smartDeviceTypeId == SmartTagV2R1.getSmartDeviceTypeId()
                || smartDeviceTypeId == SmartTagV3R3.getSmartDeviceTypeId()
                || smartDeviceTypeId == SmartTag2G.getSmartDeviceTypeId()
                || smartDeviceTypeId == SmartTagV3R1.getSmartDeviceTypeId()
                || smartDeviceTypeId == SmartTag3G.getSmartDeviceTypeId()
                || smartDeviceTypeId == SmartTag4G.getSmartDeviceTypeId()
                || smartDeviceTypeId == SmartTag4GV2.getSmartDeviceTypeId()
                || smartDeviceTypeId == SmartTag5GS.getSmartDeviceTypeId()
                || smartDeviceTypeId == SmartTag5G.getSmartDeviceTypeId()
                || smartDeviceTypeId == SmartTag3G_V3.getSmartDeviceTypeId()
                || smartDeviceTypeId == SmartTag4G_V3.getSmartDeviceTypeId()
                || smartDeviceTypeId == SmartTag4GS_V3.getSmartDeviceTypeId()
                || smartDeviceTypeId == SmartTag5GS_V3.getSmartDeviceTypeId()
                || smartDeviceTypeId == SmartTag5G_V3.getSmartDeviceTypeId()
                || smartDeviceTypeId == SmartTagM4G.getSmartDeviceTypeId()
                || smartDeviceTypeId == SmartTagLoRa.getSmartDeviceTypeId()
                || smartDeviceTypeId == SmartTagSwire.getSmartDeviceTypeId();
    }

    /**
     * Null returns false; otherwise the id check runs, so only id 81 passes.
     */
    public static boolean isTemperatureTracker(SmartDeviceType device){
        if(device!=null){
            return isTemperatureTracker(device.getSmartDeviceTypeId());
        }
        return false;
    }

    public static boolean isTemperatureTracker(int smartDeviceTypeId) {
        return smartDeviceTypeId == TemperatureTracker.getSmartDeviceTypeId();
    }

    /**
     * indexOf(...) > -1 is a substring test, not a prefix test, so the full prefix "SBC-SB1011"
     * may appear anywhere in the string; "X-SBC-SB1011-7" returns true.
     */
    public static boolean isSmartBeacon(String device){
        return !TextUtils.isEmpty(device) && (device.indexOf(SmartBeaconV1R1.getSerialNumberPrefix()) > -1);
    }
    /**
     * An identity check against one constant, so only SmartBeaconV1R1 passes; null gives false.
     */
    public static boolean isSmartBeacon(SmartDeviceType device){
        return (device !=null && device == SmartBeaconV1R1);
    }

    /**
     * Same substring test as isSmartBeacon, here with SmartBeaconMINEW's prefix "MBA-SB02"
     * searched anywhere in the string.
     */
    public static boolean isThirdPartyBeacon(String device){
        return !TextUtils.isEmpty(device) && (device.indexOf(SmartBeaconMINEW.getSerialNumberPrefix()) > -1);
    }
    public static boolean isThirdPartyBeacon(SmartDeviceType device){
        return (device !=null && device == SmartBeaconMINEW);
    }

    /**
     * Four prefixes cover the regular vision models ("SBB-SV", "SBC-SV") and the pencil models
     * ("SBC-PV", "SBG-PV"); "SBG-PV1011" (PencilSmartVisionAonM95) returns true.
     */
    public static boolean isSmartVision(String device){
        return !TextUtils.isEmpty(device) && (device.startsWith("SBB-SV") || device.startsWith("SBC-SV") || device.startsWith("SBC-PV") || device.startsWith("SBG-PV"));
    }

    public static boolean isSmartVision(SmartDeviceType device){
        if(device!=null){
            return isSmartVision(device.getSmartDeviceTypeId());
        }
        return false;
    }

    /**
     * Eight ids pass: 3, 7, 26, 40, 68, 84, 85 and 72. The list includes the pencil models and
     * IceCamVision, which matches the prefixes the String overload accepts for them.
     */
    public static boolean isSmartVision(int smartDeviceTypeId){
        return smartDeviceTypeId == SmartVisionV2R1.getSmartDeviceTypeId() ||
                smartDeviceTypeId == SmartVisionV5R1.getSmartDeviceTypeId() ||
                smartDeviceTypeId == SmartVisionV6R2.getSmartDeviceTypeId() ||
                smartDeviceTypeId == SmartVisionV7R1.getSmartDeviceTypeId() ||
                smartDeviceTypeId == PencilSmartVision.getSmartDeviceTypeId() ||
                smartDeviceTypeId == SmartVisionV7R2.getSmartDeviceTypeId() ||
                smartDeviceTypeId == IceCamVision.getSmartDeviceTypeId() ||
                smartDeviceTypeId == PencilSmartVisionAonM95.getSmartDeviceTypeId();
    }

    /**
     * Five prefixes are accepted; "SBC-SG" matches both StockGateway ("SBC-SG1011") and
     * TemperatureGateway ("SBC-SG1012"), so both count as hubs when checked by serial.
     */
    public static boolean isSmartHub(String device){
        return !TextUtils.isEmpty(device) && (device.startsWith("SBB-SH") || device.startsWith("SBC-SH") || device.startsWith("SBW-SH") || device.startsWith("SBM-SH") || device.startsWith("SBC-SG"));
    }
    /**
     * Only serials starting "SBG-TR" pass. SmartTrackAON's prefix is not among the
     * isSmartHub(String) prefixes, so a serial passes one of these two checks and not the other.
     */
    public static boolean isSmartTrackAON(String device){
        if(!TextUtils.isEmpty(device)){
            return device.startsWith("SBG-TR");
        }
        return false;
    }

    /**
     * Identity comparison against seven constants, without going through an id overload;
     * TemperatureGateway is included here, while StockGateway is not.
     */
    public static boolean isSmartHub(SmartDeviceType device){
        return device!=null && (device == SmartHub || device == SmartHub2G
                || device == SmartHub3G
                || device == SmartHubCATM
                || device == TemperatureGateway
                || device == SmartHub4G
                || device == SmartHubWifi);
    }

    /**
     * Only the SollatekFDE constant passes; null gives false.
     */
    public static boolean isSollatekFDE(SmartDeviceType device){
        return device!= null && device == SollatekFDE;
    }

    /**
     * No explicit null check is needed, because null is never == to any of the twelve constants,
     * so the method returns false.
     */
    public static boolean isSollatekDevices(SmartDeviceType device){
        return (device == SollatekFFMB) ||
                (device ==  SollatekFFM2BB) ||
                (device ==  SollatekFFX) ||
                (device == SollatekFDE) ||
                (device == SollatekFDEx3) ||
                (device == SollatekGBR1 ) ||
                (device == SollatekGBR3) ||
                (device == SollatekGBR4) ||
                (device == SollatekJEA) ||
                (device == SollatekFCAx3BB) ||
                (device == SollatekGMC0) ||
                (device == SollatekGMC4);
    }

    /**
     * A separate, shorter list from isSollatekDevices: it includes SollatekFFXY, which the general
     * Sollatek check does not list, and leaves out models such as the GBR and GMC variants.
     */
    public static boolean isSollatekGatewayDevices(SmartDeviceType device){
        return (device == SollatekFFX) ||
                (device ==  SollatekFFXY) ||
                (device ==  SollatekFFM2BB) ||
                (device == SollatekFDE);
    }

    /**
     * The same twelve models as the enum overload, matched by id; for example, 61 (SollatekFDE)
     * and 73 (SollatekFCAx3BB) return true.
     */
    public static boolean isSollatekDevices(int smartDeviceTypeId) {
        return (smartDeviceTypeId == SollatekFFMB.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId ==  SollatekFFM2BB.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId ==  SollatekFFX.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId == SollatekFDE.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId == SollatekFDEx3.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId == SollatekGBR1.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId == SollatekGBR3.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId == SollatekGBR4.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId == SollatekJEA.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId == SollatekFCAx3BB.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId == SollatekGMC0.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId == SollatekGMC4.getSmartDeviceTypeId());
    }

    /**
     * Takes a type id, not a constant or a serial.
     */
    public static boolean isSmartVisionOrSmartTagOrDoitBeacon(int smartDeviceTypeId) {

        // The || chain stops at the first true result, so an id that passes isSmartVision never
        // reaches the tag or beacon checks.
        return isSmartVision(smartDeviceTypeId) || isSmartTag(smartDeviceTypeId) || isDoitBeacon(smartDeviceTypeId);
    }

    /**
     * Identity check; only StockSensor and StockSensorIR pass, and null gives false.
     */
    public static boolean isStockSensor(SmartDeviceType device){
        return device!=null && (device == StockSensor || device == StockSensorIR);
    }

    /**
     * Identity check against twenty-nine constants, covering tag, vision, hub, beacon and gateway
     * models. Null and any unlisted constant return false.
     */
    public static boolean isPasswordCount4Supported(SmartDeviceType device){
        return device!=null && (device == SmartTag2G
                || device == SmartTag3G
                || device == SmartTag4G
                || device == SmartTag4GV2
                || device == SmartTag5GS
                || device == SmartTag5G
                || device == SmartTag3G_V3
                || device == SmartTag4G_V3
                || device == SmartTag4GS_V3
                || device == SmartTag5GS_V3
                || device == SmartTag5G_V3
                || device == SmartTagM4G
                || device == SmartTagSwire
                || device == TemperatureTracker
                || device == DoitBeacon
                || device == SmartBeaconV1R1
                || device == SmartVisionV6R2
                || device == SmartVisionV7R1
                || device == PencilSmartVision
                || device == SmartVisionV7R2
                || device == IceCamVision
                || device == PencilSmartVisionAonM95
                || device == SmartHub2G
                || device == SmartTrackAON
                || device == SmartHub3G
                || device == SmartHubCATM
                || device == StockGateway
                || device == CoolerVending
                || device == SmartHubWifi);
    }

    /**
     * Builds a new five-element array on each call, so a caller can change its copy without
     * affecting others. Each entry has the same form as the first three characters of serials such
     * as "SBC-ST1042".
     */
    public static String[] getValidDevice() {
        String[] arr = new String[5];
        arr[0] = "SBB";
        arr[1] = "SBC";
        arr[2] = "MBA";
        arr[3] = "SHH";
        arr[4] = "SBM";
        return arr;
    }

    /**
     * Matches thirteen ids: the hub models, SmartTrackAON, SmartTagLoRa and
     * PencilSmartVisionAonM95, plus four Sollatek models. For example, 52 (SmartTagLoRa) returns
     * true here even though isSmartTag also accepts it.
     */
    public static boolean isGateway(int smartDeviceTypeId) {
        return (smartDeviceTypeId == SmartHub.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId == SmartHub2G.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId == SmartHub3G.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId == SmartHubCATM.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId == SmartHubWifi.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId == SmartTrackAON.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId == SmartTagLoRa.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId == PencilSmartVisionAonM95.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId == SollatekFFM2BB.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId == SollatekFFX.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId == SollatekGMC4.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId == SollatekFDE.getSmartDeviceTypeId()) ||
                (smartDeviceTypeId == SollatekFDEx3.getSmartDeviceTypeId());
    }

    /**
     * Four ids pass: 76, 77, 58 and 70, covering both the IJ and PJ variants with and without the
     * M2 suffix.
     */
    public static boolean isCarelDevice(int smartDeviceTypeId) {
        return smartDeviceTypeId == CarelIJBT.getSmartDeviceTypeId() ||
                smartDeviceTypeId == CarelIJBTM2.getSmartDeviceTypeId() ||
                smartDeviceTypeId == CarelPJBT.getSmartDeviceTypeId() ||
                smartDeviceTypeId == CarelPJBTM2.getSmartDeviceTypeId();
    }
}
