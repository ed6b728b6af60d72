package com.brivibex.elstat.nexo.scanner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.content.Context;

import com.brivibex.elstat.model.commissioning.CommissioningType;
import com.brivibex.elstat.model.device.NexoIdentifier;
import com.brivibex.elstat.nexo.device.DeviceInfoController;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a Gen2 controller's advertised name, {@code NX2-<serial>-<customer code>}: the customer
 * code is the one procedure 82 stores, three or more digits for a commissioned controller or
 * {@code <00} for a decommissioned one.
 */
public class NexoBleDeviceParser {

    /** The advertised customer code of a decommissioned controller. */
    public static final String DECOMMISSIONED_CODE = "<00";

    private static final Pattern NAME = Pattern.compile("^NX2-([0-9A-Z]+)-(<00|[0-9]{3,})$");

    /** Decides whether the signed-in user may use controllers of a customer. */
    public interface CustomerPermissionValidator {
        /** True if controllers commissioned to customerCode may be used. */
        boolean isCustomerPermitted(int customerCode);
    }

    /**
     * The identifier of the controller that advertises name, or null if name is not a Gen2
     * controller's or the controller is commissioned to a customer validator refuses (a null
     * validator refuses none). Notes the advertised commissioning in DeviceInfoController. The
     * scan record, RSSI and device are not needed to read a Gen2 name.
     */
    public NexoIdentifier parseBluetoothName(Context context, ScanRecord scanRecord, int rssi, BluetoothDevice device,
                                             String name, CustomerPermissionValidator validator) {
        if (name == null) {
            return null;
        }
        Matcher matcher = NAME.matcher(name);
        if (!matcher.matches()) {
            return null;
        }
        NexoIdentifier identifier = new NexoIdentifier(matcher.group(1));
        String code = matcher.group(2);
        if (DECOMMISSIONED_CODE.equals(code)) {
            DeviceInfoController.getInstance(context).getSync().notifyOfCommissioning(identifier, CommissioningType.DECOMMISSIONED, null);
            return identifier;
        }
        int customerCode = Integer.parseInt(code);
        if (validator != null && !validator.isCustomerPermitted(customerCode)) {
            return null;
        }
        DeviceInfoController.getInstance(context).getSync().notifyOfCommissioning(identifier, CommissioningType.COMMISSIONED, customerCode);
        return identifier;
    }
}
